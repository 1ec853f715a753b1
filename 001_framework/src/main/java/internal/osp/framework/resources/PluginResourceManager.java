package internal.osp.framework.resources;

import internal.osp.framework.logging.OSPLogging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

/**
 * Copies the resource files of the plugins (every
 * {@link PluginResourceFactory} registered with
 * {@link java.util.ServiceLoader}) into a directory served by the web
 * application.
 */
public class PluginResourceManager {
    private final File m_targetDir;
    private final ClassLoader m_classLoader;

    private PluginResourceManager(File targetDir, ClassLoader classLoader) {
        m_targetDir = targetDir;
        m_classLoader = classLoader;
    }

    /**
     * Returns a manager copying into a context directory of a base
     * directory.
     *
     * @param baseDir     base directory
     * @param contextDir  name of the context directory in the base directory
     * @param classLoader class loader finding the plugins
     * @return manager
     */
    public static PluginResourceManager getInstance(File baseDir, String contextDir, ClassLoader classLoader) {
        return new PluginResourceManager(new File(baseDir, contextDir), classLoader);
    }

    /**
     * Copies the files of all plugins.
     *
     * @return files written
     * @throws IOException if a file cannot be written
     */
    public Collection<File> loadFiles() throws IOException {
        // An IOException stops the whole copy. Files written before it stay on disk.
        Collection<File> written = new ArrayList<>();
        // The trailing separator keeps a sibling such as "resources2" from passing as inside
        // "resources". Canonical paths resolve ".." and symbolic links.
        String base = m_targetDir.getCanonicalPath() + File.separator;
        for (PluginResourceFactory factory : ServiceLoader.load(PluginResourceFactory.class, m_classLoader)) {
            for (FileInfo info : factory.getFiles()) {
                File target = new File(m_targetDir, info.getPath());
                // The stream is opened in try-with-resources before the check, so a skipped file's
                // stream is closed too.
                try (InputStream in = info.getInputStream()) {
                    // A path resolving outside the target directory, such as "../x", is logged and
                    // skipped; the plugin's other files are still copied.
                    if (!target.getCanonicalPath().startsWith(base)) {
                        OSPLogging.logWarning("Plugin file outside the resource directory ignored: " + info.getPath());
                        continue;
                    }
                    Files.createDirectories(target.getParentFile().toPath());
                    // Existing files are overwritten, so when two plugins give the same path, the
                    // later one wins.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    written.add(target);
                }
            }
        }
        return written;
    }
}
