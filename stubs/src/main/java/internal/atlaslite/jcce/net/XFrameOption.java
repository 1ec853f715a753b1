// Replaces outside code: the X-Frame-Options header values (RFC 7034) of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The values of the X-Frame-Options response header; NONE sends no header, INVALID stands for an
 * unreadable setting.
 */
public enum XFrameOption implements XMLEnum<XFrameOption>
{
    INVALID("invalid", null),
    NONE("none", null),
    DENY("deny", "DENY"),
    SAMEORIGIN("sameorigin", "SAMEORIGIN"),
    ALLOW_FROM("allow-from", "ALLOW-FROM");

    private final String m_xml;
    private final String m_value;

    XFrameOption(String xml, String value)
    {
        m_xml = xml;
        m_value = value;
    }

    /** The header value (ALLOW-FROM without its origin), or null when no header is sent. */
    public String getValue()
    {
        return m_value;
    }

    @Override
    public XFrameOption[] enumValues()
    {
        return values();
    }

    public String toXml()
    {
        return m_xml;
    }

    /** The option with the XML name or header value (case ignored); INVALID when there is none. */
    public XFrameOption fromXml(String xml)
    {
        if (xml != null)
        {
            for (XFrameOption option : values())
            {
                if (option.m_xml.equalsIgnoreCase(xml.trim()) || option.name().equalsIgnoreCase(xml.trim()))
                {
                    return option;
                }
            }
        }
        return this;
    }
}
