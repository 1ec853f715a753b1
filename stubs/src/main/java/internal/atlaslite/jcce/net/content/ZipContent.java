// Replaces outside code: the readable zip archive of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * The entries of a zip archive, read into memory when the content is made, so that entries can
 * be read in any order and more than once.
 */
public abstract class ZipContent
{
    private final Map<String, ZipEntry> m_entries = new LinkedHashMap<>();
    private final Map<String, byte[]>   m_data    = new LinkedHashMap<>();

    /** Keeps an entry and its data (a later entry with the same name replaces it). */
    protected void addEntry(ZipEntry entry, byte[] data)
    {
        m_entries.put(entry.getName(), entry);
        m_data.put(entry.getName(), data);
    }

    /** The entries in archive order. */
    public Collection<ZipEntry> getEntries()
    {
        return Collections.unmodifiableCollection(new ArrayList<>(m_entries.values()));
    }

    /**
     * The entry with the name, or null.
     *
     * @throws IOException When the name is not a relative path inside the archive (it is absolute
     *         or has a ".." segment).
     */
    public ZipEntry getEntry(String name) throws IOException
    {
        if (name != null && (name.startsWith("/") || ("/" + name.replace('\\', '/') + "/").contains("/../")))
        {
            throw new IOException("Zip entry name outside the archive: " + name);
        }
        return m_entries.get(name);
    }

    /**
     * The data of the entry (empty for directories).
     *
     * @throws IllegalArgumentException When the archive has no such entry.
     */
    public InputStream getInputStream(ZipEntry entry)
    {
        byte[] data = (entry != null) ? m_data.get(entry.getName()) : null;
        if (data == null)
        {
            throw new IllegalArgumentException("No zip entry " + ((entry != null) ? entry.getName() : null));
        }
        return new ByteArrayInputStream(data);
    }
}
