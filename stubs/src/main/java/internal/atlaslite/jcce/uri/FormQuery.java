// Replaces outside code: the form-encoded query (name=value&...) of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The items of an {@code application/x-www-form-urlencoded} component, in the order first named,
 * each with its values. Names can be marked sensitive, so that {@link #toLogString()} masks their
 * values.
 */
public class FormQuery
{
    /** What a sensitive value is logged as. */
    public static final String MASK = "********";

    private final Map<String, List<String>> m_items     = new LinkedHashMap<>();
    private final Set<String>               m_sensitive = new TreeSet<>();

    public FormQuery()
    {
    }

    /** Parses an encoded component (null or empty gives no items). */
    public FormQuery(String encoded)
    {
        set(encoded);
    }

    public FormQuery(FormQuery other)
    {
        for (Map.Entry<String, List<String>> item : other.m_items.entrySet())
        {
            m_items.put(item.getKey(), new ArrayList<>(item.getValue()));
        }
        m_sensitive.addAll(other.m_sensitive);
    }

    /** Form-encodes a name or value (space as '+'). */
    public static String encode(String value)
    {
        return PercentCodex.encode(value, "*", true);
    }

    /** Decodes a form-encoded name or value ('+' as space; malformed escapes kept). */
    public static String decode(String value)
    {
        return PercentCodex.decode(value, true, false);
    }

    /** Decodes form-encoded characters ('+' as space), for secrets kept out of Strings. */
    public static char[] decode(char[] value)
    {
        if (value == null)
        {
            return null;
        }
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value));
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.remaining());
        while (bytes.hasRemaining())
        {
            byte b = bytes.get();
            if ((b == '%') && (bytes.remaining() >= 2))
            {
                int high = Character.digit(bytes.get(bytes.position()), 16);
                int low = Character.digit(bytes.get(bytes.position() + 1), 16);
                if ((high >= 0) && (low >= 0))
                {
                    out.write((high << 4) | low);
                    bytes.position(bytes.position() + 2);
                    continue;
                }
            }
            out.write((b == '+') ? ' ' : b);
        }
        if (bytes.hasArray())
        {
            Arrays.fill(bytes.array(), (byte) 0);
        }
        byte[] decoded = out.toByteArray();
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(decoded));
        Arrays.fill(decoded, (byte) 0);
        char[] result = new char[chars.remaining()];
        chars.get(result);
        return result;
    }

    /** Replaces all items by those of the encoded component. */
    public void set(String encoded)
    {
        m_items.clear();
        if ((encoded == null) || encoded.isEmpty())
        {
            return;
        }
        for (String pair : encoded.split("[&;]"))
        {
            if (pair.isEmpty())
            {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode((eq < 0) ? pair : pair.substring(0, eq));
            List<String> values = m_items.computeIfAbsent(name, k -> new ArrayList<>());
            if (eq >= 0)
            {
                values.add(decode(pair.substring(eq + 1)));
            }
        }
    }

    /** The items by name; the values of each name in order. */
    public Map<String, List<String>> getItems()
    {
        return m_items;
    }

    public boolean isEmpty()
    {
        return m_items.isEmpty();
    }

    public boolean existsItem(String name)
    {
        return m_items.containsKey(name);
    }

    /** The values of the item, or null when there is no such item. */
    public List<String> getItem(String name)
    {
        List<String> values = m_items.get(name);
        return (values != null) ? Collections.unmodifiableList(values) : null;
    }

    /** Adds values to the item (creating it when missing). */
    public FormQuery addItem(String name, Collection<? extends String> values)
    {
        List<String> list = m_items.computeIfAbsent(name, k -> new ArrayList<>());
        if (values != null)
        {
            list.addAll(values);
        }
        return this;
    }

    public FormQuery addItem(String name, String... values)
    {
        return addItem(name, (values != null) ? Arrays.asList(values) : null);
    }

    /** Replaces the values of the item (null values remove it). */
    public FormQuery setItem(String name, Iterable<? extends String> values)
    {
        if (values == null)
        {
            m_items.remove(name);
            return this;
        }
        List<String> list = new ArrayList<>();
        for (Iterator<? extends String> it = values.iterator(); it.hasNext();)
        {
            list.add(it.next());
        }
        m_items.put(name, list);
        return this;
    }

    public FormQuery setItem(String name, String... values)
    {
        return setItem(name, (values != null) ? Arrays.asList(values) : null);
    }

    /** Replaces the item by one value, marking the name sensitive when asked. */
    public FormQuery setItem(String name, boolean sensitive, String value)
    {
        if (sensitive)
        {
            addSensitiveName(name);
        }
        return setItem(name, new String[] {value});
    }

    /** Replaces the item by one empty value, marking the name sensitive when asked. */
    public FormQuery setItem(String name, boolean sensitive)
    {
        return setItem(name, sensitive, "");
    }

    public void addSensitiveName(String name)
    {
        m_sensitive.add(name);
    }

    public boolean isSensitive(String name)
    {
        return m_sensitive.contains(name);
    }

    /** The encoded component, or null when there are no items. */
    public String getEncoded()
    {
        return build(false);
    }

    /** The encoded component with the values of sensitive names masked. */
    public String toLogString()
    {
        return build(true);
    }

    private String build(boolean mask)
    {
        if (m_items.isEmpty())
        {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<String>> item : m_items.entrySet())
        {
            String name = encode(resolve(item.getKey()));
            if (item.getValue().isEmpty())
            {
                out.append((out.length() > 0) ? "&" : "").append(name);
            }
            for (String value : item.getValue())
            {
                out.append((out.length() > 0) ? "&" : "").append(name).append('=');
                if (value != null)
                {
                    out.append((mask && isSensitive(item.getKey())) ? MASK : encode(resolve(value)));
                }
            }
        }
        return out.toString();
    }

    /** Hook for the values written; returns the value as it is. */
    protected String resolve(String value)
    {
        return value;
    }

    @Override
    public String toString()
    {
        String encoded = getEncoded();
        return (encoded != null) ? encoded : "";
    }
}
