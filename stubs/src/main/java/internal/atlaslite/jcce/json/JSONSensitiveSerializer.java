// Replaces outside code: the masking JSON writer of a JSON library, written from its callers.
package internal.atlaslite.jcce.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Writes JSON like {@link JSONSerializer} but masks the values of the sensitive members (and
 * everything inside them when they are objects or arrays), for logging.
 */
public class JSONSensitiveSerializer extends JSONSerializer
{
    /** What a masked value is written as. */
    public static final String MASK = "********";

    private final Collection<String> m_sensitive = new TreeSet<>();
    /** Set by name() when the next value belongs to a sensitive member. */
    private boolean                  m_pending;
    /** The nesting level of the open containers; and the level of the sensitive one, or -1. */
    private int                      m_depth;
    private int                      m_maskedDepth = -1;

    public JSONSensitiveSerializer(Writer writer)
    {
        super(writer);
    }

    /** The names of the members whose values are masked (case sensitive). */
    public void setSensitiveMemberNames(Collection<? extends String> names)
    {
        m_sensitive.clear();
        if (names != null)
        {
            m_sensitive.addAll(names);
        }
    }

    /** True when the values of the member are masked. */
    protected boolean isSensitive(String name)
    {
        return m_sensitive.contains(name);
    }

    /** Writes the mask for a scalar in a masked place; returns true when the value was masked. */
    private boolean masked() throws IOException
    {
        if (m_maskedDepth >= 0)
        {
            return true;
        }
        if (m_pending)
        {
            m_pending = false;
            super.stringValue(MASK);
            return true;
        }
        return false;
    }

    private JSONHandler open(boolean object) throws IOException
    {
        m_depth++;
        if (m_pending)
        {
            m_pending = false;
            m_maskedDepth = m_depth;
            return super.stringValue(MASK);
        }
        if (m_maskedDepth >= 0)
        {
            return this;
        }
        return object ? super.startObject() : super.startArray();
    }

    private JSONHandler close(boolean object) throws IOException
    {
        m_depth--;
        if (m_maskedDepth >= 0)
        {
            if (m_depth < m_maskedDepth)
            {
                m_maskedDepth = -1;
            }
            return this;
        }
        return object ? super.endObject() : super.endArray();
    }

    @Override
    public JSONHandler startObject() throws IOException
    {
        return open(true);
    }

    @Override
    public JSONHandler endObject() throws IOException
    {
        return close(true);
    }

    @Override
    public JSONHandler startArray() throws IOException
    {
        return open(false);
    }

    @Override
    public JSONHandler endArray() throws IOException
    {
        return close(false);
    }

    @Override
    public JSONHandler name(String name) throws IOException
    {
        if (m_maskedDepth >= 0)
        {
            return this;
        }
        m_pending = isSensitive(name);
        return super.name(name);
    }

    @Override
    public JSONHandler stringValue(String value) throws IOException
    {
        return masked() ? this : super.stringValue(value);
    }

    @Override
    public JSONHandler numberValue(String value) throws IOException
    {
        return masked() ? this : super.numberValue(value);
    }

    @Override
    public JSONHandler booleanValue(boolean value) throws IOException
    {
        return masked() ? this : super.booleanValue(value);
    }

    @Override
    public JSONHandler nullValue() throws IOException
    {
        return masked() ? this : super.nullValue();
    }
}
