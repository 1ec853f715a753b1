package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The framework context of a web application running in a servlet
 * container; creating it starts the framework.
 */
public class OSPServletContext extends OSPContext {
    /**
     * Key of the logs directory in {@link #getPaths(ServletContext)}.
     */
    public static final String LOGS_PATH = "LogsPath";
    /**
     * Key of the WEB-INF directory in {@link #getPaths(ServletContext)}.
     */
    public static final String WEB_INF_PATH = "WebInfPath";
    /**
     * Key of the plugin library directory in {@link #getPaths(ServletContext)}.
     */
    public static final String LIB_PATH = "LibPath";

    /**
     * Name of the file holding the device identifier when the configuration
     * names none.
     */
    private static final String DEFAULT_DEVICE_FILE = "device.id";

    private final ServletContext m_servletContext;
    private final File m_libPath;
    private final File m_webInfDirectory;
    private final Collection<String> m_contextPath;
    private String m_deviceId;

    /**
     * Constructor; starts the framework with the web application's current
     * configuration.
     *
     * @param servletContext servlet context of the web application
     * @param libPath        directory of plugin libraries; may be
     *                       <code>null</code>
     * @throws CoreException if the web application has no WEB-INF directory
     */
    public OSPServletContext(ServletContext servletContext, File libPath) throws CoreException {
        // start() is called last, so anything it reaches through the getters already sees every
        // field set.
        m_servletContext = servletContext;
        m_libPath = libPath;
        // getPaths gives a null WEB-INF entry when the container returns no real path for it, and
        // this context refuses to start without one.
        m_webInfDirectory = (File) getPaths(servletContext).get(WEB_INF_PATH);
        if (m_webInfDirectory == null) {
            throw new CoreInitializationException("The web application has no WEB-INF directory on disk.");
        }
        // Splitting skips empty segments, so "/shop/app" gives [shop, app], and a root context (""
        // or "/") gives an empty collection.
        Collection<String> contextPath = new ArrayList<>();
        String path = servletContext.getContextPath();
        if (path != null) {
            for (String element : path.split("/")) {
                if (!element.isEmpty()) {
                    contextPath.add(element);
                }
            }
        }
        m_contextPath = Collections.unmodifiableCollection(contextPath);
        start();
    }

    /**
     * Returns the directories a web application uses: {@link #LOGS_PATH},
     * {@link #WEB_INF_PATH} and {@link #LIB_PATH} (each a {@link File}).
     *
     * @param servletContext servlet context
     * @return directories by key
     */
    public static Map<String, Object> getPaths(ServletContext servletContext) {
        Map<String, Object> paths = new LinkedHashMap<>();
        // Null here makes the WEB-INF and LIB_PATH entries null as well.
        String webInf = servletContext.getRealPath("/WEB-INF");
        File webInfDir = webInf == null ? null : new File(webInf);
        paths.put(WEB_INF_PATH, webInfDir);
        File logs = null;
        // Without container support the factory throws IllegalStateException. That case takes the
        // same temp-directory fallback as a null log directory.
        try {
            logs = ExternalResourcesSupportFactory.getInstance(servletContext).getLogDir();
        } catch (IllegalStateException e) {
            // no container support: the logs go to the temporary directory
        }
        if (logs == null) {
            logs = new File(ExternalResourcesSupportFactory.getTempDir(servletContext), "logs");
            // The result of mkdirs is ignored, so the directory may still be missing if creation
            // failed.
            logs.mkdirs();
        }
        paths.put(LOGS_PATH, logs);
        paths.put(LIB_PATH, webInfDir == null ? null : new File(webInfDir, "lib"));
        return paths;
    }

    /**
     * Returns the servlet context of the web application.
     *
     * @return servlet context
     */
    public ServletContext getServletContext() {
        return m_servletContext;
    }

    /**
     * Returns the directory of plugin libraries.
     *
     * @return directory, or <code>null</code>
     */
    public File getLibPath() {
        return m_libPath;
    }

    @Override
    public File getWebInfDirectory() {
        return m_webInfDirectory;
    }

    @Override
    public Collection<String> getWebAppContextPath() {
        return m_contextPath;
    }

    /**
     * Returns the device identifier, read from the device file (named by
     * the system configuration, relative to WEB-INF) and created there with
     * a random identifier on first use.
     */
    @Override
    public synchronized String getDeviceId() {
        // Synchronized, so concurrent first calls create and write at most one identifier per
        // instance.
        if (m_deviceId == null) {
            CFGOOSP config = getConfig();
            String name = config == null ? null : config.getDeviceFile();
            // A relative device file name is resolved against WEB-INF. An absolute one is used as
            // it is.
            File file = new File(StringUtil.isDefined(name) ? name : DEFAULT_DEVICE_FILE);
            if (!file.isAbsolute()) {
                file = new File(m_webInfDirectory, file.getPath());
            }
            try {
                if (file.isFile()) {
                    m_deviceId = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                }
                // A missing, empty or blank file gets a new random identifier, which is written
                // back so later starts reuse it.
                if (!StringUtil.isDefined(m_deviceId)) {
                    m_deviceId = UUID.randomUUID().toString();
                    Files.write(file.toPath(), m_deviceId.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // If reading or writing fails, a value already read or generated is kept.
                // Otherwise the random identifier lives only in memory and is not persisted.
                if (m_deviceId == null) {
                    m_deviceId = UUID.randomUUID().toString();
                }
            }
        }
        return m_deviceId;
    }
}
