// Replaces outside code: the JSON helper functions of a JSON library, written from its callers.
package internal.atlaslite.jcce.json;

import internal.atlaslite.jcce.json.tree.DOMProducer;
import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.atlaslite.jcce.xml.XMLEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Objects;

/**
 * Helpers for writing named members and for parsing JSON text.
 */
public final class JSONUtils
{
    private JSONUtils()
    {
    }

    /** Writes the member {@code name: value} unless the value is null. */
    public static void value(JSONHandler handler, String name, String value) throws IOException
    {
        if (value != null)
        {
            handler.name(name).stringValue(value);
        }
    }

    /** Writes the member {@code name: value} as a JSON number unless the value is null. */
    public static void value(JSONHandler handler, String name, Number value) throws IOException
    {
        if (value != null)
        {
            handler.name(name).numberValue(value.toString());
        }
    }

    /** Writes the member {@code name: value} as a JSON boolean. */
    public static void value(JSONHandler handler, String name, boolean value) throws IOException
    {
        handler.name(name).booleanValue(value);
    }

    /** Writes the member {@code name: value} as the XML spelling of the constant, unless it is null. */
    public static void value(JSONHandler handler, String name, XMLEnum<?> value) throws IOException
    {
        if (value != null)
        {
            handler.name(name).stringValue(value.toXml());
        }
    }

    /** Writes the member {@code name: value} unless the value is null. */
    public static void value(JSONHandler handler, String name, HasToJson value) throws IOException
    {
        if (value != null)
        {
            handler.name(name);
            value.toJson(handler);
        }
    }

    /**
     * Writes the member {@code name: value} unless the value is null or equals the default.
     * Numbers and booleans are written as such, XML enumerations as their XML spelling, other
     * values as their string form.
     */
    public static <T> void value(JSONHandler handler, String name, T value, T defaultValue) throws IOException
    {
        if ((value == null) || Objects.equals(value, defaultValue))
        {
            return;
        }
        if (value instanceof Number)
        {
            value(handler, name, (Number) value);
        }
        else if (value instanceof Boolean)
        {
            value(handler, name, ((Boolean) value).booleanValue());
        }
        else if (value instanceof HasToJson)
        {
            value(handler, name, (HasToJson) value);
        }
        else if (value instanceof XMLEnum)
        {
            value(handler, name, (XMLEnum<?>) value);
        }
        else
        {
            value(handler, name, value.toString());
        }
    }

    /** Writes the member {@code name: [values]} as an array of strings unless there are none. */
    public static void stringValues(JSONHandler handler, String name, Collection<? extends String> values)
        throws IOException
    {
        if ((values == null) || values.isEmpty())
        {
            return;
        }
        handler.name(name).startArray();
        for (String value : values)
        {
            if (value == null)
            {
                handler.nullValue();
            }
            else
            {
                handler.stringValue(value);
            }
        }
        handler.endArray();
    }

    /** Writes the member {@code name: [values]} with each value writing itself, unless there are none. */
    public static void jsonValues(JSONHandler handler, String name, Collection<? extends HasToJson> values)
        throws IOException
    {
        if ((values == null) || values.isEmpty())
        {
            return;
        }
        handler.name(name).startArray();
        for (HasToJson value : values)
        {
            if (value == null)
            {
                handler.nullValue();
            }
            else
            {
                value.toJson(handler);
            }
        }
        handler.endArray();
    }

    /** The JSON text of the object (null for null), indented with two spaces when asked. */
    public static String toString(HasToJson object, boolean indent)
    {
        if (object == null)
        {
            return null;
        }
        StringWriter writer = new StringWriter();
        JSONSerializer serializer = new JSONSerializer(writer);
        serializer.setIndent(indent);
        try
        {
            object.toJson(serializer);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Error writing JSON", e);
        }
        return writer.toString();
    }

    /** Parses the stream (in the given character set, UTF-8 when null) into the handler. */
    public static void parseJSON(JSONHandler handler, InputStream stream, Charset charset) throws JSONParseException
    {
        JSONParser parser = JSONParserFactory.newInstance().newParser(stream, charset);
        parser.setHandler(handler);
        parser.parse();
    }

    /** Parses the text into the handler. */
    public static void parseJSON(JSONHandler handler, String json) throws JSONParseException
    {
        JSONParser parser = JSONParserFactory.newInstance().newParser(new StringReader(json));
        parser.setHandler(handler);
        parser.parse();
    }

    /** Parses the text into a tree and returns its root. */
    public static JSONNode parseToNode(String json) throws JSONParseException
    {
        if (json == null)
        {
            throw new JSONParseException("No JSON text");
        }
        DOMProducer producer = DOMProducer.newInstance();
        parseJSON(producer, json);
        return producer.getJSONResult();
    }

    /** True when the text, trimmed, looks like a JSON object or array (without parsing it). */
    public static boolean isLikelyJSON(String text)
    {
        if (text == null)
        {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.length() < 2)
        {
            return false;
        }
        char first = trimmed.charAt(0);
        char last = trimmed.charAt(trimmed.length() - 1);
        return ((first == '{') && (last == '}')) || ((first == '[') && (last == ']'));
    }
}
