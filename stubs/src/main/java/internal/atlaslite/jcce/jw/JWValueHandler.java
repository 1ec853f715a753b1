// Replaces outside code: the JSON event collector of a JOSE/JWT library, written from its callers.
package internal.atlaslite.jcce.jw;

import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Builds a plain Java value (Map, List, String, Number, Boolean) from JSON events and hands the
 * completed root value to a consumer.
 */
public class JWValueHandler implements JSONHandler
{
    private final Deque<Object> m_stack = new ArrayDeque<Object>();
    private final Deque<String> m_names = new ArrayDeque<String>();
    private final Consumer<Object> m_done;
    private String m_name;

    public JWValueHandler(Consumer<Object> done)
    {
        m_done = done;
    }

    @SuppressWarnings("unchecked")
    private void add(Object value) throws IOException
    {
        if (m_stack.isEmpty())
        {
            m_done.accept(value);
            return;
        }
        Object top = m_stack.peek();
        if (top instanceof Map)
        {
            if (m_name == null)
            {
                throw new IOException("JSON value without a member name");
            }
            ((Map<String, Object>) top).put(m_name, value);
            m_name = null;
        }
        else
        {
            ((List<Object>) top).add(value);
        }
    }

    @Override
    public JSONHandler startObject() throws IOException
    {
        m_names.push(m_name == null ? "" : m_name);
        m_name = null;
        m_stack.push(new LinkedHashMap<String, Object>());
        return this;
    }

    @Override
    public JSONHandler endObject() throws IOException
    {
        return end();
    }

    @Override
    public JSONHandler startArray() throws IOException
    {
        m_names.push(m_name == null ? "" : m_name);
        m_name = null;
        m_stack.push(new ArrayList<Object>());
        return this;
    }

    @Override
    public JSONHandler endArray() throws IOException
    {
        return end();
    }

    private JSONHandler end() throws IOException
    {
        if (m_stack.isEmpty())
        {
            throw new IOException("Unbalanced JSON");
        }
        Object value = m_stack.pop();
        String name = m_names.pop();
        m_name = name.isEmpty() ? null : name;
        add(value);
        return this;
    }

    @Override
    public JSONHandler name(String name) throws IOException
    {
        m_name = name;
        return this;
    }

    @Override
    public JSONHandler stringValue(String value) throws IOException
    {
        add(value);
        return this;
    }

    @Override
    public JSONHandler numberValue(String value) throws IOException
    {
        try
        {
            BigDecimal number = new BigDecimal(value);
            if (number.scale() <= 0 && value.indexOf('.') < 0 && value.indexOf('e') < 0 && value.indexOf('E') < 0)
            {
                BigInteger integer = number.toBigIntegerExact();
                add(integer.bitLength() < 64 ? (Object) Long.valueOf(integer.longValue()) : integer);
            }
            else
            {
                add(number);
            }
        }
        catch (NumberFormatException | ArithmeticException e)
        {
            throw new IOException("Invalid JSON number '" + value + "'", e);
        }
        return this;
    }

    @Override
    public JSONHandler booleanValue(boolean value) throws IOException
    {
        add(Boolean.valueOf(value));
        return this;
    }

    @Override
    public JSONHandler nullValue() throws IOException
    {
        if (!m_stack.isEmpty() && m_stack.peek() instanceof Map)
        {
            m_name = null;
        }
        else if (!m_stack.isEmpty())
        {
            add(null);
        }
        return this;
    }
}
