// Replaces outside code: the Referrer-Policy header values (W3C Referrer Policy) of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The values of the Referrer-Policy response header; NO_HEADER sends none.
 */
public enum ReferrerPolicy implements XMLEnum<ReferrerPolicy>
{
    NO_HEADER(""),
    NO_REFERRER("no-referrer"),
    NO_REFERRER_WHEN_DOWNGRADE("no-referrer-when-downgrade"),
    ORIGIN("origin"),
    ORIGIN_WHEN_CROSS_ORIGIN("origin-when-cross-origin"),
    SAME_ORIGIN("same-origin"),
    STRICT_ORIGIN("strict-origin"),
    STRICT_ORIGIN_WHEN_CROSS_ORIGIN("strict-origin-when-cross-origin"),
    UNSAFE_URL("unsafe-url");

    private final String m_value;

    ReferrerPolicy(String value)
    {
        m_value = value;
    }

    /** The header value, or null for NO_HEADER. */
    public String getValue()
    {
        return m_value.isEmpty() ? null : m_value;
    }

    @Override
    public ReferrerPolicy[] enumValues()
    {
        return values();
    }

    public String toXml()
    {
        return m_value;
    }

    /** The policy with the header value or constant name (case ignored); this one when unknown. */
    public ReferrerPolicy fromXml(String xml)
    {
        if (xml != null)
        {
            for (ReferrerPolicy policy : values())
            {
                if (policy.m_value.equalsIgnoreCase(xml.trim()) || policy.name().equalsIgnoreCase(xml.trim()))
                {
                    return policy;
                }
            }
        }
        return this;
    }
}
