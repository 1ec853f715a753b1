package internal.osp.jetty11.container;

import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.jasper.container.OSPJspServlet;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 *  The <code>Jetty11ExternalResourcesSupport</code> provides the container-specific functionality
 * for Jetty 11.
 */

 /*======================================================================================================================
 | Class Jetty11ExternalResourcesSupport.
 \---------------------------------------------------------------------------------------------------------------------*/
class Jetty11ExternalResourcesSupport
  implements ExternalResourcesSupport
{
  /*--------------------------------------------------------------------------------------------------------------------
   | Private constants.
   \------------------------------------------------------------------------------------------------------------------*/
  // The ID template for automatically configured interfaces.
  private static final String HTTP_ID_TEMPLATE = "'{'$jetty-auto-{0}:{1}'}'";

  // This is the format of the operator-visible name for the automatically configured deployments.
  private static final String HTTP_DISPLAY_NAME_TEMPLATE = "Auto-configured from Jetty connector: {1}:{2}";

  // Default constructor.
  public Jetty11ExternalResourcesSupport()
  {
    super();
    // The context is captured once at construction, so this object must be created on a thread
    // where Jetty has a current web-app context set; otherwise every later call that uses it
    // fails.
    m_webAppContext = WebAppContext.getCurrentWebAppContext();
  }

  // Servlet Context.
  private final WebAppContext m_webAppContext;

  // Accessor.
  protected WebAppContext getWebAppContext()
  {
    return m_webAppContext;
  }

  /*--------------------------------------------------------------------------------------------------------------------
   | Implementation: ExternalResourcesSupport
   \------------------------------------------------------------------------------------------------------------------*/
  /**
   *  Processes the servlet configuration to instruct the container-specific implementation of how to locate external
   * resources.
   * 
   * @param p_servletConfig The servlet configuration to adjust.
   * @param p_resourcePaths
   *          Directory resources that should be added to the set of servlet-visible resource paths. THIS SHOULD NEVER
   *          INCLUDE JAR/ZIP FILES.
   * @return The adjusted servlet configuration.
   */
  public ServletConfig processServletConfig(ServletConfig p_servletConfig,
                                            Collection<? extends ResourceDescriptor> p_resourcePaths)
    throws ServletException
  {
    setupResources(p_resourcePaths);
    return p_servletConfig;
  }

  /**
   *  Registers the default-servlet with the servlet-context.
   *
   * @param p_servletContext The context for which the servlet should be registered.
   * @param p_resourcePaths
   *          Directory resources that should be added to the set of servlet-visible resource paths. THIS SHOULD NEVER
   *          INCLUDE JAR/ZIP FILES.
   */
  public ServletRegistration.Dynamic registerDefaultServlet(String p_servletName,
                                                            ServletContext p_servletContext,
                                                            Collection<? extends ResourceDescriptor> p_resourcePaths)
    throws IllegalStateException
  {
    ServletRegistration.Dynamic dynamic = ServletRegistration.Dynamic.wrap(ServletContext.unwrapForJakarta(p_servletContext)
      .addServlet(p_servletName, new JettyDefaultServlet(p_resourcePaths)));
    dynamic.setInitParameter("dirAllowed","false");
    return dynamic;  // Pass onwards
  }

  /**
   *  Registers the JSP-servlet with the servlet-context.
   *
   * @param p_servletContext The context for which the JSP-servlet should be registered.
   * @param p_resourcePaths
   *          Directory resources that should be added to the set of servlet-visible resource paths. THIS SHOULD NEVER
   *          INCLUDE JAR/ZIP FILES.
   */
  public ServletRegistration.Dynamic registerJspServlet(String p_servletName,
                                                        ServletContext p_servletContext,
                                                        Collection<? extends ResourceDescriptor> p_resourcePaths)
    throws IllegalStateException
  {
    ServletRegistration.Dynamic dynamic = ServletRegistration.Dynamic.wrap( ServletContext.unwrapForJakarta(p_servletContext)
      .addServlet(p_servletName, new OSPJspServlet(p_resourcePaths)));
    if (dynamic == null)
    {
      throw new IllegalStateException("Unable to add default servlet (registration returned is null).");
    } // END IF

    dynamic.setInitParameter("fork","false");
    dynamic.setInitParameter("xpoweredBy","false");
    return dynamic;
  }

  /**
   *  Looks up the class loader as used by the container.
   *
   * @return The applicable class loader.
   */
  public ClassLoader getCommonClassLoader()
  {
    ClassLoader classLoader = getClass().getClassLoader();
    // Climb past every nested WebAppClassLoader to the first loader that is not one, stopping
    // early only if a loader has no parent.
    while ( ( classLoader instanceof WebAppClassLoader ) && ( classLoader.getParent() != null ) )
    {
      classLoader = classLoader.getParent();
    } // END WHILE
    return classLoader;
  }

  /**
   *  Retrieves the TLS client certificate(s) (not supported; always NULL).
   *
   * @param p_request The HTTP request (used to determine the certificates).
   * @return Always NULL.
   */
  public X509Certificate[] getTLSClientCertificates(HttpServletRequest p_request)
  {
    return null;
  }

  /**
   *  Looks up a child directory of the "jetty.base" folder, or (if not found) the "jetty.home" folder.
   *
   * @param p_childDirName The name of the desired folder, relative to the jetty-root(s).
   * @return The specified folder, or NULL if not found.
   */
  protected File getDirFromBase(String p_childDirName)
  {
    File result = null;
    // If "jetty.base" is unset, the File is resolved against the current directory rather than
    // failing; the same holds for "jetty.home" below.
    String propValue = System.getProperty("jetty.base");
    // "jetty.base" wins over "jetty.home"; a plain file with the wanted name does not count, only
    // a directory.
    File dir = new File(propValue,p_childDirName);
    if (dir.isDirectory())
    {
      result = dir;
    }
    else
    {
      propValue = System.getProperty("jetty.home");
      dir = new File(propValue,p_childDirName);
      if (dir.isDirectory())
      {
        result = dir;
      }
    } // END IF-ELSE
    return result;
  }

  /**
   *  Retrieves the apparent container "conf" configuration directory.
   *
   * @return The configuration directory for the container.
   */
  public File getConfDir()
  {
    return getDirFromBase("etc");
  }

  /**
   *  Retrieves the apparent container "logs" configuration directory.
   *
   * @return The log directory for the container.
   */
  public File getLogDir()
  {
    return getDirFromBase("logs");
  }

  /**
   *  Retrieves the specified container interfaces.
   *
   * @param p_servletContext The servlet context is when determining the interfaces.
   *
   * @return The converted interfaces (or an empty list).
   */
  @Override
  public Collection<? extends CFGOHTTPInterface> getContainerInterfaces(ServletContext p_servletContext)
  {
    Collection<? extends CFGOHTTPInterface> result;

    Server server = getWebAppContext().getServer();
    Connector[] connectors = server.getConnectors();
    if (ArrayUtil.isEmpty(connectors))
    {
      // No connectors.
      result = Collections.emptyList();
    }
    else
    {
      // Process the connectors.
      Collection<CFGOHTTPInterface> converted = new ArrayList<>();
      for (Connector connector : connectors)
      {
        if (connector instanceof ServerConnector)
        {
          ServerConnector serverConnector = (ServerConnector)connector;

          // See if we have HTTP and/or HTTPS ports.
          boolean isHTTP = false;
          boolean isHTTPS = false;
          List<String> protocolList = serverConnector.getProtocols();
          for (String protocol : protocolList)
          {
            // Matching is by prefix, so "http/1.1" and "h2"-free names such as "http2" both set
            // isHTTP, and any "ssl" protocol marks the connector as HTTPS.
            protocol = protocol.toLowerCase(Locale.ENGLISH);
            isHTTP = (isHTTP || (protocol.startsWith("http")));
            isHTTPS = (isHTTPS || (protocol.startsWith("ssl")));
          } // END FOR

          if (isHTTP)
          {
            // We have an HTTP listener - create an interface descriptor.
            try
            {
              int port = serverConnector.getPort();
              String serverHost = serverConnector.getHost();
              InetAddress host = null;
              if ( (StringUtil.isDefined(serverHost)) && (!("0.0.0.0".equals(serverHost))) )
              {
                host = InetAddress.getByName(serverHost);
              } // END IF
              // HTTP_ID_TEMPLATE uses MessageFormat quoting: '{' and '}' are literal braces, so
              // arguments 0 and 1 end up inside braces in the generated ID.
              converted.addAll( CFGOHTTPInterface.fromInetAddress(host,port,isHTTPS,HTTP_ID_TEMPLATE,HTTP_DISPLAY_NAME_TEMPLATE) );
            }
            catch (UnknownHostException e)
            {
              // A host that does not resolve skips only this connector; the others are still
              // converted.
              StackUtil.logThrowable("Unable to resolve Jetty-specified host",e,OSPLogging.getLogger());
            } // END TRY-CATCH
          } // END IF
        } // END IF
      } // END FOR
      result = converted;
    } // END IF-ELSE
    return result;
  }

  /**
   *  Signals the container to reload the WebApp context.
   * <p>
   *  A thread is launched to cause the reload, so this method returns before the reload happens.
   *
   * @param p_parameters The reload parameters (delay before the reload and completion wait, in seconds).
   * @throws UnsupportedOperationException Declared for containers without support for automatic reloading.
   * @throws IllegalStateException If the reload fails or the OSP application cannot be found.
   */
  public void reloadWebappContext(ContextReloadParameters p_parameters)
    throws UnsupportedOperationException
  {
    try
    {
      Server server = getWebAppContext().getServer();
      // Without a DeploymentManager there is nothing to reload through, so control falls through
      // to the "unable to find" exception below.
      DeploymentManager deployMgr = server.getBean(DeploymentManager.class);
      if (deployMgr != null)
      {
        String targetCtxStr = OSPContext.getOSPContext().getWebAppContextPathString();
        App ospApp = null;

        // See if we have a matching application.
        Collection<App> apps = deployMgr.getApps();
        // Process the apps to find a matching context.
        for (App app : apps)
        {
          String appCtx = app.getContextPath();
          // Context paths must match exactly; a trailing-slash difference means no match.
          if (targetCtxStr.equals(appCtx))
          {
            // Found the app record.
            ospApp = app;
            break;
          } // END IF
        } // END FOR
        if (ospApp != null)
        {
          // We found the matching OSP application.
          Thread restartThread = new Thread(new RestartJob(ospApp,p_parameters),"OSP context reload");
          // The reload runs later on its own thread, so errors in it are only logged and never
          // reach the caller.
          restartThread.setDaemon(true);  // Do not block termination.
          restartThread.start();
          return;
        } // END IF
      } // END IF
    }
    catch (Throwable t)
    {
      // Every failure in the lookup, including unchecked ones and errors, is wrapped in
      // IllegalStateException.
      throw new IllegalStateException("Error attempting to reload OSP context.",t);
    } // END TRY-CATCH

    // If we get here, it means we for some reason could not find the application.
    throw new IllegalStateException("Unable to find OSP application record in Jetty internal data structures.");
  }

  /**
   *  The <code>RestartJob</code> object waits for the configured delay and then triggers the context reload.
   */

  private static class RestartJob
    implements Runnable
  {
    // Constructor.
    RestartJob(App p_ospApp,
               ContextReloadParameters p_parameters)
    {
      super();
      m_osp = p_ospApp;
      // Seconds are converted to milliseconds with a long multiplier, so large values do not
      // overflow int; for example a 5 second delay gives 5000.
      m_delay = p_parameters.getDelay() * 1000L;
      m_wait = p_parameters.getCompletionWait() * 1000L;
    }

    // Bean Properties
    private final App m_osp;

    /**
     *  Returns the OSP application.
     *
     * @return The Jetty representation of the application.
     */
    protected App getOSP()
    {
      return m_osp;
    }

    private final long m_delay;

    /**
     *  Returns the delay.
     * 
     * @return The delay.
     */
    protected long getDelay()
    {
      return m_delay;
    }

    private final long m_wait;

    /**
     *  Returns the wait-time.
     * 
     * @return The wait time.
     */
    protected long getWait()
    {
      return m_wait;
    }

    /**
     * Executes the mechanics for forcing Jetty to reload the OSP application
     * context.
     * <p/>
     * The restart is performed by updating the modification date of the application's origin
     * file, causing Jetty to consider it as changed and reload the OSP application context.
     */
    @Override
    public void run()
    {
      try
      {
        // Delay to allow any pending requests to finish.
        Thread.sleep(getDelay());

        // Perform the operation by updating the origin file's modification date.
        new File(getOSP().getOriginId()).setLastModified(System.currentTimeMillis());
      }
      catch (Throwable t)
      {
        StackUtil.logThrowable("Unable to restart the Jetty OSP context",t,OSPLogging.getLogger());
      } // END TRY-CATCH
    }
  }

  /*--------------------------------------------------------------------------------------------------------------------
   | Protected methods: Setup
   \------------------------------------------------------------------------------------------------------------------*/

  /**
   *  Setup the resource manifold and context alliases.
   * 
   * @param p_resourcePaths The directories to use.
   */
  protected void setupResources(Collection<? extends ResourceDescriptor> p_resourcePaths)
  {
    WebAppContext webAppContext = getWebAppContext();

    // Create the resource manifold, to enable textual virtual paths.

    // If the base resource is already a manifold, do NOT replace it.
    ResourceManifold baseManifold;
    Resource baseResource = webAppContext.getBaseResource();
    // Checking for an existing manifold keeps repeated calls from wrapping one manifold inside
    // another.
    if (baseResource instanceof ResourceManifold)
    {
      baseManifold = (ResourceManifold)baseResource;
    }
    else
    {
      baseManifold = new ResourceManifold(baseResource);
      webAppContext.setBaseResource(baseManifold);
    } // END IF-ELSE

    // See if we have additional paths to add
    if (CollectionUtil.isEmpty(p_resourcePaths))
    {
      // No additional resources.
    }
    else
    {
      // OK, process to add the text path(s).
      File ospDir = null;
      String  baseUF = baseManifold.getBaseResource().toString();
      GenericURI baseURI = new GenericURI(baseUF);
      // Only a file-scheme base maps to a local directory; for any other scheme ospDir stays null
      // and no root can match it.
      if ("file".equalsIgnoreCase(baseURI.getScheme()))
      {
        ospDir = new File(baseURI.getDecodedPath());
      } // END IF

      for (ResourceDescriptor resource : p_resourcePaths)
      {
        Collection<Resource> pathResources = new ArrayList<>();
        for (File dir : resource.getDirectoryRoots())
        {
          if (dir.isDirectory())
          {
            // A root that is the web-app's own directory is aliased instead of added, so its
            // content is not listed twice.
            if ( ( dir.equals(ospDir) ) && (StringUtil.isDefined(resource.getContextPathRoot())) )
            {
              webAppContext.setResourceAlias("/" + resource.getContextPathRoot() + "/","/");
            }
            else
            {
              // Without a context root the resource is mounted at "/".
              pathResources.add(new VirtualPathResource(StringUtil.isDefined(resource.getContextPathRoot()) ? resource.getContextPathRoot() : "/", dir));
            } // END IF
          } // END IF
        } // END FOR
        if (!pathResources.isEmpty())
        {
          ResourceCollection coll = new ResourceCollection(pathResources.toArray(new Resource[pathResources.size()]));
          // If the context root is unset this key is "/", and descriptors sharing a root merge
          // into one entry.
          baseManifold.addContext(StringUtil.isDefined(resource.getContextPathRoot()) ? "/" + resource.getContextPathRoot() : "/",coll);
        } // END IF
      } // END FOR
    } // END IF-ELSE
  }
}
