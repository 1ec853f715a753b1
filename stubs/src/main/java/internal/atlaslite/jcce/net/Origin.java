// Replaces outside code: the web origin (RFC 6454) of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.uri.GenericURI;

import java.util.Locale;

/**
 * The origin (scheme, host, port) of a URL; two URLs have the same origin when these are equal,
 * the port defaulting to 80 for http and 443 for https.
 */
public class Origin
{
    private final String m_scheme;
    private final String m_host;
    private final int    m_port;

    /** The origin of the URL (or origin text); a URL without scheme or host throws IllegalArgumentException. */
    public Origin(String url)
    {
        GenericURI uri = new GenericURI(url);
        if ((uri.getScheme() == null) || (uri.getHost() == null) || uri.getHost().isEmpty())
        {
            throw new IllegalArgumentException("No origin in \"" + url + "\"");
        }
        m_scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        m_host = uri.getHost().toLowerCase(Locale.ROOT);
        m_port = uri.getEffectivePort();
    }

    public String getScheme()
    {
        return m_scheme;
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Origin))
        {
            return false;
        }
        Origin o = (Origin) other;
        return m_scheme.equals(o.m_scheme) && m_host.equals(o.m_host) && (m_port == o.m_port);
    }

    @Override
    public int hashCode()
    {
        return (m_scheme.hashCode() * 31 + m_host.hashCode()) * 31 + m_port;
    }

    /** The serialized origin, {@code scheme://host[:port]} (default ports left out). */
    @Override
    public String toString()
    {
        boolean defaultPort = (m_port < 0) || (("http".equals(m_scheme)) && (m_port == 80))
                              || (("https".equals(m_scheme)) && (m_port == 443));
        String host = (m_host.indexOf(':') >= 0) ? '[' + m_host + ']' : m_host;
        return m_scheme + "://" + host + (defaultPort ? "" : ":" + m_port);
    }
}
