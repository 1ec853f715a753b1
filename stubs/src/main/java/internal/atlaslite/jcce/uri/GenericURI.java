// Replaces outside code: the generic URI parser and builder (RFC 3986) of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI split into scheme, user info, host, port, path, query and fragment, that can be changed
 * piece by piece and written back with {@link #toString()}. The query is kept as form items; the
 * fragment as text, or as form items once {@link #setFragmentImpl(FormFragment)} is used. Names
 * marked sensitive have their values masked by {@link #toLogString()}.
 */
public class GenericURI implements UriConstructor, UriDeconstructor
{
    /** RFC 3986, appendix B. */
    private static final Pattern URI = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?$",
                                                       Pattern.DOTALL);
    private static final Pattern IPV4 = Pattern.compile(
        "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    /** Characters left as they are in a path segment besides the unreserved ones. */
    private static final String PATH_SAFE = "!$&'()*+,;=:@";

    private String       m_scheme;
    private String       m_userInfo;
    private String       m_host;
    private int          m_port = -1;
    private String       m_path = "";
    private FormQuery    m_query;
    private String       m_fragment;
    private FormFragment m_fragmentImpl;

    public GenericURI()
    {
        m_query = new FormQuery();
    }

    /** Parses the URI; an unparsable text throws an IllegalArgumentException. */
    public GenericURI(String uri)
    {
        this();
        set(uri);
    }

    /** A copy of the other URI, including its sensitive names and fragment form. */
    public GenericURI(GenericURI other)
    {
        m_scheme = other.m_scheme;
        m_userInfo = other.m_userInfo;
        m_host = other.m_host;
        m_port = other.m_port;
        m_path = other.m_path;
        m_query = new FormQuery(other.m_query);
        m_fragment = other.m_fragment;
        m_fragmentImpl = (other.m_fragmentImpl != null) ? new FormFragment(other.m_fragmentImpl) : null;
    }

    /** Replaces all the components by those of the parsed URI (null clears them). */
    public GenericURI set(String uri)
    {
        m_scheme = null;
        m_userInfo = null;
        m_host = null;
        m_port = -1;
        m_path = "";
        m_query.set(null);
        m_fragment = null;
        if (m_fragmentImpl != null)
        {
            m_fragmentImpl.set(null);
        }
        if (uri == null)
        {
            return this;
        }
        Matcher m = URI.matcher(uri.trim());
        if (!m.matches())
        {
            throw new IllegalArgumentException("Invalid URI: \"" + uri + "\"");
        }
        m_scheme = m.group(2);
        if (m.group(3) != null)
        {
            parseAuthority(uri, m.group(4));
        }
        m_path = m.group(5);
        if (m.group(6) != null)
        {
            m_query.set(m.group(7));
        }
        if (m.group(8) != null)
        {
            setFragmentText(m.group(9));
        }
        return this;
    }

    private void parseAuthority(String uri, String authority)
    {
        String hostPort = authority;
        int at = authority.lastIndexOf('@');
        if (at >= 0)
        {
            m_userInfo = authority.substring(0, at);
            hostPort = authority.substring(at + 1);
        }
        String portText = null;
        if (hostPort.startsWith("["))
        {
            int close = hostPort.indexOf(']');
            if (close < 0)
            {
                throw new IllegalArgumentException("Invalid IPv6 host in URI: \"" + uri + "\"");
            }
            m_host = hostPort.substring(1, close);
            if ((close + 1 < hostPort.length()) && (hostPort.charAt(close + 1) == ':'))
            {
                portText = hostPort.substring(close + 2);
            }
        }
        else
        {
            int colon = hostPort.lastIndexOf(':');
            m_host = (colon >= 0) ? hostPort.substring(0, colon) : hostPort;
            portText = (colon >= 0) ? hostPort.substring(colon + 1) : null;
        }
        if ((portText != null) && !portText.isEmpty())
        {
            try
            {
                m_port = Integer.parseInt(portText);
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Invalid port in URI: \"" + uri + "\"", e);
            }
        }
        m_host = PercentCodex.decode(m_host);
    }

    private void setFragmentText(String fragment)
    {
        if (m_fragmentImpl != null)
        {
            m_fragmentImpl.set(fragment);
            m_fragment = null;
        }
        else
        {
            m_fragment = fragment;
        }
    }

    // ---- scheme, host, port

    @Override
    public String getScheme()
    {
        return m_scheme;
    }

    @Override
    public GenericURI setScheme(String scheme)
    {
        m_scheme = scheme;
        return this;
    }

    @Override
    public String getHost()
    {
        return m_host;
    }

    @Override
    public GenericURI setHost(String host)
    {
        m_host = host;
        return this;
    }

    @Override
    public int getPort()
    {
        return m_port;
    }

    @Override
    public GenericURI setPort(int port)
    {
        m_port = port;
        return this;
    }

    /** The port, or the default port of http(s) when none is given (-1 for other schemes). */
    public int getEffectivePort()
    {
        if (m_port >= 0)
        {
            return m_port;
        }
        if ("https".equalsIgnoreCase(m_scheme))
        {
            return 443;
        }
        return "http".equalsIgnoreCase(m_scheme) ? 80 : -1;
    }

    /** True for a dotted-quad IPv4 address. */
    public static boolean isIPv4(String host)
    {
        return (host != null) && IPV4.matcher(host).matches();
    }

    /** True for an IPv6 address (with or without the brackets of a URI). */
    public static boolean isIPv6(String host)
    {
        if ((host == null) || (host.indexOf(':') < 0))
        {
            return false;
        }
        String address = host;
        if (address.startsWith("[") && address.endsWith("]"))
        {
            address = address.substring(1, address.length() - 1);
        }
        int zone = address.indexOf('%');
        if (zone >= 0)
        {
            address = address.substring(0, zone);
        }
        if (!address.matches("[0-9A-Fa-f:.]+") || (address.indexOf(":::") >= 0))
        {
            return false;
        }
        int doubleColon = address.indexOf("::");
        if ((doubleColon >= 0) && (address.indexOf("::", doubleColon + 1) >= 0))
        {
            return false;
        }
        String[] groups = address.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++)
        {
            String group = groups[i];
            if (group.isEmpty())
            {
                continue;
            }
            if ((i == groups.length - 1) && (group.indexOf('.') >= 0))
            {
                if (!isIPv4(group))
                {
                    return false;
                }
                count += 2;
            }
            else if ((group.length() > 4) || (group.indexOf('.') >= 0))
            {
                return false;
            }
            else
            {
                count++;
            }
        }
        return (doubleColon >= 0) ? (count < 8) : (count == 8);
    }

    // ---- path

    @Override
    public String getRawPath()
    {
        return m_path;
    }

    /** The path with its escapes decoded. */
    public String getDecodedPath()
    {
        return PercentCodex.decode(m_path);
    }

    /** The decoded path segments (a leading '/' gives no empty first segment). */
    public List<String> getPathComponents()
    {
        List<String> components = new ArrayList<>();
        if ((m_path == null) || m_path.isEmpty())
        {
            return components;
        }
        String path = m_path.startsWith("/") ? m_path.substring(1) : m_path;
        for (String segment : path.split("/", -1))
        {
            components.add(PercentCodex.decode(segment));
        }
        return components;
    }

    @Override
    public GenericURI appendPath(String rawPath)
    {
        if ((rawPath == null) || rawPath.isEmpty())
        {
            return this;
        }
        boolean endsWithSlash = m_path.endsWith("/");
        boolean startsWithSlash = rawPath.startsWith("/");
        if (endsWithSlash && startsWithSlash)
        {
            m_path = m_path + rawPath.substring(1);
        }
        else if (endsWithSlash || startsWithSlash)
        {
            m_path = m_path + rawPath;
        }
        else
        {
            m_path = m_path + "/" + rawPath;
        }
        return this;
    }

    @Override
    public GenericURI appendPath(Collection<? extends String> components)
    {
        if (components != null)
        {
            for (String component : components)
            {
                appendPathComponent(component);
            }
        }
        return this;
    }

    /** Appends the path of the other URI. */
    public GenericURI appendPath(GenericURI other)
    {
        return appendPath(other.getRawPath());
    }

    @Override
    public GenericURI appendPathComponent(String component)
    {
        String encoded = PercentCodex.encode((component != null) ? component : "", PATH_SAFE, false);
        m_path = (m_path.endsWith("/") ? m_path : m_path + "/") + encoded;
        return this;
    }

    // ---- query

    /** The encoded query, or null when there is none. */
    @Override
    public String getRawQuery()
    {
        return m_query.getEncoded();
    }

    /** The encoded query, or null when there is none. */
    public String getEncodedQuery()
    {
        return getRawQuery();
    }

    /** The query items by name, in order. */
    public Map<String, List<String>> getQueryItems()
    {
        return m_query.getItems();
    }

    /** The values of the query item, or null. */
    public List<String> getQueryItem(String name)
    {
        return m_query.getItem(name);
    }

    public boolean existsQueryItem(String name)
    {
        return m_query.existsItem(name);
    }

    @Override
    public GenericURI setQuery(String rawQuery)
    {
        m_query.set(rawQuery);
        return this;
    }

    @Override
    public GenericURI setQueryItem(String name, String value)
    {
        m_query.setItem(name, new String[] {value});
        return this;
    }

    /** Replaces the query item by one value, marking the name sensitive when asked. */
    public GenericURI setQueryItem(String name, boolean sensitive, String value)
    {
        m_query.setItem(name, sensitive, value);
        return this;
    }

    @Override
    public GenericURI setQueryItem(String name, String[] values)
    {
        m_query.setItem(name, values);
        return this;
    }

    @Override
    public GenericURI setQueryItem(String name, Iterable<? extends String> values)
    {
        m_query.setItem(name, values);
        return this;
    }

    @Override
    public GenericURI addQueryItem(String name, String value)
    {
        m_query.addItem(name, value);
        return this;
    }

    @Override
    public GenericURI addQueryItem(String name, String[] values)
    {
        m_query.addItem(name, values);
        return this;
    }

    public GenericURI addQueryItem(String name, List<String> values)
    {
        m_query.addItem(name, values);
        return this;
    }

    // ---- fragment

    /** The fragment text (encoded), or null when there is none. */
    public String getFragment()
    {
        return (m_fragmentImpl != null) ? m_fragmentImpl.getEncoded() : m_fragment;
    }

    /** Replaces the fragment (null removes it). */
    public GenericURI setFragment(String fragment)
    {
        setFragmentText(fragment);
        return this;
    }

    /** The form that holds the fragment items, or null while the fragment is plain text. */
    public FormQuery getFragmentImpl()
    {
        return m_fragmentImpl;
    }

    /** Keeps the fragment as form items from now on; the current fragment text is parsed into it. */
    public GenericURI setFragmentImpl(FormFragment fragment)
    {
        String current = getFragment();
        m_fragmentImpl = fragment;
        if ((fragment != null) && (current != null) && fragment.isEmpty())
        {
            fragment.set(current);
        }
        m_fragment = (fragment != null) ? null : current;
        return this;
    }

    // ---- sensitive names and text

    /** Marks a query (and form fragment) item name whose values are masked in log strings. */
    public GenericURI addSensitiveName(String name)
    {
        m_query.addSensitiveName(name);
        if (m_fragmentImpl != null)
        {
            m_fragmentImpl.addSensitiveName(name);
        }
        return this;
    }

    /** The URI text with the values of sensitive items masked. */
    public String toLogString()
    {
        return build(true);
    }

    /** Hook for the texts written by toString; returns the text as it is. */
    protected String resolve(String text)
    {
        return text;
    }

    private String build(boolean mask)
    {
        StringBuilder out = new StringBuilder();
        if (m_scheme != null)
        {
            out.append(resolve(m_scheme)).append(':');
        }
        if (m_host != null)
        {
            out.append("//");
            if (m_userInfo != null)
            {
                out.append(mask ? FormQuery.MASK : resolve(m_userInfo)).append('@');
            }
            String host = resolve(m_host);
            if ((host.indexOf(':') >= 0) && !host.startsWith("["))
            {
                out.append('[').append(host).append(']');
            }
            else
            {
                out.append(PercentCodex.encode(host, "!$&'()*+,;=", false));
            }
            if (m_port >= 0)
            {
                out.append(':').append(m_port);
            }
            if (!m_path.isEmpty() && !m_path.startsWith("/"))
            {
                out.append('/');
            }
        }
        out.append(resolve(m_path));
        String query = mask ? m_query.toLogString() : m_query.getEncoded();
        if (query != null)
        {
            out.append('?').append(query);
        }
        String fragment;
        if (m_fragmentImpl != null)
        {
            fragment = mask ? m_fragmentImpl.toLogString() : m_fragmentImpl.getEncoded();
        }
        else
        {
            fragment = (m_fragment != null) ? resolve(m_fragment) : null;
        }
        if (fragment != null)
        {
            out.append('#').append(fragment);
        }
        return out.toString();
    }

    /** The query form, for subclasses. */
    protected FormQuery getQueryForm()
    {
        return m_query;
    }

    /** Replaces the query form, for subclasses. */
    protected void setQueryForm(FormQuery query)
    {
        query.set(m_query.getEncoded());
        m_query = query;
    }

    @Override
    public String toString()
    {
        return build(false);
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof GenericURI) && toString().equals(other.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }
}
