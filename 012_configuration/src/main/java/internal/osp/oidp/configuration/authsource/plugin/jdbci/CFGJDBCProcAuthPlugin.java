package internal.osp.oidp.configuration.authsource.plugin.jdbci;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.plugin.CFGPrincipalNameAuthPluginBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Validates the password through a stored procedure.
 */
public class CFGJDBCProcAuthPlugin
        extends CFGPrincipalNameAuthPluginBase
{
    private static final String TAG_NAME = "JDBCProcAuthPlugin";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.jdbci.plugin.JdbcSpPasswordAuthPlugin";

    private static final String ATTR_PROCEDURE_NAME = "procedureName";

    private static final String ATTR_SQLTEMPLATE = "sqlTemplate";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_PROCEDURE_NAME),
            new AttrDefString(ATTR_SQLTEMPLATE));

    private static final XMLBaseFactory<CFGJDBCProcAuthPlugin> FACTORY = new CFGFactoryBase<CFGJDBCProcAuthPlugin>(TAG_NAME)
    {
        @Override
        public CFGJDBCProcAuthPlugin newInstance(Element element)
        {
            return new CFGJDBCProcAuthPlugin(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGJDBCProcAuthPlugin> getFactory()
    {
        return FACTORY;
    }

    private String m_procedureName;
    private String m_SQLTemplate = "{call {0}(?, ?, ?)}";

    public CFGJDBCProcAuthPlugin(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGJDBCProcAuthPlugin(CFGJDBCProcAuthPlugin that)
    {
        super(that);
        m_procedureName = that.m_procedureName;
        m_SQLTemplate = that.m_SQLTemplate;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGJDBCProcAuthPlugin(Element element)
    {
        super(element);
        m_procedureName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROCEDURE_NAME);
        m_SQLTemplate = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SQLTEMPLATE, "{call {0}(?, ?, ?)}");
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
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
        m_SQLTemplate = value;
    }

    @Override
    public Collection<? extends Operation> getOperations()
    {
        return VALIDATE_FACTOR;
    }

    @Override
    public Collection<? extends AuthFactorDescription> getHandledFactors()
    {
        return PASSWORD_DESCRIPTION;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SQLTEMPLATE, getSQLTemplate(), "{call {0}(?, ?, ?)}");
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Procedure name", getProcedureName(), indent + 1);
        StringUtil.toString(sb, "Sqltemplate", getSQLTemplate(), indent + 1);
        return sb;
    }
}
