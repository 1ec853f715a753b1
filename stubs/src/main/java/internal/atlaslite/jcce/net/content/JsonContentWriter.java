// Replaces outside code: the JSON request body writer of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.MediaType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes an object that writes itself as JSON, as a UTF-8 application/json body.
 */
public class JsonContentWriter extends ContentFormatterBase implements ContentWriter
{
    private final HasToJson m_content;

    public JsonContentWriter(HasToJson content)
    {
        m_content = content;
    }

    @Override
    public MediaType getMediaType()
    {
        return MediaType.APPLICATION_JSON;
    }

    @Override
    public Charset getEncoding()
    {
        return StandardCharsets.UTF_8;
    }

    @Override
    public void writeContent(OutputStream stream) throws IOException
    {
        Writer writer = new OutputStreamWriter(stream, getEncoding());
        m_content.toJson(new JSONSerializer(writer));
        writer.flush();
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        return ContentUtil.describe(builder, indent, this, "Content", m_content);
    }
}
