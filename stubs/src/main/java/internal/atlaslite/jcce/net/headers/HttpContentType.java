// Replaces outside code: the parsed Content-Type header (RFC 9110) of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.headers;

import internal.atlaslite.jcce.net.MediaType;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A Content-Type header value: the media type and its parameters (names in lower case).
 */
public class HttpContentType
{
    private final String              m_type;
    private final Map<String, String> m_parameters = new LinkedHashMap<>();

    /** Parses the header value (null gives an empty type without parameters). */
    public HttpContentType(String header)
    {
        if (header == null)
        {
            m_type = "";
            return;
        }
        int semi = header.indexOf(';');
        m_type = ((semi >= 0) ? header.substring(0, semi) : header).trim().toLowerCase(Locale.ROOT);
        int i = semi;
        while ((i >= 0) && (i < header.length()))
        {
            int eq = header.indexOf('=', i + 1);
            if (eq < 0)
            {
                break;
            }
            String name = header.substring(i + 1, eq).trim().toLowerCase(Locale.ROOT);
            int start = eq + 1;
            String value;
            int next;
            if ((start < header.length()) && (header.charAt(start) == '"'))
            {
                StringBuilder quoted = new StringBuilder();
                int j = start + 1;
                while ((j < header.length()) && (header.charAt(j) != '"'))
                {
                    if ((header.charAt(j) == '\\') && (j + 1 < header.length()))
                    {
                        j++;
                    }
                    quoted.append(header.charAt(j++));
                }
                value = quoted.toString();
                next = header.indexOf(';', j);
            }
            else
            {
                next = header.indexOf(';', start);
                value = header.substring(start, (next >= 0) ? next : header.length()).trim();
            }
            m_parameters.put(name, value);
            i = next;
        }
    }

    public MediaType getMediaType()
    {
        return MediaType.fromString(m_type);
    }

    /** The parameter value (name case ignored), or null. */
    public String getParameter(String name)
    {
        return m_parameters.get(name.toLowerCase(Locale.ROOT));
    }

    /** The multipart boundary, or null. */
    public String getBoundary()
    {
        return getParameter("boundary");
    }

    /** The charset parameter, or the given default when missing or unknown. */
    public Charset getCharset(Charset defaultCharset)
    {
        String name = getParameter("charset");
        try
        {
            return (name != null) ? Charset.forName(name) : defaultCharset;
        }
        catch (IllegalArgumentException e)
        {
            return defaultCharset;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder(m_type);
        for (Map.Entry<String, String> parameter : m_parameters.entrySet())
        {
            out.append("; ").append(parameter.getKey()).append("=\"").append(parameter.getValue().replace("\"", "\\\""))
               .append('"');
        }
        return out.toString();
    }
}
