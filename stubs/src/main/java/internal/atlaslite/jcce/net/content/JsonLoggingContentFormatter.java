// Replaces outside code: the masking JSON body formatter for request logs of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JSONSensitiveSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Rewrites a JSON body for the log: the values of sensitive members are masked, or, when
 * non-sensitive member names are given instead, the values of all other members are masked.
 * Optionally indented. A body that is no JSON is shown as it is.
 */
public class JsonLoggingContentFormatter
{
    private final Collection<String> m_sensitive    = new TreeSet<>();
    private Collection<String>       m_nonSensitive;
    private boolean                  m_indent;
    private String                   m_whitespace = "  ";

    public void setSensitiveMemberNames(Collection<? extends String> names)
    {
        m_sensitive.clear();
        if (names != null)
        {
            m_sensitive.addAll(names);
        }
    }

    /** Masks every member not named here (null to turn off). */
    public void setNonSensitiveMemberNames(Collection<? extends String> names)
    {
        m_nonSensitive = (names != null) ? new TreeSet<>(names) : null;
    }

    public void setIndent(boolean indent)
    {
        m_indent = indent;
    }

    public void setWhitespace(String whitespace)
    {
        m_whitespace = whitespace;
    }

    /** The JSON text with masked values (as it is when it cannot be parsed). */
    public String format(String json)
    {
        StringWriter writer = new StringWriter();
        JSONSensitiveSerializer serializer = new JSONSensitiveSerializer(writer)
        {
            @Override
            protected boolean isSensitive(String name)
            {
                return m_sensitive.contains(name) || ((m_nonSensitive != null) && !m_nonSensitive.contains(name));
            }
        };
        serializer.setIndent(m_indent);
        serializer.setWhitespace(m_whitespace);
        JSONParser parser = JSONParserFactory.newInstance().newParser(new StringReader(json));
        parser.setHandler(serializer);
        try
        {
            parser.parse();
        }
        catch (JSONParseException e)
        {
            return json;
        }
        return writer.toString();
    }
}
