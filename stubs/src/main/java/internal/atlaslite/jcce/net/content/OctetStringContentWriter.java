// Replaces outside code: the byte array body writer of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the data of a stream as a body of the given media type (and charset, for text). The
 * stream is read (and closed) when the content is written, so it is written once.
 */
public class OctetStringContentWriter implements ContentWriter
{
    private final InputStream m_data;
    private final MediaType   m_mediaType;
    private final Charset     m_encoding;

    public OctetStringContentWriter(InputStream data, MediaType mediaType, Charset encoding)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("No content data");
        }
        m_data = data;
        m_mediaType = (mediaType != null) ? mediaType : MediaType.APPLICATION_OCTET_STREAM;
        m_encoding = encoding;
    }

    @Override
    public MediaType getMediaType()
    {
        return m_mediaType;
    }

    @Override
    public Charset getEncoding()
    {
        return m_encoding;
    }

    @Override
    public void writeContent(OutputStream stream) throws IOException
    {
        try (InputStream in = m_data)
        {
            in.transferTo(stream);
        }
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        return ContentUtil.describe(builder, indent, this, "Media type", m_mediaType.toContentType());
    }
}
