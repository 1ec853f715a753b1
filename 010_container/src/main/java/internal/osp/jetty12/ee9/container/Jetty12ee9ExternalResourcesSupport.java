/*
 * Connects the generic Jetty 12 external-resources support to an ee9 web application: it wraps the
 * captured WebAppContext in an adapter, registers Jetty's default servlet and the JSP servlet on
 * the underlying Jakarta servlet context, and finds the class loader that sits above the web app's
 * loaders.
 */
package internal.osp.jetty12.ee9.container;

import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.jasper.container.OSPJspServlet;
import internal.osp.jetty12.Jetty12ExternalResourcesSupport;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletRegistration;

import java.util.Collection;

import org.eclipse.jetty.ee9.webapp.WebAppClassLoader;
import org.eclipse.jetty.ee9.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;

public class Jetty12ee9ExternalResourcesSupport
  extends Jetty12ExternalResourcesSupport
{
  /**
   * Captured once when the instance is built, so every adapter made later delegates to whichever
   * context was current at that moment.
   */
  private final WebAppContext m_webAppContext = WebAppContext.getCurrentWebAppContext();
  
  @Override
  protected Jetty12ExternalResourcesSupport.WebAppContextAdapter getWebAppContext() {
    // A new adapter is returned on each call, but all of them forward to the same captured
    // context.
    return new WebAppContextAdapter() {
      @Override
      public Resource getBaseResource() {
        return m_webAppContext.getBaseResource();
      }

      @Override
      public void setBaseResource(Resource baseResource) {
        m_webAppContext.setBaseResource(baseResource);
      }
      
      @Override
      public void setResourceAlias(String alias, String uri) {
        m_webAppContext.setResourceAlias(alias, uri);
      }
      
      @Override
      public Server getServer() {
        return m_webAppContext.getServer();
      }
    };
  }

  @Override
  public ServletRegistration.Dynamic registerDefaultServlet(String name, ServletContext servletContext, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) throws IllegalStateException {
    final ServletRegistration.Dynamic servlet = ServletRegistration.Dynamic.wrap(ServletContext.unwrapForJakarta(servletContext).addServlet(name, new JettyDefaultServlet(resourcePaths))); // Adding to the jakarta servlet context with the default servlet wrapper
    // Turns off directory listings in Jetty's DefaultServlet.
    servlet.setInitParameter("dirAllowed", "false");
    return servlet;
  }

  @Override
  public ServletRegistration.Dynamic registerJspServlet(String name, ServletContext servletContext, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) throws IllegalStateException {
    final ServletRegistration.Dynamic servlet = ServletRegistration.Dynamic.wrap(ServletContext.unwrapForJakarta(servletContext).addServlet(name, new OSPJspServlet((Collection) resourcePaths))); // Adding to the jakarta servlet context with the JSP servlet wrapper and providing the resource collection
    // If the wrapped registration comes back null, as addServlet gives when the name is already
    // registered, no init parameters are set and an IllegalStateException is thrown.
    if (servlet != null) {
      // fork=false keeps Jasper compiling inside this JVM, and xpoweredBy=false leaves out the
      // X-Powered-By header.
      servlet.setInitParameter("fork", "false");
      servlet.setInitParameter("xpoweredBy", "false");
    }
    else
      throw new IllegalStateException("Unable to add default servlet (registration returned is null).");
    return servlet;
  }

  @Override
  public ClassLoader getCommonClassLoader() {
    ClassLoader result = getClass().getClassLoader(); // Start at this class's loader
    // Climbs past every WebAppClassLoader: a chain WebAppClassLoader to WebAppClassLoader to X
    // yields X, while a WebAppClassLoader without a parent is returned as is.
    while ((result instanceof WebAppClassLoader) && (result.getParent() != null)) // We don't want the intermediate web application class loader
      result = result.getParent();
    return result;
  }
}
