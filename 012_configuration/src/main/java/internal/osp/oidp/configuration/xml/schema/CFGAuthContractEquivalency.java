/*
 * Maps the <AuthContractEquivalency> XML element to a bean with an enabled flag, an equivalentTo
 * reference and an optional auth source reference. An element becomes an instance only through the
 * factory, whose newInstance calls the private element constructor. createElement writes the same
 * three attributes back, and buildString renders them for diagnostics. getValidationItems adds
 * this element's attribute definitions to whatever the base class collects, so validators see the
 * same attribute names and defaults the parser uses.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Declares that a contract is satisfied by another contract (optionally only for principals of one authentication source).
 */
public class CFGAuthContractEquivalency
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "AuthContractEquivalency";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_EQUIVALENT_TO = "equivalentTo";

    private static final String ATTR_AUTH_SOURCE_REF_ID = "authSourceRef";

    /**
     * Attribute definitions for validation; the enabled default of true matches both the field
     * initializer and the parse default in the element constructor, so an absent attribute means
     * enabled everywhere.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_EQUIVALENT_TO),
            new AttrDefString(ATTR_AUTH_SOURCE_REF_ID));

    /**
     * Builds instances for elements named TAG_NAME, and is the only caller of the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGAuthContractEquivalency> FACTORY = new CFGFactoryBase<CFGAuthContractEquivalency>(TAG_NAME)
    {
        @Override
        public CFGAuthContractEquivalency newInstance(Element element)
        {
            return new CFGAuthContractEquivalency(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAuthContractEquivalency> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts as true so that a bean built with the no-argument constructor matches an element that
     * omits the enabled attribute.
     */
    private boolean m_enabled = true;
    private String m_equivalentTo;
    private String m_authSourceRefId;

    /**
     * Creates an enabled instance in the CFGO namespace with no references set, so both reference
     * getters return null until a setter is called.
     */
    public CFGAuthContractEquivalency()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAuthContractEquivalency(CFGAuthContractEquivalency that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_equivalentTo = that.m_equivalentTo;
        m_authSourceRefId = that.m_authSourceRefId;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAuthContractEquivalency(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true; the two references are stored as read, and
        // nothing here checks that they name an existing contract or source.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_equivalentTo = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_EQUIVALENT_TO);
        m_authSourceRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_SOURCE_REF_ID);
    }

    /**
     * Indicates the enabled setting.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets the enabled setting.
     */
    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Retrieves the equivalent to setting.
     */
    public String getEquivalentTo()
    {
        return m_equivalentTo;
    }

    /**
     * Sets the equivalent to setting.
     */
    public void setEquivalentTo(String value)
    {
        m_equivalentTo = value;
    }

    /**
     * Retrieves the auth source ref id setting.
     */
    public String getAuthSourceRefId()
    {
        return m_authSourceRefId;
    }

    /**
     * Sets the auth source ref id setting.
     */
    public void setAuthSourceRefId(String value)
    {
        m_authSourceRefId = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base may return null, so the attribute definitions are added only when it hands back
        // a collection.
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
        // Passes true, the same default used when parsing, so writing an element and reading it
        // back keeps the enabled value.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_EQUIVALENT_TO, getEquivalentTo());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_SOURCE_REF_ID, getAuthSourceRefId());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each field is written one indent level deeper than the header produced by the base
        // builder.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Equivalent to", getEquivalentTo(), indent + 1);
        StringUtil.toString(sb, "Auth source ref id", getAuthSourceRefId(), indent + 1);
        return sb;
    }
}
