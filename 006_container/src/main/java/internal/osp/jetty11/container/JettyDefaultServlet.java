package internal.osp.jetty11.container;

import internal.osp.framework.OSPContext;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jetty.servlet.DefaultServlet;

/*======================================================================================================================
| Class JettyDefaultServlet.
\---------------------------------------------------------------------------------------------------------------------*/
/**
 *  The <code>JettyDefaultServlet</code> class provides the OSPDefaultServlet override for asset serving in Jetty.
 */

public class JettyDefaultServlet
  extends DefaultServlet
{
  /**
   *  Constructor performing basic initialization/assignment of internal
   * state (bean properties).
   *
   * @param p_resourcePaths
   *          Directory resources that should be added to the set of servlet-visible resource paths. THIS SHOULD NEVER
   *          INCLUDE JAR/ZIP FILES.
   */
  public JettyDefaultServlet(Collection<? extends ExternalResourcesSupport.ResourceDescriptor> p_resourcePaths)
  {
    super();
    // Null is normalized to an empty list, so getResourcePaths never returns null.
    m_resourcePaths = (p_resourcePaths != null ? p_resourcePaths : Collections.emptyList());
  }

  /*--------------------------------------------------------------------------------------------------------------------
   | Bean Properties.
   \------------------------------------------------------------------------------------------------------------------*/
  // Resource paths to include.
  private final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> m_resourcePaths;

  /**
   *  Returns the resource paths that should be added to the set of servlet-visible resource paths.
   *
   * @return The paths (or an empty list).
   */
  protected Collection<? extends ExternalResourcesSupport.ResourceDescriptor> getResourcePaths()
  {
    return m_resourcePaths;
  }

  /*--------------------------------------------------------------------------------------------------------------------
   | Overridden method(s).
   \------------------------------------------------------------------------------------------------------------------*/
  /**
   *  Sets up the additional resource paths.
   * 
   * @param p_servletConfig The servlet configuration supplied by the container.
   * @throws ServletException If the processing or the super-call encounters a problem.
   */
  @Override
  public void init(ServletConfig p_servletConfig)
    throws ServletException
  {
    try
    {
      internal.osp.servlet.ServletConfig osnConfig = internal.osp.servlet.ServletConfig.wrap(p_servletConfig);
      // The external resources must be set up before DefaultServlet.init reads the base resource,
      // hence this runs before the super call.
      ExternalResourcesSupport ctx = ExternalResourcesSupportFactory.getInstance(( (OSPServletContext)OSPContext.getOSPContext() ).getServletContext());
      osnConfig = ctx.processServletConfig(osnConfig,getResourcePaths());
      super.init(internal.osp.servlet.ServletConfig.unwrapForJakarta(osnConfig));
    } // END TRY
    catch (internal.osp.servlet.ServletException e)
    {
      // The framework exception is rewrapped so the overridden signature keeps throwing only the
      // Jakarta ServletException.
      throw new ServletException(e);
    } // END TRY-CATCH
  }
}
