/*
 * Serves static resources through Jetty's default servlet while recording, per request thread,
 * which tenant a GET targets, so the resource manifold can resolve files under that tenant's
 * directory. Initialisation first passes the servlet config and resource descriptors through the
 * external-resources support of the current context. Each GET looks up the tenant and clears the
 * thread-local afterwards.
 */
package internal.osp.jetty12.ee10.container;

import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;

/**
 * Sets the tenant name thread local for our resource manifolding.
 *
 */
public class JettyDefaultServlet
  extends DefaultServlet
{
  /**
   * Read by ResourceManifold_ee10.resolve on the same thread during super.doGet; it holds null
   * outside a GET or when no tenant matched.
   */
  private static final ThreadLocal<String> g_tenantName = new ThreadLocal<>();


  static String getTenantName()
  {
    return g_tenantName.get();
  }

  private void setTenantName(String tenantName)
  {
    g_tenantName.set(tenantName);
  }

  private void clearTenantName()
  {
    g_tenantName.remove();
  }

  private final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> m_resourcePaths;

  public JettyDefaultServlet(Collection<? extends ExternalResourcesSupport.ResourceDescriptor> rdescs)
  {
    m_resourcePaths = rdescs != null ? rdescs : Collections.emptyList();
  }

  protected Collection<? extends ExternalResourcesSupport.ResourceDescriptor> getResourcePaths()
  {
    return m_resourcePaths;
  }

  @Override
  public void init(ServletConfig cfg)
    throws ServletException
  {
    internal.osp.servlet.ServletConfig ocfg;

    try {

      ocfg = ExternalResourcesSupportFactory.getInstance(
        ((OSPServletContext)OSPContext.getOSPContext()).getServletContext()
      ).processServletConfig(
        internal.osp.servlet.ServletConfig.wrap(cfg),
        getResourcePaths()
      );

    } catch (internal.osp.servlet.ServletException e)  {
      throw new ServletException(e);
    }

    super.init(internal.osp.servlet.ServletConfig.unwrapForJakarta(ocfg));
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    OSPTenant tn;
    String path;

    // The servlet path minus its leading slash is the tenant key, e.g. "/acme" is looked up as
    // "acme"; if no tenant matches, resolution runs without a tenant prefix.
    path = req.getServletPath();
    if (path != null && path.startsWith("/"))
      path = path.substring(1);

    tn = OSPContext.getOSPContext().getTenant(path);
    if (tn != null)
      setTenantName(tn.getId());

    try {
      super.doGet(req, resp);
    } finally {
      clearTenantName();
    }
  }

}
