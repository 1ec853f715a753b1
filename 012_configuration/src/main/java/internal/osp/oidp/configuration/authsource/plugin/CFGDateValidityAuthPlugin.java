/*
 * Configures an account-validity check. It reads two attribute names, notBeforeLocalAttr and
 * notAfterLocalAttr, from its XML element, on top of the user-name attribute its base class reads.
 * It writes them back in createElement and appends them to the validation items and the debug
 * text. Instances come from the element factory, from the id/display-name constructor with both
 * settings null, or from the copy constructor. Each override calls the superclass first, so the
 * base attributes and items come before these two.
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
 * Checks that the account is within its validity dates.
 */
public class CFGDateValidityAuthPlugin
        extends CFGPrincipalNameAuthPluginBase
{
    private static final String TAG_NAME = "DateValidityAuthPlugin";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.authplugin.DateValidityAuthPlugin";

    private static final String ATTR_NOT_BEFORE_LOCAL_ATTR = "notBeforeLocalAttr";

    private static final String ATTR_NOT_AFTER_LOCAL_ATTR = "notAfterLocalAttr";

    /**
     * Shared by every instance and appended after the base class's items, so the validation list
     * ends with the not-before item and then the not-after item.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_NOT_BEFORE_LOCAL_ATTR),
            new AttrDefString(ATTR_NOT_AFTER_LOCAL_ATTR));

    /**
     * Only this factory reaches the private element constructor; the tag name given to
     * CFGFactoryBase is the same one the id/display-name constructor passes to the base class.
     */
    private static final XMLBaseFactory<CFGDateValidityAuthPlugin> FACTORY = new CFGFactoryBase<CFGDateValidityAuthPlugin>(TAG_NAME)
    {
        @Override
        public CFGDateValidityAuthPlugin newInstance(Element element)
        {
            return new CFGDateValidityAuthPlugin(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGDateValidityAuthPlugin> getFactory()
    {
        return FACTORY;
    }

    /**
     * Both hold attribute names as plain strings, not dates; the id/display-name constructor
     * leaves them null.
     */
    private String m_notBeforeLocalAttr;
    private String m_notAfterLocalAttr;

    public CFGDateValidityAuthPlugin(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGDateValidityAuthPlugin(CFGDateValidityAuthPlugin that)
    {
        super(that);
        // Strings are immutable, so sharing the references with the source keeps the copy
        // independent of later setter calls on either object.
        m_notBeforeLocalAttr = that.m_notBeforeLocalAttr;
        m_notAfterLocalAttr = that.m_notAfterLocalAttr;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGDateValidityAuthPlugin(Element element)
    {
        super(element);
        // Both attributes are read with no namespace, the same form createElement uses to write
        // them back.
        m_notBeforeLocalAttr = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NOT_BEFORE_LOCAL_ATTR);
        m_notAfterLocalAttr = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NOT_AFTER_LOCAL_ATTR);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the not before local attr setting.
     */
    public String getNotBeforeLocalAttr()
    {
        return m_notBeforeLocalAttr;
    }

    /**
     * Sets the not before local attr setting.
     */
    public void setNotBeforeLocalAttr(String value)
    {
        m_notBeforeLocalAttr = value;
    }

    /**
     * Retrieves the not after local attr setting.
     */
    public String getNotAfterLocalAttr()
    {
        return m_notAfterLocalAttr;
    }

    /**
     * Sets the not after local attr setting.
     */
    public void setNotAfterLocalAttr(String value)
    {
        m_notAfterLocalAttr = value;
    }

    @Override
    public Collection<? extends Operation> getOperations()
    {
        // A single operation, CheckAccountActive, and no handled factors, so this plugin reports
        // an account check rather than a factor it validates.
        return Collections.singleton(Operation.CheckAccountActive);
    }

    @Override
    public Collection<? extends AuthFactorDescription> getHandledFactors()
    {
        return Collections.emptyList();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // A null result from the superclass is passed through unchanged and nothing is appended;
        // otherwise the shared items are added to that same collection, which is returned.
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
        // These go into the element the base class has already filled; the order of the two calls
        // only sets the order of the attributes.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NOT_BEFORE_LOCAL_ATTR, getNotBeforeLocalAttr());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NOT_AFTER_LOCAL_ATTR, getNotAfterLocalAttr());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Both lines are indented one level deeper than the indent passed in, under the text the
        // superclass wrote.
        StringUtil.toString(sb, "Not before local attr", getNotBeforeLocalAttr(), indent + 1);
        StringUtil.toString(sb, "Not after local attr", getNotAfterLocalAttr(), indent + 1);
        return sb;
    }
}
