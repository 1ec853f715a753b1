package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.FileBackup;
import internal.osp.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ServiceLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds the container support of the running servlet container (through
 * the {@link ContainerPlugin}s registered with {@link ServiceLoader}) and
 * manages the directories of the external configuration context: the
 * configuration root outside the web application (a jar file or a
 * directory), expanded into the web application's temporary directory.
 */
public final class ExternalResourcesSupportFactory {
    /**
     * System property naming the external configuration root; it overrides
     * the recorded location.
     */
    public static final String EXT_CONTEXT_PROPERTY = "internal.osp.framework.ext-context-dir";
    /**
     * File under WEB-INF recording the external configuration root.
     */
    private static final String ROOT_LOCATION_FILE = "conf/rootcfg.location";
    /**
     * These are subdirectory names inside the web application's temporary directory.
     */
    private static final String EXTERNAL_CONTEXT_DIR = "external-context";
    private static final String RESOURCES_DIR = "resources";

    /**
     * The last servlet context given to any method is kept; each call replaces it. The methods
     * without a context argument use it.
     */
    private static volatile ServletContext s_servletContext;
    /**
     * Volatile, for the double-checked locking in getInstance. It is set only after a plugin has
     * been found.
     */
    private static volatile ExternalResourcesSupport s_support;

    private ExternalResourcesSupportFactory() {
    }

    /**
     * Returns the container support for a servlet context, asking every
     * registered container plugin in turn on first use.
     *
     * @param servletContext servlet context
     * @return container support
     * @throws IllegalStateException if no plugin recognizes the container
     */
    public static ExternalResourcesSupport getInstance(ServletContext servletContext) {
        // The context is recorded even when the support is already cached, so the methods without
        // arguments use the latest one.
        s_servletContext = servletContext;
        ExternalResourcesSupport support = s_support;
        // The fast path runs without the lock. The second check under the lock makes only one
        // thread search the plugins.
        if (support == null) {
            synchronized (ExternalResourcesSupportFactory.class) {
                support = s_support;
                if (support == null) {
                    // Plugins are found with the calling thread's context class loader.
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    // The first plugin that recognizes the container wins, in ServiceLoader order.
                    for (ContainerPlugin plugin : ServiceLoader.load(ContainerPlugin.class, loader)) {
                        support = plugin.getPlugin(servletContext);
                        if (support != null) {
                            break;
                        }
                    }
                    if (support == null) {
                        // Nothing is cached on failure, so the next call searches again.
                        throw new IllegalStateException("No container plugin supports the servlet container.");
                    }
                    s_support = support;
                }
            }
        }
        return support;
    }

    /**
     * Returns the container support found earlier.
     *
     * @return container support
     * @throws IllegalStateException if none has been found yet
     */
    public static ExternalResourcesSupport getInstance() {
        ExternalResourcesSupport support = s_support;
        if (support == null) {
            // The support cannot be looked up before a servlet context has been recorded.
            if (s_servletContext == null) {
                throw new IllegalStateException("No servlet context known yet.");
            }
            support = getInstance(s_servletContext);
        }
        return support;
    }

    /**
     * Returns the temporary directory of a web application.
     *
     * @param servletContext servlet context
     * @return directory
     */
    public static File getTempDir(ServletContext servletContext) {
        // The Jakarta attribute is tried first, then the javax one, so containers of either
        // servlet API generation are covered. The fallback "osp" under java.io.tmpdir is shared by
        // every web application in the JVM.
        Object dir = servletContext.getAttribute("jakarta.servlet.context.tempdir");
        if (!(dir instanceof File)) {
            dir = servletContext.getAttribute("javax.servlet.context.tempdir");
        }
        File tempDir = dir instanceof File ? (File) dir : new File(System.getProperty("java.io.tmpdir"), "osp");
        tempDir.mkdirs();
        return tempDir;
    }

    /**
     * Returns the temporary directory of the web application.
     *
     * @return directory
     */
    public static File getTempDir() {
        // Precondition: a servlet context has been recorded by an earlier call.
        return getTempDir(s_servletContext);
    }

    /**
     * Returns the temporary directory for resources generated at run time.
     *
     * @return directory
     */
    public static File getTempResourcesDir() {
        File dir = new File(getTempDir(), RESOURCES_DIR);
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns the directory holding the external configuration context: the
     * external root itself when it is a directory, otherwise a directory in
     * the temporary directory (into which an external jar is expanded).
     *
     * @param servletContext servlet context
     * @return directory
     */
    public static File getExternalContextDir(ServletContext servletContext) {
        s_servletContext = servletContext;
        File root = getExternalContextFile();
        // A directory root is used in place and is never copied.
        if (root != null && root.isDirectory()) {
            return root;
        }
        File dir = new File(getTempDir(servletContext), EXTERNAL_CONTEXT_DIR);
        // A jar is expanded only when the directory does not exist yet. An existing directory is
        // reused as it is until cleanupExternalContextDir purges it.
        if (!dir.isDirectory()) {
            dir.mkdirs();
            if (root != null && root.isFile()) {
                try {
                    unzip(root, dir);
                } catch (IOException e) {
                    throw new IllegalStateException("Error expanding " + root, e);
                }
            }
        }
        return dir;
    }

    /**
     * Returns the directory holding the external configuration context.
     *
     * @return directory
     */
    public static File getExternalContextDir() {
        return getExternalContextDir(s_servletContext);
    }

    /**
     * Removes what an earlier run left in the temporary external context
     * directory.
     *
     * @param servletContext servlet context
     */
    public static void cleanupExternalContextDir(ServletContext servletContext) {
        s_servletContext = servletContext;
        // This purges the expansion left by an earlier run, so the next getExternalContextDir
        // expands the jar again.
        FileUtil.purgeDirectory(new File(getTempDir(servletContext), EXTERNAL_CONTEXT_DIR));
    }

    private static File getRootLocationFile() {
        // getRealPath returns null when the web application is not expanded on disk. Then there is
        // no location file.
        String webInf = s_servletContext == null ? null : s_servletContext.getRealPath("/WEB-INF");
        return webInf == null ? null : new File(webInf, ROOT_LOCATION_FILE);
    }

    /**
     * Returns the external configuration root: the one named by the system
     * property {@link #EXT_CONTEXT_PROPERTY}, or else the recorded one.
     *
     * @return jar file or directory, or <code>null</code> when the
     * configuration is inside the web application
     */
    public static File getExternalContextFile() {
        // The system property takes precedence over the recorded location.
        String location = System.getProperty(EXT_CONTEXT_PROPERTY);
        if (!StringUtil.isDefined(location)) {
            File locationFile = getRootLocationFile();
            if (locationFile != null && locationFile.isFile()) {
                try {
                    // Surrounding whitespace, such as a trailing newline, is trimmed so it does
                    // not become part of the path. An unreadable file counts as no location.
                    location = new String(Files.readAllBytes(locationFile.toPath()), StandardCharsets.UTF_8).trim();
                } catch (IOException e) {
                    location = null;
                }
            }
        }
        if (!StringUtil.isDefined(location)) {
            return null;
        }
        File root = new File(location);
        // A location that no longer exists counts as none, which means the configuration inside
        // the web application is used.
        return root.exists() ? root : null;
    }

    /**
     * Records the external configuration root.
     *
     * @param root jar file or directory
     * @throws CoreRequestException if the location cannot be written
     */
    public static void writeRootConfigLocation(File root) throws CoreRequestException {
        File locationFile = getRootLocationFile();
        if (locationFile == null) {
            throw new CoreRequestException("The web application has no WEB-INF directory on disk.",
                    XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
        }
        try {
            locationFile.getParentFile().mkdirs();
            // The absolute path is recorded, so reading it back does not depend on the working
            // directory. An earlier record is overwritten.
            Files.write(locationFile.toPath(), root.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CoreRequestException("Error recording configuration location " + root,
                    XdasOutcome.XDAS_OUT_SERVICE_FAILURE, e);
        }
    }

    /**
     * Expands a jar into a new directory of the temporary directory.
     *
     * @param jar  jar file
     * @param name name of the directory
     * @return directory holding the expanded jar
     * @throws CoreRequestException if expanding fails
     */
    public static File expandJar(File jar, String name) throws CoreRequestException {
        File dir = new File(getTempDir(), name);
        // The old content is purged first, so no files from an earlier expansion remain beside the
        // new ones.
        FileUtil.purgeDirectory(dir);
        try {
            unzip(jar, dir);
        } catch (IOException e) {
            throw new CoreRequestException("Error expanding " + jar, XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
        }
        return dir;
    }

    /**
     * Expands a (tenant) jar into its directory of the external context,
     * backing up the directory's current content first.
     *
     * @param jar    jar file
     * @param name   name of the directory in the external context
     * @param backup backup to register the current content with
     * @return directory holding the expanded jar
     * @throws CoreRequestException if backing up or expanding fails
     */
    public static File expandJar(File jar, String name, FileBackup backup) throws CoreRequestException {
        // The external context directory may be the external root itself, when that root is a
        // directory.
        File dir = new File(getExternalContextDir(), name);
        try {
            if (dir.exists()) {
                // The backup runs before the purge, while the current content still exists.
                backup.backup(dir);
            }
            FileUtil.purgeDirectory(dir);
            unzip(jar, dir);
        } catch (IOException e) {
            throw new CoreRequestException("Error expanding " + jar, XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
        }
        return dir;
    }

    private static void unzip(File jar, File dir) throws IOException {
        dir.mkdirs();
        // The trailing separator keeps a sibling directory from passing the prefix test. An entry
        // such as "../x" or an absolute path aborts the expansion with an IOException; entries
        // already written stay.
        String base = dir.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(jar)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Archives may leave out directory entries, so parents are created for each
                    // file.
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
