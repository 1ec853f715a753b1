// Replaces outside code: the parsed partial match pattern of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The pattern of a partial match (LIKE) split into its parts: literal text, '?' (any one
 * character) and '*' (any run of characters). A backslash makes the next character literal.
 */
public class ParsedPartialMatchOperand implements Iterable<ParsedPartialMatchOperand.ArgumentPart>
{
    public static final char MULTI_WILDCARD = '*';
    public static final char SINGLE_WILDCARD = '?';
    public static final char ESCAPE = '\\';

    private final List<ArgumentPart> m_parts;

    public ParsedPartialMatchOperand(String pattern)
    {
        List<ArgumentPart> parts = new ArrayList<ArgumentPart>();
        StringBuilder literal = new StringBuilder();
        int length = (pattern != null) ? pattern.length() : 0;
        for (int i = 0; i < length; ++i)
        {
            char c = pattern.charAt(i);
            if ((c == ESCAPE) && (i + 1 < length))
            {
                literal.append(pattern.charAt(++i));
            }
            else if ((c == MULTI_WILDCARD) || (c == SINGLE_WILDCARD))
            {
                if (literal.length() > 0)
                {
                    parts.add(new ArgumentPart(literal.toString(), false));
                    literal.setLength(0);
                }
                // Adjacent '*' mean the same as one.
                boolean multi = (c == MULTI_WILDCARD);
                if (!multi || parts.isEmpty() || !parts.get(parts.size() - 1).isMultiCharWildcard())
                {
                    parts.add(new ArgumentPart(null, !multi));
                }
            }
            else
            {
                literal.append(c);
            }
        }
        if (literal.length() > 0)
        {
            parts.add(new ArgumentPart(literal.toString(), false));
        }
        m_parts = Collections.unmodifiableList(parts);
    }

    @Override
    public Iterator<ArgumentPart> iterator()
    {
        return m_parts.iterator();
    }

    /**
     * The pattern as a regular expression matching whole values: '?' is any one character and
     * '*' any run of characters.
     *
     * @param caseSensitive Whether letters must match in case.
     */
    public Pattern toPattern(boolean caseSensitive)
    {
        StringBuilder regex = new StringBuilder();
        for (ArgumentPart part : m_parts)
        {
            if (part.isLiteral())
            {
                regex.append(Pattern.quote(part.getLiteralValue()));
            }
            else
            {
                regex.append(part.isSingleCharWildcard() ? "." : ".*");
            }
        }
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        return Pattern.compile(regex.toString(), flags);
    }

    /** Whether the value matches the whole pattern, ignoring case. */
    public boolean matches(String value)
    {
        return (value != null) && matches(value.toLowerCase(), 0, 0);
    }

    private boolean matches(String value, int pos, int partIndex)
    {
        if (partIndex == m_parts.size())
        {
            return pos == value.length();
        }
        ArgumentPart part = m_parts.get(partIndex);
        if (part.isLiteral())
        {
            String literal = part.getLiteralValue().toLowerCase();
            return value.startsWith(literal, pos) && matches(value, pos + literal.length(), partIndex + 1);
        }
        if (part.isSingleCharWildcard())
        {
            return (pos < value.length()) && matches(value, pos + 1, partIndex + 1);
        }
        for (int i = pos; i <= value.length(); ++i)
        {
            if (matches(value, i, partIndex + 1))
            {
                return true;
            }
        }
        return false;
    }

    /** The pattern text, with wildcard characters inside literal parts escaped. */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (ArgumentPart part : m_parts)
        {
            if (part.isLiteral())
            {
                for (char c : part.getLiteralValue().toCharArray())
                {
                    if ((c == MULTI_WILDCARD) || (c == SINGLE_WILDCARD) || (c == ESCAPE))
                    {
                        sb.append(ESCAPE);
                    }
                    sb.append(c);
                }
            }
            else
            {
                sb.append(part.isSingleCharWildcard() ? SINGLE_WILDCARD : MULTI_WILDCARD);
            }
        }
        return sb.toString();
    }

    /**
     * One part of a pattern: literal text, or a wildcard for one or for any number of characters.
     */
    public static class ArgumentPart
    {
        private final String m_literal;
        private final boolean m_single;

        ArgumentPart(String literal, boolean single)
        {
            m_literal = literal;
            m_single = single;
        }

        public boolean isLiteral()
        {
            return m_literal != null;
        }

        /** The literal text, or null for a wildcard. */
        public String getLiteralValue()
        {
            return m_literal;
        }

        public boolean isSingleCharWildcard()
        {
            return (m_literal == null) && m_single;
        }

        public boolean isMultiCharWildcard()
        {
            return (m_literal == null) && !m_single;
        }

        @Override
        public String toString()
        {
            return isLiteral() ? m_literal : (m_single ? "?" : "*");
        }
    }
}
