// Replaces outside code: the URI with $name$ property references of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI whose components may hold references {@code $name$} to properties; they are replaced by
 * the property values when the URI is written. A reference to a missing property is kept as it is.
 */
public class GenericURIWithReferences extends GenericURI
{
    private static final Pattern REFERENCE = Pattern.compile("\\$([^$/?#&=\\s]+)\\$");

    private final Properties m_properties;

    public GenericURIWithReferences(Properties properties)
    {
        m_properties = (properties != null) ? properties : new Properties();
        setQueryForm(new FormQuery()
        {
            @Override
            protected String resolve(String value)
            {
                return resolveReferences(value);
            }
        });
    }

    @Override
    protected String resolve(String text)
    {
        return resolveReferences(text);
    }

    /** The text with each known $name$ replaced by the property value. */
    protected String resolveReferences(String text)
    {
        if ((text == null) || (text.indexOf('$') < 0))
        {
            return text;
        }
        Matcher m = REFERENCE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find())
        {
            String value = m_properties.getProperty(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement((value != null) ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
