/*
 * Configures the account-enabled check. Besides the inherited user-name attribute it carries one
 * setting, statusLocalAttr, which is read from the element, written back in createElement, and
 * appended to the validation items and the debug text. Its only operation is CheckAccountEnabled
 * and it handles no factors. Each override runs the superclass version first, so the inherited
 * attribute comes before this one.
 */
package internal.osp.oidp.configuration.authsource.plugin;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Checks that the account is enabled.
 */
public class CFGStatusAuthPlugin
        extends CFGPrincipalNameAuthPluginBase
{
    private static final String TAG_NAME = "StatusAuthPlugin";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.authplugin.StatusAuthPlugin";

    private static final String ATTR_STATUS_LOCAL_ATTR = "statusLocalAttr";

    /**
     * Built once and shared; appended after the base class's user-name item, so the status item is
     * last in the list.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_STATUS_LOCAL_ATTR));

    /**
     * The only path to the private element constructor; bound to the StatusAuthPlugin tag.
     */
    private static final XMLBaseFactory<CFGStatusAuthPlugin> FACTORY = new CFGFactoryBase<CFGStatusAuthPlugin>(TAG_NAME)
    {
        @Override
        public CFGStatusAuthPlugin newInstance(Element element)
        {
            return new CFGStatusAuthPlugin(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGStatusAuthPlugin> getFactory()
    {
        return FACTORY;
    }

    /**
     * Holds an attribute name, not a status value; the id/display-name constructor leaves it null.
     */
    private String m_statusLocalAttr;

    public CFGStatusAuthPlugin(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGStatusAuthPlugin(CFGStatusAuthPlugin that)
    {
        super(that);
        // The base copy constructor copies the user-name attribute first; this line adds the one
        // field declared here.
        m_statusLocalAttr = that.m_statusLocalAttr;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGStatusAuthPlugin(Element element)
    {
        super(element);
        // Read without a namespace, matching how createElement writes it.
        m_statusLocalAttr = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_STATUS_LOCAL_ATTR);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the status local attr setting.
     */
    public String getStatusLocalAttr()
    {
        return m_statusLocalAttr;
    }

    /**
     * Sets the status local attr setting.
     */
    public void setStatusLocalAttr(String value)
    {
        m_statusLocalAttr = value;
    }

    @Override
    public Collection<? extends Operation> getOperations()
    {
        // CheckAccountEnabled is also the default operation of CFGJDBCProcAccountStatusPlugin, so
        // both report the same operation unless that plugin's setting is changed.
        return Collections.singleton(Operation.CheckAccountEnabled);
    }

    @Override
    public Collection<? extends AuthFactorDescription> getHandledFactors()
    {
        return Collections.emptyList();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // A null from the superclass is returned as it is; otherwise the shared items are added
        // into the caller's collection.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_STATUS_LOCAL_ATTR, getStatusLocalAttr());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // One indent level deeper than the superclass's lines.
        StringUtil.toString(sb, "Status local attr", getStatusLocalAttr(), indent + 1);
        return sb;
    }
}
