package internal.osp.framework.resources;

import java.util.Collection;

/**
 * Provides the resource files (pages, images, ...) of a plugin; found at
 * run time through {@link java.util.ServiceLoader}.
 */
public interface PluginResourceFactory {
    /**
     * Returns the plugin's resource files.
     *
     * @return files
     */
    Collection<? extends FileInfo> getFiles();
}
