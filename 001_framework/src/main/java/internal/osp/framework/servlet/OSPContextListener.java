/*
 * Bootstraps the web application when the container starts the servlet context. It registers the
 * five entry-point servlets and a filter that rejects requests under /jsp/, then resets the
 * external context directory, starts logging, and loads plugin resources into a temp folder. A
 * default servlet and a JSP servlet are then registered over those resources, and the resulting
 * OSPContext is published as a context attribute. Any failure during startup is logged rather than
 * rethrown, so the container keeps running without an "OSPContext" attribute. On shutdown the
 * listener hands off to OSPContext.shutdownContext.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.OSPContext;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.resources.PluginResourceManager;
import internal.osp.framework.servlet.filter.NIDPJspFilter;
import internal.osp.servlet.FilterRegistration;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletContextEvent;
import internal.osp.servlet.ServletContextListener;
import internal.osp.servlet.ServletRegistration;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.logging.Level;

public class OSPContextListener implements ServletContextListener {

    /**
     * Set only after every registration below succeeds, so it stays null if startup throws.
     */
    private OSPContext m_Context;

    /**
     * Factory hook that subclasses can override to supply a different OSPContext; libPath is null
     * when no plugin files were loaded.
     */
    protected OSPContext getContext(ServletContext servletContext, File libPath) throws CoreException {
        return new OSPServletContext(servletContext, libPath);
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        final ServletContext servletContext = sce.getServletContext();
        try {
            // Each servlet supplies its own default name and URL mapping; the two local variables
            // are reused for all five registrations.
            OSPServlet servlet = new OSPMainServlet();
            ServletRegistration registration = servletContext.addServlet(servlet.getDefaultServletName(), servlet);
            registration.addMapping(servlet.getServletMapping());

            servlet = new OSPSystemServlet();
            registration = servletContext.addServlet(servlet.getDefaultServletName(), servlet);
            registration.addMapping(servlet.getServletMapping());

            servlet = new OSPHeartbeatServlet();
            registration = servletContext.addServlet(servlet.getDefaultServletName(), servlet);
            registration.addMapping(servlet.getServletMapping());

            servlet = new OSPMonitorServlet();
            registration = servletContext.addServlet(servlet.getDefaultServletName(), servlet);
            registration.addMapping(servlet.getServletMapping());

            servlet = new OSPTestServlet();
            registration = servletContext.addServlet(servlet.getDefaultServletName(), servlet);
            registration.addMapping(servlet.getServletMapping());

            FilterRegistration.Dynamic frd = servletContext.addFilter("oidpJspFilter", new NIDPJspFilter());
            frd.addMappingForUrlPatterns(null, false, new String[]{"/jsp/*"});

            XMLBase.addSuppressedNamespace(CFGOConstants.CFGO_NS);

            // Cleanup runs before the lookup so the directory is cleared before anything below
            // uses it.
            ExternalResourcesSupportFactory.cleanupExternalContextDir(servletContext);
            ExternalResourcesSupportFactory.getExternalContextDir(servletContext);

            // Logging starts before plugin and servlet setup, so later failures can reach the
            // logging drivers; the log directory comes from the "LogsPath" entry of the context's
            // path map.
            OSPLogging.initialize((File) (OSPServletContext.getPaths(servletContext).get("LogsPath")));

            final ExternalResourcesSupport externalResourceSupport = ExternalResourcesSupportFactory.getInstance(servletContext);

            final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourceLocations =
                   getPluginResources(servletContext);

            ServletRegistration.Dynamic defaultT = externalResourceSupport.registerDefaultServlet("OSPDefault",
                    servletContext, resourceLocations);
            defaultT.setLoadOnStartup(1);
            defaultT.addMapping("/");

            ServletRegistration.Dynamic jsps = externalResourceSupport.registerJspServlet("osp-jsp", servletContext,
                    resourceLocations);
            jsps.setLoadOnStartup(3);
            jsps.addMapping("*.jsp", "*.jspx");

            // Stays null when getPluginResources returned an empty list; otherwise it is the first
            // directory root of the first descriptor, which is the "system" folder under the temp
            // directory.
            File libLocation = null;
            if (!CollectionUtil.isEmpty(resourceLocations)) {
                ExternalResourcesSupport.ResourceDescriptor resourceDescriptor =
                       CollectionUtil.getFirst(resourceLocations);
                libLocation = CollectionUtil.getFirst(resourceDescriptor.getDirectoryRoots());
            }

            m_Context = getContext(servletContext, libLocation);
            servletContext.setAttribute("OSPContext", m_Context);
        }
        catch (Throwable t) {
            // CoreExceptions use the configuration log format; any other throwable is described by
            // its class name, its messages and a stack trace rendered by StackUtil.
            LogEntry logEntry = null;
            if (t instanceof CoreException) {
                logEntry = OSPLogging.buildConfigurationLog((CoreException) t, Locale.getDefault(), "\n",
                       Level.SEVERE);
            }
            else {
                StringBuilder msg = new StringBuilder();
                msg.append("Exception Class: ").append(t.getClass().getName()).append("\n");
                msg.append("Message(s):\n");
                msg.append(StackUtil.extractMessages(t, "\n"));
                msg.append("\nStack Trace:\n").append(StackUtil.toStringThrowable(t, "\n", 5));
                logEntry = OSPLogging.buildConfigurationLog(
                        "Critical Startup Error:\n" + msg.toString(), Level.SEVERE);
            }

            // With no logging driver handle registered (for example when the failure happened
            // before or inside OSPLogging.initialize), the entry goes to standard error so it is
            // not lost.
            if (CollectionUtil.isEmpty(OSPLogging.getAllLoggingDriverHandles())) {
                System.err.println(logEntry.toString());
            }
            else {
                OSPLogging.log(logEntry);
            }
        }
    }

    private static final String PLUGIN_CONTEXT_DIR = "system";

    /**
     * Purges temp/system first so files from an earlier run are not served, then has
     * PluginResourceManager load files there through the thread's context class loader. Returns an
     * empty list when nothing was loaded, otherwise one descriptor with an empty-string first
     * argument and that folder as its only root.
     */
    private Collection<? extends ExternalResourcesSupport.ResourceDescriptor> getPluginResources(
           ServletContext servletContext) throws IOException {
        File pluginResourceDir = ExternalResourcesSupportFactory.getTempDir(servletContext);
        FileUtil.purgeDirectory(new File(pluginResourceDir, PLUGIN_CONTEXT_DIR));
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        PluginResourceManager pluginResourceManager =
               PluginResourceManager.getInstance(pluginResourceDir, PLUGIN_CONTEXT_DIR, classLoader);
        if (pluginResourceManager.loadFiles().isEmpty()) {
            return Collections.emptyList();
        }
        else {
            return Collections.singleton(new ExternalResourcesSupport.ResourceDescriptor("",
                    Collections.singleton(new File(pluginResourceDir, PLUGIN_CONTEXT_DIR))));
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ServletContext servletContext = sce.getServletContext();
        OSPContext.shutdownContext(servletContext, false);
    }

}
