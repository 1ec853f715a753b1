// Replaces outside code: the JSON object base of a JOSE/JWT library (headers, claims, keys), written from its callers.
package internal.atlaslite.jcce.jw;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON object held as plain Java values: String, Number, Boolean, List, Map and null.
 */
public abstract class JWObject implements HasToJson
{
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private final Map<String, Object> m_values = new LinkedHashMap<String, Object>();

    /** True if the member is present (a JSON null counts as present). */
    public boolean hasValue(String name)
    {
        return m_values.containsKey(name);
    }

    /** The raw value of a member, or null. */
    public Object getValue(String name)
    {
        return m_values.get(name);
    }

    /** Sets a member; a null value removes it. */
    protected void putValue(String name, Object value)
    {
        if (value == null)
        {
            m_values.remove(name);
        }
        else
        {
            m_values.put(name, value);
        }
    }

    public void removeValue(String name)
    {
        m_values.remove(name);
    }

    /** The names of the members present. */
    public Collection<? extends String> getValueNames()
    {
        return Collections.unmodifiableCollection(new ArrayList<String>(m_values.keySet()));
    }

    public boolean isEmpty()
    {
        return m_values.isEmpty();
    }

    /** All members (read-only view). */
    protected Map<String, Object> getValues()
    {
        return Collections.unmodifiableMap(m_values);
    }

    protected void clearValues()
    {
        m_values.clear();
    }

    /** Replaces the members with those of the JSON object text. */
    protected void parse(String json) throws JSONParseException
    {
        clearValues();
        m_values.putAll(parseObject(json));
    }

    /** Replaces the members with those of the JSON object read from the stream (UTF-8). */
    protected void parse(InputStream json) throws JSONParseException
    {
        try
        {
            parse(new String(json.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new JSONParseException("Error reading JSON", e);
        }
    }

    /** A string member, or null when absent or not a string. */
    public String getStringValue(String name)
    {
        Object value = getValue(name);
        return value instanceof String ? (String) value : null;
    }

    /** Any scalar member as text (arrays give their first element), or null. */
    public String getValueAsString(String name)
    {
        Object value = getValue(name);
        if (value instanceof List)
        {
            value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
        }
        if (value instanceof BigDecimal)
        {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null || value instanceof Map ? null : value.toString();
    }

    /** A number member as a long, or null. */
    public Long getLongValue(String name)
    {
        Object value = getValue(name);
        return value instanceof Number ? toLong(value) : null;
    }

    /** A boolean member, or null. */
    public Boolean getBooleanValue(String name)
    {
        Object value = getValue(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /** A string or array-of-strings member as strings (empty when absent). */
    public Collection<String> getArrayOfStringsValue(String name)
    {
        Object value = getValue(name);
        if (value instanceof String)
        {
            return Collections.singletonList((String) value);
        }
        List<String> strings = new ArrayList<String>();
        if (value instanceof Collection)
        {
            for (Object item : (Collection<?>) value)
            {
                if (item != null && !(item instanceof Map) && !(item instanceof Collection))
                {
                    strings.add(item.toString());
                }
            }
        }
        return strings;
    }

    /** An object member as a map, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getObjectValue(String name)
    {
        Object value = getValue(name);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public void setStringValue(String name, String value)
    {
        putValue(name, value);
    }

    public void setLongValue(String name, long value)
    {
        putValue(name, Long.valueOf(value));
    }

    public void setBooleanValue(String name, boolean value)
    {
        putValue(name, Boolean.valueOf(value));
    }

    /** Sets an array of strings; null or empty removes the member. */
    public void setArrayOfStringsValue(String name, Collection<? extends String> values)
    {
        putValue(name, values == null || values.isEmpty() ? null : new ArrayList<String>(values));
    }

    /** Compact JSON text of the object. */
    public String toJsonString()
    {
        return writeJson(m_values);
    }

    @Override
    public void toJson(JSONHandler handler) throws IOException
    {
        writeValue(handler, m_values);
    }

    @Override
    public String toString()
    {
        return toJsonString();
    }

    /*************************************************************************************************************/

    /** Parses JSON object text into an ordered map of plain values. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String json) throws JSONParseException
    {
        if (json == null)
        {
            throw new JSONParseException("No JSON text");
        }
        try
        {
            Object value = MAPPER.readValue(json, Object.class);
            if (!(value instanceof Map))
            {
                throw new JSONParseException("JSON text is not an object");
            }
            return (Map<String, Object>) value;
        }
        catch (JsonProcessingException e)
        {
            throw new JSONParseException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }

    /** Compact JSON text of a plain value (maps, lists, strings, numbers, booleans, HasToJson). */
    public static String writeJson(Object value)
    {
        try
        {
            return MAPPER.writeValueAsString(toPlain(value));
        }
        catch (JsonProcessingException e)
        {
            throw new IllegalStateException("Error writing JSON", e);
        }
    }

    /** The plain form of a value: HasToJson and JWObject values become maps, lists and scalars. */
    public static Object toPlainValue(Object value)
    {
        return toPlain(value);
    }

    /** Converts HasToJson members to plain values so Jackson can write them. */
    private static Object toPlain(Object value)
    {
        if (value instanceof JWObject)
        {
            return toPlain(((JWObject) value).m_values);
        }
        if (value instanceof Map)
        {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                map.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection)
        {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (Collection<?>) value)
            {
                list.add(toPlain(item));
            }
            return list;
        }
        if (value instanceof HasToJson)
        {
            try
            {
                return MAPPER.readValue(internal.atlaslite.jcce.json.JSONUtils.toString((HasToJson) value, false), Object.class);
            }
            catch (JsonProcessingException e)
            {
                throw new IllegalStateException("Error writing JSON", e);
            }
        }
        return value;
    }

    /** Writes a plain value as JSON events. */
    public static void writeValue(JSONHandler handler, Object value) throws IOException
    {
        if (value == null)
        {
            handler.nullValue();
        }
        else if (value instanceof JWObject)
        {
            writeValue(handler, ((JWObject) value).m_values);
        }
        else if (value instanceof HasToJson)
        {
            ((HasToJson) value).toJson(handler);
        }
        else if (value instanceof Map)
        {
            handler.startObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                handler.name(String.valueOf(entry.getKey()));
                writeValue(handler, entry.getValue());
            }
            handler.endObject();
        }
        else if (value instanceof Collection)
        {
            handler.startArray();
            for (Object item : (Collection<?>) value)
            {
                writeValue(handler, item);
            }
            handler.endArray();
        }
        else if (value instanceof Boolean)
        {
            handler.booleanValue(((Boolean) value).booleanValue());
        }
        else if (value instanceof BigDecimal)
        {
            handler.numberValue(((BigDecimal) value).toPlainString());
        }
        else if (value instanceof Number)
        {
            handler.numberValue(value.toString());
        }
        else
        {
            handler.stringValue(value.toString());
        }
    }

    /** A JSON number as a long, or null when the value is not a number. */
    public static Long toLong(Object value)
    {
        if (value instanceof BigInteger || value instanceof BigDecimal || value instanceof Number)
        {
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof String)
        {
            try
            {
                return Long.valueOf(new BigDecimal(((String) value).trim()).longValue());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        return null;
    }
}
