package internal.osp.framework.resources;

import java.io.InputStream;

/**
 * A file provided by a plugin: its path (relative to the plugin's root)
 * and a stream of its content.
 */
public class FileInfo {
    /**
     * The content is held as a stream, not bytes: getInputStream returns the same stream each
     * time, so the content can be read once only.
     */
    private final String m_path;
    private final InputStream m_inputStream;

    /**
     * Constructor.
     *
     * @param path        relative path
     * @param inputStream content; the consumer closes it
     */
    public FileInfo(String path, InputStream inputStream) {
        m_path = path;
        m_inputStream = inputStream;
    }

    public String getPath() {
        return m_path;
    }

    public InputStream getInputStream() {
        return m_inputStream;
    }

    @Override
    public String toString() {
        return m_path;
    }
}
