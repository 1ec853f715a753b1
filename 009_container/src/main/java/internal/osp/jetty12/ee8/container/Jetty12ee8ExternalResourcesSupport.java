/*
 * Connects the shared external-resources support to a Jetty 12 ee8 web application. An adapter
 * exposes the base resource, resource aliases and server of the WebAppContext that was current
 * when this object was built. Default and JSP servlets are registered into the javax view of a
 * servlet context. A common class loader is found by climbing above the web application loaders.
 */
package internal.osp.jetty12.ee8.container;

import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.jasper.container.OSPJspServlet;
import internal.osp.jetty12.Jetty12ExternalResourcesSupport;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletRegistration;

import java.util.Collection;

import javax.servlet.Servlet;

import org.eclipse.jetty.ee8.webapp.WebAppClassLoader;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;

public class Jetty12ee8ExternalResourcesSupport extends Jetty12ExternalResourcesSupport {
    /**
     * Read once, at construction, from the constructing thread; every adapter returned below
     * forwards to this same captured context.
     */
    private final WebAppContext m_webAppContext = WebAppContext.getCurrentWebAppContext();

    @Override
    protected WebAppContextAdapter getWebAppContext() {
        // A fresh anonymous adapter is made on each call, but it holds no state of its own, so any
        // two adapters act on the same context.
        return new WebAppContextAdapter() {
            public Resource getBaseResource() {
                return m_webAppContext.getBaseResource();
            }

            public void setBaseResource(Resource baseResource) {
                m_webAppContext.setBaseResource(baseResource);
            }

            public void setResourceAlias(String alias, String uri) {
                m_webAppContext.setResourceAlias(alias, uri);
            }

            public Server getServer() {
                return m_webAppContext.getServer();
            }
        };
    }

    @Override
    public ServletRegistration.Dynamic registerDefaultServlet(String name, ServletContext servletContext, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) throws IllegalStateException {
        // The resource paths travel with the servlet instance, so JettyDefaultServlet can process
        // its config with them when the container calls init.
        ServletRegistration.Dynamic res = ServletRegistration.Dynamic.wrap(ServletContext.unwrapForJavax(servletContext).addServlet(name, new JettyDefaultServlet(resourcePaths)));
        // Disables directory listings for this default servlet.
        res.setInitParameter("dirAllowed", "false");
        return res;
    }

    @Override
    public ServletRegistration.Dynamic registerJspServlet(String name, ServletContext servletContext, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) throws IllegalStateException {
        ServletRegistration.Dynamic res = ServletRegistration.Dynamic.wrap(ServletContext.unwrapForJavax(servletContext).addServlet(name, (Servlet) new OSPJspServlet((Collection) resourcePaths)));
        // Unlike registerDefaultServlet, a null registration is turned into an
        // IllegalStateException here, before any init parameter is set on it.
        if (res == null) {
            throw new IllegalStateException("Unable to add default servlet (registration returned is null).");
        }
        // Jasper parameters: compile JSPs in the running JVM and leave out the X-Powered-By
        // response header.
        res.setInitParameter("fork", "false");
        res.setInitParameter("xpoweredBy", "false");
        return res;
    }

    @Override
    public ClassLoader getCommonClassLoader() {
        // Climb out of the web application class loaders to the shared parent
        ClassLoader cl = getClass().getClassLoader();
        // Example: WebAppClassLoader whose parent is the server loader returns the server loader;
        // a WebAppClassLoader with no parent is returned itself, so the result is never null from
        // climbing.
        while ((cl instanceof WebAppClassLoader) && (cl.getParent() != null)) {
            cl = cl.getParent();
        }
        return cl;
    }

}
