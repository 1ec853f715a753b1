// Replaces outside code: the host and port of an HTTP domain setting of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

/**
 * A host with an optional port, written in configuration as {@code host[:port]}.
 */
public class HttpDomain
{
    private final String m_host;
    private final int    m_port;

    public HttpDomain(String host, int port)
    {
        if ((host == null) || host.trim().isEmpty())
        {
            throw new IllegalArgumentException("No host");
        }
        m_host = host.trim();
        m_port = port;
    }

    /** Parses {@code host[:port]} (an IPv6 host in brackets). */
    public HttpDomain(String xml)
    {
        if ((xml == null) || xml.trim().isEmpty())
        {
            throw new IllegalArgumentException("No host");
        }
        String text = xml.trim();
        int colon = text.lastIndexOf(':');
        if ((colon > 0) && (text.indexOf(']') < colon) && (text.startsWith("[") || (text.indexOf(':') == colon)))
        {
            m_host = text.substring(0, colon);
            try
            {
                m_port = Integer.parseInt(text.substring(colon + 1));
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Invalid port in \"" + xml + "\"", e);
            }
        }
        else
        {
            m_host = text;
            m_port = -1;
        }
    }

    public String getHost()
    {
        return m_host;
    }

    /** The port, or -1 when none is given. */
    public int getPort()
    {
        return m_port;
    }

    public boolean isPortValid()
    {
        return (m_port > 0) && (m_port <= 65535);
    }

    /** {@code host} or {@code host:port}. */
    public String toXml()
    {
        return isPortValid() ? m_host + ':' + m_port : m_host;
    }

    @Override
    public String toString()
    {
        return toXml();
    }
}
