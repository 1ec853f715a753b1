/*
 * Holds string and byte-array values under string keys and converts them to and from a binary
 * form. The stream constructor reads exactly the layout that serialize writes: an encoded entry
 * count, then for each entry the key string, one flag byte whose FLAG_OCTETS bit marks a
 * byte-array value, and then the value itself. Each key holds one value of either kind, so each
 * typed getter returns null when the stored kind is the other one.
 */
package internal.osp.framework.util;

import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NamedValues
{

    public NamedValues()
    {
        m_values = new HashMap<>();
    }

    /**
     * Rebuilds the map from the layout written by serialize; if a key repeats in the stream, the
     * later value replaces the earlier one.
     */
    public NamedValues(BinaryInputStream in) throws IOException
    {
        m_values = new HashMap<>();
        int keyCount = in.readEncodedLength();
        for (int i=0; i< keyCount; i++)
        {
            String key = in.readString();
            Value value;
            // Only bit 0 of the flag byte is tested, so other bits are ignored; a clear bit means
            // the value is read as a string.
            if ((in.read() & FLAG_OCTETS) == 0)
            {
                value = new StringValue(in.readString());
            }
            else
            {
                value = new OctetsValue(in.readOctetString());
            }
            m_values.put(key, value);
        }
    }

    public String getStringValue(String key)
    {
        Value value = m_values.get(key);
        // Null results cover both an absent key and a key that currently holds bytes.
        return (value instanceof StringValue) ? ((StringValue)value).getValue() : null;
    }

    public void addValue(String key, String value)
    {
        // Null or undefined keys and values are dropped without error, while a defined value
        // replaces whatever was stored under the key, even a byte-array value.
        if (StringUtil.isDefined(key) && StringUtil.isDefined(value))
        {
            m_values.put(key, new StringValue(value));
        }
    }

    public byte[] getOctetValue(String key)
    {
        Value value = m_values.get(key);
        return (value instanceof OctetsValue) ? ((OctetsValue)value).getValue() : null;
    }

    public void addValue(String key, byte[] value)
    {
        // Null or empty arrays are dropped; a kept array is stored by reference, so later changes
        // by the caller show up in the stored value.
        if (StringUtil.isDefined(key) && !ArrayUtil.isEmpty(value))
        {
            m_values.put(key, new OctetsValue(value));
        }
    }

    public void serialize(BinaryOutputStream out) throws IOException
    {
        out.writeEncodedLength(m_values.size());
        // Entries are written in HashMap iteration order, which need not match insertion order;
        // the stream constructor rebuilds a map, so it does not depend on that order.
        for (Map.Entry<String, Value<?>> entry : m_values.entrySet())
        {
            out.writeString(entry.getKey());
            int flags = 0;
            if (entry.getValue() instanceof OctetsValue)
            {
                flags |= FLAG_OCTETS;
            }
            out.write(flags);
            entry.getValue().serialize(out);
        }
    }


    private final Map<String, Value<?>> m_values;

    private static final int FLAG_OCTETS = 1;

    private static abstract class Value<T>
    {

        protected Value(T value)
        {
            m_value = value;
        }

        public T getValue()
        {
            return m_value;
        }

        public abstract void serialize(BinaryOutputStream out) throws IOException;

        private final T m_value;
    }

    private static class StringValue extends Value<String>
    {

        public StringValue(String value)
        {
            super(value);
        }

        @Override
        public void serialize(BinaryOutputStream out) throws IOException
        {
            out.writeString(getValue());
        }
    }

    private static class OctetsValue extends Value<byte[]>
    {

        public OctetsValue(byte[] value)
        {
            super(value);
        }

        @Override
        public void serialize(BinaryOutputStream out) throws IOException
        {
            out.writeOctetString(getValue());
        }
    }
}
