package internal.osp.jetty12.ee9.container;

import internal.osp.framework.OSPContext;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jetty.ee9.servlet.DefaultServlet;

public class JettyDefaultServlet
  extends DefaultServlet // Directly extends the jetty12 ee9 servlet framework (not the OSP one)
{
  private final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> m_resourcePaths;
  
  public JettyDefaultServlet(Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) {
    // A null collection becomes an empty list, so getResourcePaths never returns null.
    m_resourcePaths = (resourcePaths == null) ? Collections.emptyList() : resourcePaths;
  }
  
  /**
   * Returns the resource paths that this servlet was created with.
   * @return The resource paths of this servlet, never null.
   */
  protected Collection<? extends ExternalResourcesSupport.ResourceDescriptor> getResourcePaths() {
    return m_resourcePaths;
  }
  
  @Override
  public void init(ServletConfig config) throws ServletException {
      // The container's configuration is first rewritten using this servlet's resource paths, and
      // only the processed result reaches the Jetty default servlet.
      internal.osp.servlet.ServletConfig processedConfig;
      try {
          processedConfig = ExternalResourcesSupportFactory.getInstance(((OSPServletContext)(Object)OSPContext.getOSPContext()).getServletContext()).processServletConfig(internal.osp.servlet.ServletConfig.wrap(config), getResourcePaths()); // Get the config processed with the resource paths.
      }
      catch (internal.osp.servlet.ServletException e1) {
          // The framework's checked exception is wrapped so that init keeps the Jakarta servlet
          // signature.
          throw new ServletException(e1);
      }
      super.init(internal.osp.servlet.ServletConfig.unwrapForJakarta(processedConfig));
  }
}
