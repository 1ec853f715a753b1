package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

/**
 * The comparison of a requested authentication context (SAML 2 core, RequestedAuthnContext).
 */
public enum AuthnContextComparisonType
        implements XMLEnum<AuthnContextComparisonType>
{
    /** No comparison given: the responder treats it as exact. */
    UNSPECIFIED(""),
    /** The context must be one of those listed. */
    EXACT("exact"),
    /** The context must be at least as strong as one of those listed. */
    MINIMUM("minimum"),
    /** The context must be as strong as possible without exceeding the strength of those listed. */
    MAXIMUM("maximum"),
    /** The context must be stronger than any of those listed. */
    BETTER("better");

    /**
     * The attribute value written for this constant; UNSPECIFIED writes an empty string.
     */
    private final String m_xml;

    AuthnContextComparisonType(String xml)
    {
        m_xml = xml;
    }

    @Override
    public AuthnContextComparisonType fromXml(String value)
    {
        // Parsing goes through any constant, since fromXml is an instance method.
        return XMLUtil.parseEnum(value, this);
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public AuthnContextComparisonType[] enumValues()
    {
        // Gives the parser every constant to match against.
        return values();
    }
}
