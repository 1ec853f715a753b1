// Replaces outside code: the JSON text writer of a JSON library (on Jackson), written from its callers.
package internal.atlaslite.jcce.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

/**
 * A handler that writes the events it receives as JSON text to a writer. Every event is flushed
 * to the writer at once, so the writer holds the text written so far.
 */
public class JSONSerializer implements JSONHandler
{
    private static final JsonFactory FACTORY = new JsonFactory();

    private final Writer        m_writer;
    private final JsonGenerator m_generator;
    private boolean             m_indent;
    private String              m_whitespace = "  ";

    public JSONSerializer(Writer writer)
    {
        m_writer = writer;
        try
        {
            m_generator = FACTORY.createGenerator(writer);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        m_generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    }

    public Writer getWriter()
    {
        return m_writer;
    }

    /** Writes each member and array element on its own, indented line when true. */
    public void setIndent(boolean indent)
    {
        m_indent = indent;
        updatePrettyPrinter();
    }

    /** The text used for one level of indentation. */
    public void setWhitespace(String whitespace)
    {
        m_whitespace = (whitespace != null) ? whitespace : "";
        updatePrettyPrinter();
    }

    private void updatePrettyPrinter()
    {
        if (m_indent)
        {
            DefaultIndenter indenter = new DefaultIndenter(m_whitespace, "\n");
            m_generator.setPrettyPrinter(new DefaultPrettyPrinter().withObjectIndenter(indenter)
                                                                   .withArrayIndenter(indenter));
        }
        else
        {
            m_generator.setPrettyPrinter(null);
        }
    }

    protected JsonGenerator getGenerator()
    {
        return m_generator;
    }

    private JSONHandler flushed() throws IOException
    {
        m_generator.flush();
        return this;
    }

    @Override
    public JSONHandler startObject() throws IOException
    {
        m_generator.writeStartObject();
        return flushed();
    }

    @Override
    public JSONHandler endObject() throws IOException
    {
        m_generator.writeEndObject();
        return flushed();
    }

    @Override
    public JSONHandler startArray() throws IOException
    {
        m_generator.writeStartArray();
        return flushed();
    }

    @Override
    public JSONHandler endArray() throws IOException
    {
        m_generator.writeEndArray();
        return flushed();
    }

    @Override
    public JSONHandler name(String name) throws IOException
    {
        m_generator.writeFieldName(name);
        return flushed();
    }

    @Override
    public JSONHandler stringValue(String value) throws IOException
    {
        m_generator.writeString(value);
        return flushed();
    }

    @Override
    public JSONHandler numberValue(String value) throws IOException
    {
        m_generator.writeNumber(value);
        return flushed();
    }

    @Override
    public JSONHandler booleanValue(boolean value) throws IOException
    {
        m_generator.writeBoolean(value);
        return flushed();
    }

    @Override
    public JSONHandler nullValue() throws IOException
    {
        m_generator.writeNull();
        return flushed();
    }

    @Override
    public String toString()
    {
        return m_writer.toString();
    }
}
