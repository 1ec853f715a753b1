// Replaces outside code: the HTTP cookie (RFC 6265) of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * An HTTP cookie; {@link #toString()} gives its Set-Cookie header value. The setters return the
 * cookie so that they can be chained.
 */
public class Cookie
{
    /** The SameSite attribute; NOT_SET writes none. */
    public enum SameSite implements XMLEnum<SameSite>
    {
        NOT_SET(null),
        NONE("None"),
        LAX("Lax"),
        STRICT("Strict");

        private final String m_value;

        SameSite(String value)
        {
            m_value = value;
        }

        /** The attribute value, or null for NOT_SET. */
        public String getValue()
        {
            return m_value;
        }

        @Override
        public SameSite[] enumValues()
        {
            return values();
        }

        public String toXml()
        {
            return (m_value != null) ? m_value.toLowerCase() : "notSet";
        }

        /** The value with the XML name (case ignored); this one when unknown. */
        public SameSite fromXml(String xml)
        {
            if (xml != null)
            {
                for (SameSite value : values())
                {
                    if (value.toXml().equalsIgnoreCase(xml.trim()) || value.name().equalsIgnoreCase(xml.trim()))
                    {
                        return value;
                    }
                }
            }
            return this;
        }
    }

    private String   m_name;
    private String   m_value;
    private String   m_domain;
    private String   m_path;
    private int      m_maxAge = -1;
    private boolean  m_secure;
    private boolean  m_httpOnly;
    private SameSite m_sameSite = SameSite.NOT_SET;
    private int      m_version;

    public Cookie()
    {
    }

    public Cookie(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    public String getName()
    {
        return m_name;
    }

    public Cookie setName(String name)
    {
        m_name = name;
        return this;
    }

    public String getValue()
    {
        return m_value;
    }

    public Cookie setValue(String value)
    {
        m_value = value;
        return this;
    }

    public String getDomain()
    {
        return m_domain;
    }

    public Cookie setDomain(String domain)
    {
        m_domain = domain;
        return this;
    }

    public String getPath()
    {
        return m_path;
    }

    public Cookie setPath(String path)
    {
        m_path = path;
        return this;
    }

    /** Seconds to keep the cookie; -1 (the default) for the browser session, 0 to delete it. */
    public int getMaxAge()
    {
        return m_maxAge;
    }

    public Cookie setMaxAge(int maxAge)
    {
        m_maxAge = maxAge;
        return this;
    }

    public boolean isSecure()
    {
        return m_secure;
    }

    public Cookie setSecure(boolean secure)
    {
        m_secure = secure;
        return this;
    }

    public boolean isHttpOnly()
    {
        return m_httpOnly;
    }

    public Cookie setHttpOnly(boolean httpOnly)
    {
        m_httpOnly = httpOnly;
        return this;
    }

    public SameSite getSameSite()
    {
        return m_sameSite;
    }

    public Cookie setSameSite(SameSite sameSite)
    {
        m_sameSite = (sameSite != null) ? sameSite : SameSite.NOT_SET;
        return this;
    }

    /** The cookie version: 0 (the default, Netscape/RFC 6265 form) or 1 (RFC 2109). */
    public int getVersion()
    {
        return m_version;
    }

    public Cookie setVersion(int version)
    {
        m_version = version;
        return this;
    }

    /** The Set-Cookie header value. */
    @Override
    public String toString()
    {
        StringBuilder header = new StringBuilder();
        header.append(m_name).append('=').append((m_value != null) ? m_value : "");
        if (m_domain != null)
        {
            header.append("; Domain=").append(m_domain);
        }
        if (m_path != null)
        {
            header.append("; Path=").append(m_path);
        }
        if (m_maxAge >= 0)
        {
            header.append("; Max-Age=").append(m_maxAge);
            if (m_maxAge == 0)
            {
                header.append("; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
        }
        if (m_secure || (m_sameSite == SameSite.NONE))
        {
            header.append("; Secure");
        }
        if (m_version > 0)
        {
            header.append("; Version=").append(m_version);
        }
        if (m_httpOnly)
        {
            header.append("; HttpOnly");
        }
        if (m_sameSite.getValue() != null)
        {
            header.append("; SameSite=").append(m_sameSite.getValue());
        }
        return header.toString();
    }
}
