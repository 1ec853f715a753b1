/*
 * Initializes Tomcat's standard static-content servlet only after the configuration has been
 * passed through the ExternalResourcesSupport obtained for the current OSP servlet context,
 * together with the resource descriptors given at construction. The javax config is wrapped into
 * the OSP type for that processing, and the result is unwrapped again for DefaultServlet.
 */
package internal.osp.tomcat8.container;

import internal.osp.framework.OSPContext;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.catalina.servlets.DefaultServlet;

public class OSPDefaultServlet extends DefaultServlet
{
  private static final long serialVersionUID = 1L;
  private final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> m_resourcePaths;
  public OSPDefaultServlet(Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths)
  {
    // A null argument becomes an empty list, so getResourcePaths never returns null.
    m_resourcePaths = resourcePaths != null ? resourcePaths : Collections.<ExternalResourcesSupport.ResourceDescriptor>emptyList();
  }

  protected Collection<? extends ExternalResourcesSupport.ResourceDescriptor> getResourcePaths()
  {
    return m_resourcePaths;
  }

  @Override
  public void init(ServletConfig config) throws ServletException
  {
    try
    {
      // Processing runs before super.init, so resource sets added to the context's resources are
      // in place when DefaultServlet initializes.
      super.init(internal.osp.servlet.ServletConfig.unwrapForJavax(
          ExternalResourcesSupportFactory
              .getInstance(((OSPServletContext)OSPContext.getOSPContext()).getServletContext())
              .processServletConfig(internal.osp.servlet.ServletConfig.wrap(config), getResourcePaths())));
    }
    catch(internal.osp.servlet.ServletException e)
    {
      // The OSP-level exception is wrapped because init may only throw the javax type.
      throw new ServletException(e);
    }
  }

}
