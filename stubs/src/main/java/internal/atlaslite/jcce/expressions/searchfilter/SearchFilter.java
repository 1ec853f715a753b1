// Replaces outside code: the native search filter with value references of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.searchfilter;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A search filter in a data source's own language (an LDAP filter, SQL, ...) with references to
 * source values written <code>@{name}</code>. In the text, "@@" stands for '@' and "@}" for '}',
 * so that {@link #escapeNameReference(String)} can make any text safe to embed, as a name inside
 * a reference or as literal text.
 */
public class SearchFilter
{
    private final String m_filter;
    /** Literal texts (String) and references (Reference), in order. */
    private final List<Object> m_parts = new ArrayList<Object>();

    public SearchFilter(String filter)
    {
        m_filter = filter;
        StringBuilder text = new StringBuilder();
        StringBuilder name = null;
        int length = filter.length();
        for (int i = 0; i < length; ++i)
        {
            char c = filter.charAt(i);
            char next = (i + 1 < length) ? filter.charAt(i + 1) : 0;
            StringBuilder into = (name != null) ? name : text;
            if ((c == '@') && ((next == '@') || (next == '}')))
            {
                into.append(next);
                ++i;
            }
            else if ((name == null) && (c == '@') && (next == '{'))
            {
                if (text.length() > 0)
                {
                    m_parts.add(text.toString());
                    text.setLength(0);
                }
                name = new StringBuilder();
                ++i;
            }
            else if ((name != null) && (c == '}'))
            {
                m_parts.add(new Reference(name.toString()));
                name = null;
            }
            else
            {
                into.append(c);
            }
        }
        if (name != null)
        {
            // An unterminated reference is literal text.
            text.append("@{").append(name);
        }
        if (text.length() > 0)
        {
            m_parts.add(text.toString());
        }
    }

    /** The text with '@' and '}' escaped, for use as a reference name or as literal text. */
    public static String escapeNameReference(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            if ((c == '@') || (c == '}'))
            {
                sb.append('@');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The names of the referenced values, each once, in order of first use. */
    public Collection<String> getValueNames()
    {
        Collection<String> names = new LinkedHashSet<String>();
        for (Object part : m_parts)
        {
            if (part instanceof Reference)
            {
                names.add(((Reference) part).m_name);
            }
        }
        return Collections.unmodifiableCollection(names);
    }

    /**
     * The filter with each reference replaced by the first value of the named source value (empty
     * when it has none). The values are asked for once per reference, in order.
     */
    public String toString(SourceAttrValues values)
    {
        StringBuilder sb = new StringBuilder();
        for (Object part : m_parts)
        {
            if (part instanceof Reference)
            {
                Collection<? extends String> v = values.getValues(((Reference) part).m_name);
                if ((v != null) && !v.isEmpty())
                {
                    String first = v.iterator().next();
                    if (first != null)
                    {
                        sb.append(first);
                    }
                }
            }
            else
            {
                sb.append((String) part);
            }
        }
        return sb.toString();
    }

    /** The filter as written. */
    @Override
    public String toString()
    {
        return m_filter;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof SearchFilter) && m_filter.equals(((SearchFilter) other).m_filter);
    }

    @Override
    public int hashCode()
    {
        return m_filter.hashCode();
    }

    private static class Reference
    {
        private final String m_name;

        Reference(String name)
        {
            m_name = name;
        }
    }
}
