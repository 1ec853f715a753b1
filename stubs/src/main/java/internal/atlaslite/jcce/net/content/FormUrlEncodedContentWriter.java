// Replaces outside code: the application/x-www-form-urlencoded body writer of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.FormQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes name/value pairs as a UTF-8 form body; sensitive values are masked in the log.
 */
public class FormUrlEncodedContentWriter extends ContentFormatterBase implements ContentWriter
{
    private final FormQuery m_form = new FormQuery();

    /** Adds a value (a null value is skipped). */
    public FormUrlEncodedContentWriter addValue(String name, String value)
    {
        if (value != null)
        {
            m_form.addItem(name, value);
        }
        return this;
    }

    /** Adds a secret value (a null value is skipped); it is masked in the log. */
    public FormUrlEncodedContentWriter addValue(String name, char[] value)
    {
        m_form.addSensitiveName(name);
        return (value != null) ? addValue(name, new String(value)) : this;
    }

    /** Adds a value that is masked in the log. */
    public FormUrlEncodedContentWriter addSensitiveValue(String name, String value)
    {
        m_form.addSensitiveName(name);
        return addValue(name, value);
    }

    @Override
    public MediaType getMediaType()
    {
        return MediaType.APPLICATION_FORM_URLENCODED;
    }

    @Override
    public Charset getEncoding()
    {
        return StandardCharsets.UTF_8;
    }

    @Override
    public void writeContent(OutputStream stream) throws IOException
    {
        stream.write(m_form.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public String formatForLog(byte[] content, Charset charset)
    {
        return m_form.toString().isEmpty() ? "" : m_form.toLogString();
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        return ContentUtil.describe(builder, indent, this, "Form", m_form.toLogString());
    }
}
