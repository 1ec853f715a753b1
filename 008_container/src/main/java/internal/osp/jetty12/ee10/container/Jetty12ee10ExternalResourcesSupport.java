/*
 * Adapts the shared external-resources support to a Jetty 12 EE10 web app by binding to the web
 * app context current at construction. It gives the base class a delegating view of that context
 * and a tenant-aware resource manifold. It also registers the static-file and JSP servlets with
 * fixed init parameters.
 */
package internal.osp.jetty12.ee10.container;

import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.jasper.container.OSPJspServlet;
import internal.osp.jetty12.Jetty12ExternalResourcesSupport;
import internal.osp.jetty12.ResourceManifold;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletRegistration;

import java.util.Collection;

import org.eclipse.jetty.ee10.webapp.WebAppClassLoader;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;

public class Jetty12ee10ExternalResourcesSupport
  extends Jetty12ExternalResourcesSupport
{
  /**
   * Captured once in the constructor, so an instance must be created while the target web app
   * context is the current one; every later adapter call goes to this same context.
   */
  private final WebAppContext m_webAppContext;

  public Jetty12ee10ExternalResourcesSupport()
  {
    m_webAppContext = WebAppContext.getCurrentWebAppContext();
  }


  @Override
  protected WebAppContextAdapter getWebAppContext()
  {
    // A fresh adapter is built per call, but all of them delegate to the one captured context, so
    // a base resource set through one is seen by all.
    return new WebAppContextAdapter() {
      @Override
      public Resource getBaseResource()
      {
        return m_webAppContext.getBaseResource();
      }

      @Override
      public void setBaseResource(Resource resource)
      {
        m_webAppContext.setBaseResource(resource);
      }

      @Override
      public void setResourceAlias(String virtualPath, String physicalPathString)
      {
        m_webAppContext.setResourceAlias(virtualPath, physicalPathString);
      }

      @Override
      public Server getServer()
      {
        return m_webAppContext.getServer();
      }

    };
  }

  @Override
  protected ResourceManifold newResourceManifold(Resource baseResource)
  {
    return new ResourceManifold_ee10(baseResource);
  }

  @Override
  public ServletRegistration.Dynamic registerDefaultServlet(String name, ServletContext ctx, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths)
    throws IllegalStateException
  {
    jakarta.servlet.ServletContext ectx;

    ServletRegistration.Dynamic r;

    ectx = ServletContext.unwrapForJakarta(ctx);

    r = ServletRegistration.Dynamic.wrap(
      ectx.addServlet(name, new JettyDefaultServlet(resourcePaths))
    );

    // Stops Jetty's default servlet from generating directory listings when a request maps to a
    // directory.
    r.setInitParameter("dirAllowed", "false");

    return (r);
  }

  @Override
  public ServletRegistration.Dynamic registerJspServlet(String name, ServletContext ctx, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths)
    throws IllegalStateException
  {
    jakarta.servlet.ServletContext ectx;

    ServletRegistration.Dynamic r;

    ectx = ServletContext.unwrapForJakarta(ctx);

    r = ServletRegistration.Dynamic.wrap(
      ectx.addServlet(name, new OSPJspServlet((Collection)resourcePaths))
    );

    if (r == null)
      throw new IllegalStateException("Unable to add default servlet (registration returned is null).");

    // Jasper settings: compile JSPs in the server process rather than a forked compiler, and leave
    // out the X-Powered-By response header.
    r.setInitParameter("fork", "false");
    r.setInitParameter("xpoweredBy", "false");

    return (r);
  }

  @Override
  public ClassLoader getCommonClassLoader()
  {
    ClassLoader cl;

    cl = getClass().getClassLoader();
    // Climbs past nested web app class loaders, stopping at the first non-web-app loader, or at a
    // web app loader with no parent, which is then returned.
    while ((cl instanceof WebAppClassLoader) && (cl.getParent() != null))
      cl = cl.getParent();

    return (cl);
  }

}
