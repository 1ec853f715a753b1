/*
 * Holds a trusted identity provider's contractRef, maxAssertionLifetime and ignoreSLOEndpoint
 * attributes on top of what CFGTrustedEntity keeps. The element constructor, getValidationItems,
 * createElement and buildString each let the superclass run first and then handle these three
 * attributes. The copy constructor and the element constructor fill the same three fields that
 * createElement writes back, all as unqualified attributes (Namespace.NULL).
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the trusted identity providers.
 */
public abstract class CFGTrustedIDP<A extends CFGAccessSettings<?, ?>, T extends CFGAttributeBase<?>>
        extends CFGTrustedEntity<A, T>
{
    /**
     * The reader, the writer and VALIDATION_ITEMS all use these attribute names, so renaming one
     * here changes all three together.
     */
    private static final String ATTR_CONTRACT_ID = "contractRef";

    private static final String ATTR_MAX_ASSERTION_LIFETIME = "maxAssertionLifetime";

    private static final String ATTR_IGNORE_SLOENDPOINT = "ignoreSLOEndpoint";

    /**
     * Any long is accepted for maxAssertionLifetime, since the range is the full Long range. The
     * two non-string items carry the same defaults as the field initializers and the element reads
     * below (0 and false), so keep all of them in step when changing a default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_CONTRACT_ID),
            new AttrDefLong(ATTR_MAX_ASSERTION_LIFETIME, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(0L),
            new AttrDefBoolean(ATTR_IGNORE_SLOENDPOINT).defaultValue(false));

    /**
     * Null after the id constructor; the other constructors take it from their source.
     */
    private String m_contractId;
    private long m_maxAssertionLifetime = 0L;
    private boolean m_ignoreSLOEndpoint = false;

    protected CFGTrustedIDP(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGTrustedIDP(CFGTrustedIDP<A, ?> that)
    {
        // Only A is fixed, so the source may have a different attribute type T. The three fields
        // are a String and primitives, so plain assignment gives an independent copy.
        super(that);
        m_contractId = that.m_contractId;
        m_maxAssertionLifetime = that.m_maxAssertionLifetime;
        m_ignoreSLOEndpoint = that.m_ignoreSLOEndpoint;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGTrustedIDP(Element element)
    {
        super(element);
        m_contractId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CONTRACT_ID);
        // 0L is passed as the fallback for this attribute, matching the field initializer and the
        // validation default.
        m_maxAssertionLifetime = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_MAX_ASSERTION_LIFETIME, 0L);
        m_ignoreSLOEndpoint = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_IGNORE_SLOENDPOINT, false);
    }

    /**
     * Retrieves the contract id setting.
     */
    public String getContractId()
    {
        return m_contractId;
    }

    /**
     * Sets the contract id setting.
     */
    public void setContractId(String value)
    {
        m_contractId = value;
    }

    /**
     * Retrieves the max assertion lifetime setting.
     */
    public long getMaxAssertionLifetime()
    {
        return m_maxAssertionLifetime;
    }

    /**
     * Sets the max assertion lifetime setting.
     */
    public void setMaxAssertionLifetime(long value)
    {
        m_maxAssertionLifetime = value;
    }

    /**
     * Indicates the ignore sloendpoint setting.
     */
    public boolean isIgnoreSLOEndpoint()
    {
        return m_ignoreSLOEndpoint;
    }

    /**
     * Sets the ignore sloendpoint setting.
     */
    public void setIgnoreSLOEndpoint(boolean value)
    {
        m_ignoreSLOEndpoint = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Appends to whatever the superclass gathered. A null result from the superclass is passed
        // through rather than replaced with a new collection.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTRACT_ID, getContractId());
        // The trailing 0L and false repeat the defaults used when reading and validating.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_ASSERTION_LIFETIME, getMaxAssertionLifetime(), 0L);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IGNORE_SLOENDPOINT, isIgnoreSLOEndpoint(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // These lines are indented one level deeper than the given indent, so they nest under the
        // superclass's output.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Contract id", getContractId(), indent + 1);
        StringUtil.toString(sb, "Max assertion lifetime", Long.valueOf(getMaxAssertionLifetime()), indent + 1);
        StringUtil.toString(sb, "Ignore sloendpoint", Boolean.valueOf(isIgnoreSLOEndpoint()), indent + 1);
        return sb;
    }
}
