// Replaces outside code: the zip archive read from a file of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A zip archive read from a file.
 */
public class ZipFileContent extends ZipContent
{
    public ZipFileContent(File file) throws IOException
    {
        try (ZipFile zip = new ZipFile(file))
        {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
            {
                ZipEntry entry = entries.nextElement();
                try (InputStream in = zip.getInputStream(entry))
                {
                    addEntry(entry, ContentUtil.readAll(in));
                }
            }
        }
    }
}
