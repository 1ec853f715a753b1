/*
 * Holds the settings shared by the stored-procedure plugins: a procedure name, an SQL template,
 * and the default template each subclass passes in. The default is fixed for each instance. The
 * id/display-name constructor uses it as the starting template, it is given as the default when
 * reading the element, and it is passed again when writing sqlTemplate in createElement. Each
 * override runs the superclass first, so the user-name attribute is handled before these two.
 */
package internal.osp.oidp.configuration.authsource.plugin.jdbci;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.authsource.plugin.CFGPrincipalNameAuthPluginBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of the plug-ins that call a stored procedure: its name and the SQL template the
 * call is made with.
 */
public abstract class CFGJDBCProcPluginBase
        extends CFGPrincipalNameAuthPluginBase
{
    private static final String ATTR_PROCEDURE_NAME = "procedureName";

    private static final String ATTR_SQLTEMPLATE = "sqlTemplate";

    /**
     * Shared and appended after the user-name item, giving the order user name, procedure name,
     * SQL template.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_PROCEDURE_NAME),
            new AttrDefString(ATTR_SQLTEMPLATE));

    /**
     * Final, so every path that builds an instance must supply it; the copy constructor takes the
     * source's value rather than a new one.
     */
    private final String m_defaultSQLTemplate;
    private String m_procedureName;
    private String m_SQLTemplate;

    protected CFGJDBCProcPluginBase(String id, String displayName, String tagName, String defaultSQLTemplate)
    {
        super(id, displayName, tagName);
        m_defaultSQLTemplate = defaultSQLTemplate;
        // Example: a CFGJDBCProcAuthPlugin built by name starts with getSQLTemplate() equal to its
        // three-marker default, while the procedure name stays null.
        m_SQLTemplate = defaultSQLTemplate;
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGJDBCProcPluginBase(CFGJDBCProcPluginBase that)
    {
        super(that);
        m_defaultSQLTemplate = that.m_defaultSQLTemplate;
        m_procedureName = that.m_procedureName;
        m_SQLTemplate = that.m_SQLTemplate;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGJDBCProcPluginBase(Element element, String defaultSQLTemplate)
    {
        super(element);
        m_defaultSQLTemplate = defaultSQLTemplate;
        m_procedureName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROCEDURE_NAME);
        // The subclass's default is passed for the sqlTemplate attribute; the procedure name gets
        // no default.
        m_SQLTemplate = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SQLTEMPLATE, defaultSQLTemplate);
    }

    /**
     * Retrieves the procedure name setting.
     */
    public String getProcedureName()
    {
        return m_procedureName;
    }

    /**
     * Sets the procedure name setting.
     */
    public void setProcedureName(String value)
    {
        m_procedureName = value;
    }

    /**
     * Retrieves the sqltemplate setting.
     */
    public String getSQLTemplate()
    {
        return m_SQLTemplate;
    }

    /**
     * Sets the sqltemplate setting.
     */
    public void setSQLTemplate(String value)
    {
        // Any string, including null, is stored as given; the default is kept apart in its own
        // field.
        m_SQLTemplate = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // A null from the superclass is returned without adding anything.
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROCEDURE_NAME, getProcedureName());
        // Only the template call carries a default, the one this instance was built with.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SQLTEMPLATE, getSQLTemplate(), m_defaultSQLTemplate);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Procedure name", getProcedureName(), indent + 1);
        // Both lines sit one indent level below the superclass's text.
        StringUtil.toString(sb, "Sqltemplate", getSQLTemplate(), indent + 1);
        return sb;
    }
}
