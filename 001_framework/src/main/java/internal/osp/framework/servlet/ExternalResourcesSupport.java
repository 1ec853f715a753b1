package internal.osp.framework.servlet;

import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Container-specific support: serving external resource directories,
 * container directories and interfaces, client certificates and reloading
 * the web application.
 */
public interface ExternalResourcesSupport {
    /**
     * Where an external configuration came from.
     */
    enum ExternalSource {
        /**
         * A jar or zip file.
         */
        FILE,
        /**
         * A directory.
         */
        DIRECTORY
    }

    /**
     * Timing of a web application reload, in seconds.
     */
    interface ContextReloadParameters {
        /**
         * Returns the delay before the reload starts.
         *
         * @return delay in seconds
         */
        long getDelay();

        /**
         * Returns how long to wait for the reload to complete.
         *
         * @return wait in seconds
         */
        long getCompletionWait();
    }

    /**
     * Directories served under one context path root.
     */
    class ResourceDescriptor {
        /**
         * Context path root; empty for the root.
         */
        private final String m_ContextPathRoot;
        /**
         * Directories served.
         */
        private final Collection<File> m_DirectoryRoots;

        /**
         * Constructor.
         *
         * @param contextPathRoot context path root; empty or <code>null</code>
         *                        for the root
         * @param directoryRoots  directories served
         */
        public ResourceDescriptor(String contextPathRoot, Collection<? extends File> directoryRoots) {
            // The root is stored as given. Null is not turned into an empty string, so
            // getContextPathRoot may return either; both mean the root.
            m_ContextPathRoot = contextPathRoot;
            // The collection is copied, so later changes to the caller's collection do not show
            // here. The copy keeps the caller's order. A null collection throws
            // NullPointerException from the ArrayList constructor.
            m_DirectoryRoots = Collections.unmodifiableCollection(new ArrayList<File>(directoryRoots));
        }

        /**
         * Returns the context path root.
         *
         * @return context path root
         */
        public String getContextPathRoot() {
            // Callers must treat both null and an empty string as the root.
            return m_ContextPathRoot;
        }

        /**
         * Returns the directories served.
         *
         * @return directories served
         */
        public Collection<? extends File> getDirectoryRoots() {
            // This is a read-only view; trying to change it throws UnsupportedOperationException.
            return m_DirectoryRoots;
        }

        @Override
        public String toString() {
            // For example "ResourceDescriptor[/ext -> [/a, /b]]"; a null root prints as "null".
            return "ResourceDescriptor[" + m_ContextPathRoot + " -> " + m_DirectoryRoots + "]";
        }
    }

    /**
     * Adjusts a servlet configuration so the servlet sees the resource
     * directories.
     *
     * @param config        servlet configuration
     * @param resourcePaths resource directories
     * @return adjusted configuration
     * @throws ServletException on failure
     */
    ServletConfig processServletConfig(ServletConfig config, Collection<? extends ResourceDescriptor> resourcePaths)
            throws ServletException;

    /**
     * Registers the container's default (static file) servlet.
     *
     * @param name           servlet name
     * @param servletContext servlet context
     * @param resourcePaths  resource directories to serve
     * @return registration
     * @throws IllegalStateException if the context is already initialized
     */
    ServletRegistration.Dynamic registerDefaultServlet(String name, ServletContext servletContext,
            Collection<? extends ResourceDescriptor> resourcePaths) throws IllegalStateException;

    /**
     * Registers the container's JSP servlet.
     *
     * @param name           servlet name
     * @param servletContext servlet context
     * @param resourcePaths  resource directories to serve
     * @return registration
     * @throws IllegalStateException if the context is already initialized
     */
    ServletRegistration.Dynamic registerJspServlet(String name, ServletContext servletContext,
            Collection<? extends ResourceDescriptor> resourcePaths) throws IllegalStateException;

    /**
     * Returns the class loader shared by the container's web applications.
     *
     * @return common class loader
     */
    ClassLoader getCommonClassLoader();

    /**
     * Returns the TLS client certificates of a request.
     *
     * @param request request
     * @return certificates, or <code>null</code> when there are none
     */
    X509Certificate[] getTLSClientCertificates(HttpServletRequest request);

    /**
     * Returns the container's configuration directory.
     *
     * @return directory, or <code>null</code> when unknown
     */
    File getConfDir();

    /**
     * Returns the container's log directory.
     *
     * @return directory, or <code>null</code> when unknown
     */
    File getLogDir();

    /**
     * Returns the HTTP interfaces the container listens on.
     *
     * @param servletContext servlet context
     * @return interfaces
     */
    Collection<? extends CFGOHTTPInterface> getContainerInterfaces(ServletContext servletContext);

    /**
     * Reloads the web application.
     *
     * @param params reload timing
     * @throws UnsupportedOperationException if the container cannot reload
     */
    void reloadWebappContext(ContextReloadParameters params) throws UnsupportedOperationException;
}
