// Replaces outside code: the zip archive body writer of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the entries added to it as a zip archive body (application/zip unless another zip type,
 * such as a jar, is given).
 */
public class ZipContentWriter implements ContentWriter
{
    private final MediaType    m_mediaType;
    private final List<String> m_names = new ArrayList<>();
    private final List<byte[]> m_data  = new ArrayList<>();

    public ZipContentWriter()
    {
        this(MediaType.APPLICATION_ZIP);
    }

    public ZipContentWriter(MediaType mediaType)
    {
        m_mediaType = (mediaType != null) ? mediaType : MediaType.APPLICATION_ZIP;
    }

    /** Adds an entry with the data of the stream (read now, not closed). */
    public void addEntry(ZipEntry entry, InputStream data) throws IOException
    {
        addEntry(entry.getName(), (data != null) ? ContentUtil.readAll(data) : new byte[0]);
    }

    /** Adds an entry with the data. */
    public void addEntry(String name, byte[] data)
    {
        m_names.add(name);
        m_data.add((data != null) ? data : new byte[0]);
    }

    @Override
    public MediaType getMediaType()
    {
        return m_mediaType;
    }

    @Override
    public Charset getEncoding()
    {
        return null;
    }

    @Override
    public void writeContent(OutputStream stream) throws IOException
    {
        ZipOutputStream zip = new ZipOutputStream(stream);
        for (int i = 0; i < m_names.size(); i++)
        {
            zip.putNextEntry(new ZipEntry(m_names.get(i)));
            zip.write(m_data.get(i));
            zip.closeEntry();
        }
        zip.finish();
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        return ContentUtil.describe(builder, indent, this, "Entries", m_names);
    }
}
