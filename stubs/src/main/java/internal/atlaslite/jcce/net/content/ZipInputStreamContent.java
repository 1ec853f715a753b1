// Replaces outside code: the zip archive read from a stream of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip archive read from a stream (the stream is read to its end, not closed).
 */
public class ZipInputStreamContent extends ZipContent
{
    /** @throws UncheckedIOException When the stream is missing or cannot be read as a zip archive. */
    public ZipInputStreamContent(InputStream stream)
    {
        if (stream == null)
        {
            throw new UncheckedIOException(new IOException("No zip data"));
        }
        try
        {
            ZipInputStream zip = new ZipInputStream(stream);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            {
                addEntry(entry, ContentUtil.readAll(zip));
                zip.closeEntry();
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
