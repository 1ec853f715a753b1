/*
 * Represents one <AuthContractGroupEntry> inside a contract group: an enabled flag, references to
 * a contract, a card and a policy, and an integer order. The factory hands elements to the private
 * constructor, which reads each attribute with the same defaults the field initializers and
 * validation definitions use (enabled true, order 0). createElement writes them back with those
 * defaults, and buildString renders them. CFGAuthContractGroup.getDefault compares
 * getAuthContractReferenceId against the group's default reference and uses isEnabled to skip
 * entries.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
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
 * Configuration element &lt;AuthContractGroupEntry&gt;.
 */
public class CFGAuthContractGroupEntry
        extends XMLBase
        implements HasIsEnabled
{
    /**
     * Element and attribute names as written in XML; changing any of them stops existing documents
     * from filling these fields.
     */
    private static final String TAG_NAME = "AuthContractGroupEntry";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_AUTH_CONTRACT_REFERENCE_ID = "authContractRef";

    private static final String ATTR_AUTH_CARD_REFERENCE_ID = "authCardRef";

    private static final String ATTR_AUTH_POLICY_REF_ID = "authPolicyRef";

    private static final String ATTR_ORDER = "order";

    /**
     * Order accepts the full int range, so negative values are valid, and its default of 0 matches
     * the field and parse defaults.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_AUTH_CONTRACT_REFERENCE_ID),
            new AttrDefString(ATTR_AUTH_CARD_REFERENCE_ID),
            new AttrDefString(ATTR_AUTH_POLICY_REF_ID),
            new AttrDefInteger(ATTR_ORDER, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0));

    /**
     * The group's element constructor passes this factory to newCollection to build its entries.
     */
    private static final XMLBaseFactory<CFGAuthContractGroupEntry> FACTORY = new CFGFactoryBase<CFGAuthContractGroupEntry>(TAG_NAME)
    {
        @Override
        public CFGAuthContractGroupEntry newInstance(Element element)
        {
            return new CFGAuthContractGroupEntry(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAuthContractGroupEntry> getFactory()
    {
        return FACTORY;
    }

    /**
     * These initial values equal what an element without the attributes yields, so a new entry and
     * a parsed empty one agree.
     */
    private boolean m_enabled = true;
    private String m_authContractReferenceId;
    private String m_authCardReferenceId;
    private String m_authPolicyRefId;
    private int m_order = 0;

    /**
     * Creates an enabled entry with order 0 and no references.
     */
    public CFGAuthContractGroupEntry()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAuthContractGroupEntry(CFGAuthContractGroupEntry that)
    {
        super(that);
        // Every field is a primitive or a String, so plain assignment gives a copy independent of
        // the source.
        m_enabled = that.m_enabled;
        m_authContractReferenceId = that.m_authContractReferenceId;
        m_authCardReferenceId = that.m_authCardReferenceId;
        m_authPolicyRefId = that.m_authPolicyRefId;
        m_order = that.m_order;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAuthContractGroupEntry(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        // The three references are stored as read; whether they name existing contracts, cards or
        // policies is not checked here.
        m_authContractReferenceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_CONTRACT_REFERENCE_ID);
        m_authCardReferenceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_CARD_REFERENCE_ID);
        m_authPolicyRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID);
        // A missing order attribute gives 0.
        m_order = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_ORDER, 0);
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
     * Retrieves the auth contract reference id setting.
     */
    public String getAuthContractReferenceId()
    {
        // Read by CFGAuthContractGroup.getDefault to match the group's default contract.
        return m_authContractReferenceId;
    }

    /**
     * Sets the auth contract reference id setting.
     */
    public void setAuthContractReferenceId(String value)
    {
        m_authContractReferenceId = value;
    }

    /**
     * Retrieves the auth card reference id setting.
     */
    public String getAuthCardReferenceId()
    {
        return m_authCardReferenceId;
    }

    /**
     * Sets the auth card reference id setting.
     */
    public void setAuthCardReferenceId(String value)
    {
        m_authCardReferenceId = value;
    }

    /**
     * Retrieves the auth policy ref id setting.
     */
    public String getAuthPolicyRefId()
    {
        return m_authPolicyRefId;
    }

    /**
     * Sets the auth policy ref id setting.
     */
    public void setAuthPolicyRefId(String value)
    {
        m_authPolicyRefId = value;
    }

    /**
     * Retrieves the order setting.
     */
    public int getOrder()
    {
        // Only stored, serialized and printed here; nothing in this class sorts entries by it.
        return m_order;
    }

    /**
     * Sets the order setting.
     */
    public void setOrder(int value)
    {
        m_order = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Appends this element's definitions only when the base returns a collection.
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
        // Passes true as the default, the same value the parser uses.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_CONTRACT_REFERENCE_ID, getAuthContractReferenceId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_CARD_REFERENCE_ID, getAuthCardReferenceId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID, getAuthPolicyRefId());
        // Passes 0 as the default, the value the parser falls back to, so an order of 0
        // round-trips unchanged.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ORDER, getOrder(), 0);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Auth contract reference id", getAuthContractReferenceId(), indent + 1);
        StringUtil.toString(sb, "Auth card reference id", getAuthCardReferenceId(), indent + 1);
        StringUtil.toString(sb, "Auth policy ref id", getAuthPolicyRefId(), indent + 1);
        // Boxed so StringUtil.toString receives an object like the other fields.
        StringUtil.toString(sb, "Order", Integer.valueOf(getOrder()), indent + 1);
        return sb;
    }
}
