/*
 * Supports Tomcat 8 and 9. It mounts external directories as pre-resources of a context's
 * WebResourceRoot, and it registers the default and JSP servlets that carry the resource
 * descriptors. It also lists the HTTP interfaces of Tomcat's connectors through reflection and
 * schedules a delayed context reload. OSPDefaultServlet.init calls processServletConfig before
 * Tomcat initializes the servlet. Both processServletConfig and the reload task look up the
 * WebResourceRoot under the servlet context attribute "org.apache.catalina.resources".
 */
package internal.osp.tomcat8.container;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.jasper.container.OSPJspServlet;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.javax.ServletContextJavax;
import internal.osp.tomcat.container.common.TomcatPluginBase;
import internal.osp.tomcat8.container.lib.DirResourceSetExt;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.Service;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.ApplicationContext;
import org.apache.catalina.core.ApplicationContextFacade;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.util.net.NioEndpoint;

public class Tomcat8ExternalResourcesSupport extends TomcatPluginBase
{
  /**
   * These templates are passed to CFGOHTTPInterface.fromInetAddress for each NIO HTTP connector.
   * The display template uses only placeholders {1} and {2}.
   */
  private static final String HTTP_ID_TEMPLATE = "'{'$tomcat-auto-{0}:{1}'}'"; //$NON-NLS-N$
  private static final String HTTP_DISPLAY_NAME_TEMPLATE = "Auto-configured from Tomcat connector: {1}:{2}"; //$NON-NLS-N$

  @Override
  public ServletConfig processServletConfig(ServletConfig config, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) throws ServletException
  {
    // With no descriptors, the resource root is not touched and the config is returned unchanged.
    if (!CollectionUtil.isEmpty(resourcePaths))
    {
      WebResourceRoot resourceRoot = (WebResourceRoot)config.getServletContext().getAttribute("org.apache.catalina.resources");
      addExternalResourceSets(resourceRoot, resourcePaths);
    }
    return config;
  }

  public ServletRegistration.Dynamic registerDefaultServlet(String servletName, ServletContext context, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths)
      throws IllegalStateException
  {
    ServletRegistration.Dynamic dynamic = ServletRegistration.Dynamic.wrap(ServletContext.unwrapForJavax(context).addServlet(servletName,
        new OSPDefaultServlet(resourcePaths)));
    if (dynamic == null)
      throw new IllegalStateException("Unable to add default servlet (registration returned is null)."); //$NON-NLS-N$
    // The default servlet runs with debug output off and with directory listings disabled.
    dynamic.setInitParameter("debug", "0"); //$NON-NLS-N$//$NON-NLS-N$
    dynamic.setInitParameter("listings", "false"); //$NON-NLS-N$//$NON-NLS-N$
    return dynamic;
  }

  public ServletRegistration.Dynamic registerJspServlet(String jspServletName, ServletContext context, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths)
      throws IllegalStateException
  {
    ServletRegistration.Dynamic dynamic = ServletRegistration.Dynamic.wrap(
        ServletContext.unwrapForJavax(context).addServlet(jspServletName, new OSPJspServlet((Collection)resourcePaths)));
    if (dynamic == null)
      throw new IllegalStateException("Unable to add default servlet (registration returned is null)."); //$NON-NLS-N$
    // Jasper is told to compile without forking, to omit the X-Powered-By header and to compile
    // JSPs for Java 1.8 source and target.
    dynamic.setInitParameter("fork", "false"); //$NON-NLS-N$//$NON-NLS-N$
    dynamic.setInitParameter("xpoweredBy", "false"); //$NON-NLS-N$//$NON-NLS-N$
    dynamic.setInitParameter("compilerSourceVM", "1.8"); //$NON-NLS-N$//$NON-NLS-N$
    dynamic.setInitParameter("compilerTargetVM", "1.8"); //$NON-NLS-N$//$NON-NLS-N$
    return dynamic;
  }

  /**
   * Interfaces are found only when the context wraps Tomcat's ApplicationContextFacade; otherwise
   * the result is an empty list. A connector contributes only if its protocol name contains "http"
   * and its handler is an Http11NioProtocol. For example, with an HTTP/1.1 NIO connector on 8080
   * and an AJP/1.3 connector, only 8080 yields entries. Reflection failures are printed, and
   * whatever was collected so far is returned.
   */
  public Collection<? extends CFGOHTTPInterface> getContainerInterfaces(ServletContext servletContext)
  {
    Collection<? extends CFGOHTTPInterface> retValue = Collections.emptyList();
    if (servletContext instanceof ServletContextJavax && ((ServletContextJavax)servletContext).getDelegate() instanceof ApplicationContextFacade)
    {
      try
      {
        // The Tomcat service is not exposed publicly; reach it through the private fields of the facade and context
        Field f = ((ServletContextJavax)servletContext).getDelegate().getClass().getDeclaredField("context"); //$NON-NLS-N$
        f.setAccessible(true);
        ApplicationContext ctx = (ApplicationContext)f.get(((ServletContextJavax)servletContext).getDelegate());
        f = ctx.getClass().getDeclaredField("service"); //$NON-NLS-N$
        f.setAccessible(true);
        Service svc = (Service)f.get(ctx);
        Connector[] connectors = svc.findConnectors();
        if (connectors.length > 0)
        {
          ArrayList<CFGOHTTPInterface> usedIfaces = new ArrayList<CFGOHTTPInterface>();
          // The list is published before the loop, so a failure on a later connector still returns
          // the entries already added.
          retValue = usedIfaces;
          for(Connector conn : connectors)
          {
            String proto = conn.getProtocol();
            if (proto != null && proto.toLowerCase().contains("http"))
            {
              ProtocolHandler h = conn.getProtocolHandler();
              // Other handler types are skipped even when the protocol name contains "http".
              if (h instanceof Http11NioProtocol)
              {
                Http11NioProtocol p = (Http11NioProtocol)h;
                usedIfaces.addAll(CFGOHTTPInterface.fromInetAddress(getAddress(p), conn.getPort(), conn.getSecure(),
                    Tomcat8ExternalResourcesSupport.HTTP_ID_TEMPLATE, Tomcat8ExternalResourcesSupport.HTTP_DISPLAY_NAME_TEMPLATE));
              }
            }
          }
        }
      }
      catch(NoSuchFieldException | IllegalArgumentException | IllegalAccessException | ClassCastException | NoSuchMethodException | SecurityException
          | InvocationTargetException e)
      {
        e.printStackTrace();
      }
    }
    return retValue;
  }

  /**
   * The reload runs once on a single worker thread after params.getDelay() seconds, and the method
   * returns at once. Any failure while scheduling is printed and not rethrown.
   */
  public void reloadWebappContext(ExternalResourcesSupport.ContextReloadParameters params) throws UnsupportedOperationException
  {
    try
    {
      ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
      scheduler.schedule(new ReloadTomcatContext(params.getCompletionWait()), params.getDelay(), TimeUnit.SECONDS);
      // the already scheduled reload still runs; the worker thread ends afterwards
      scheduler.shutdown();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * getDeclaredMethod sees only methods declared on the class itself, so the search climbs the
   * superclasses until one of them declares getEndpoint. setAccessible then allows the call even
   * if that method is not public.
   */
  private InetAddress getAddress(Http11NioProtocol p) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
  {
    Method m = null;
    Class<?> pcls = p.getClass();
    while (m == null && pcls != null)
    {
      try
      {
        m = pcls.getDeclaredMethod("getEndpoint");
      }
      catch(NoSuchMethodException ignore)
      {
        pcls = pcls.getSuperclass();
      }
    }
    if (m != null)
    {
      m.setAccessible(true);
      return ((NioEndpoint)m.invoke(p)).getAddress();
    }
    // This is reached when no class in the hierarchy declares the method; getContainerInterfaces
    // catches the exception.
    throw new NoSuchMethodException("Can't find getEndpoint method in Tomcat protocol handler.");
  }

  /**
   * For each descriptor, every readable subdirectory of each of its roots is mounted as a
   * DirResourceSetExt at the mount point that buildMountPoint gives for the descriptor and
   * directory name. Names in IGNORE_DIRS are skipped. For example, a root holding directories a
   * and b yields two sets. The set is seeded with the existing pre-resources, so a resource set
   * that equals one already registered is not added twice.
   */
  private void addExternalResourceSets(WebResourceRoot resourceRoot, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths)
  {
    FileFilter dirFilter = new FileFilter()
    {
      @Override
      public boolean accept(File pathname)
      {
        return pathname.isDirectory() && pathname.canRead() && !IGNORE_DIRS.contains(pathname.getName());
      }
    };
    Collection<WebResourceSet> existingResourceSets = new HashSet<WebResourceSet>();
    for(WebResourceSet preResource : resourceRoot.getPreResources())
      existingResourceSets.add(preResource);
    for(ExternalResourcesSupport.ResourceDescriptor resourcePath : resourcePaths)
    {
      for(File root : resourcePath.getDirectoryRoots())
      {
        File[] libDirs = root.listFiles(dirFilter);
        // listFiles returns null when the root is not a readable directory, and such a root is
        // skipped.
        if (libDirs == null)
          continue;
        for(File libDir : libDirs)
        {
          String mountPoint = buildMountPoint(resourcePath, libDir.getName());
          WebResourceSet newResourceSet = new DirResourceSetExt(resourceRoot, mountPoint, libDir.getAbsolutePath(), "/");
          if (!existingResourceSets.contains(newResourceSet))
          {
            // Pre-resources are consulted before the web application's own resources.
            resourceRoot.addPreResources(newResourceSet);
            existingResourceSets.add(newResourceSet);
          }
        }
      }
    }
  }

  /**
   * Runs on the scheduler thread. It takes the Tomcat Context from the StandardRoot stored in the
   * OSP servlet context and reloads it.
   */
  private class ReloadTomcatContext implements Runnable
  {
    private final long m_completionWait;
    private ReloadTomcatContext(long completionWait)
    {
      m_completionWait = completionWait;
    }

    protected long getCompletionWait()
    {
      return m_completionWait;
    }

    @Override
    public void run()
    {
      ServletContext servletContext = ((OSPServletContext)OSPContext.getOSPContext()).getServletContext();
      StandardRoot root = (StandardRoot)servletContext.getAttribute("org.apache.catalina.resources"); //$NON-NLS-N$
      Context runtimeContext = root.getContext();
      // A negative delay means the context has no background processing of its own. In that case
      // the completion wait is used as the delay in seconds, so -1 with a wait of 10 becomes 10.
      // The int cast truncates values beyond int range.
      if (runtimeContext.getBackgroundProcessorDelay() < 0)
        runtimeContext.setBackgroundProcessorDelay((int)getCompletionWait());
      try
      {
        // Reload failures are printed because no caller is waiting on this task.
        runtimeContext.reload();
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }
    }
    
  }

}
