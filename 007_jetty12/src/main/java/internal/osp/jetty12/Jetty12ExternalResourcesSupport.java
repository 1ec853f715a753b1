package internal.osp.jetty12;

import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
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
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * This class adapts the {@link ExternalResourcesSupport} interface to work with Jetty v12.x.
 */
public abstract class Jetty12ExternalResourcesSupport
  implements ExternalResourcesSupport
 {// begin class Jetty12ExternalResourcesSupport

// A string template used to synthesize config ids
protected static final String HTTP_ID_TEMPLATE = "'{'$jetty-auto-{0}:{1}'}'";
// A string template used to synthesize interface config names
protected static final String HTTP_DISPLAY_NAME_TEMPLATE = "Auto-configured from Jetty connector: {1}:{2}";

/** The returns the instance used to manipulate resources for the App */
protected abstract WebAppContextAdapter getWebAppContext();

/** This returns a new instance of {@link ResourceManifold} */
@SuppressWarnings({"unchecked", "null"})
protected ResourceManifold newResourceManifold(Resource base)
 {return new ResourceManifold(base);}// end newResourceManifold(Resource)

/**
 * * {@inheritDoc}
 * * @param pConfig
 * * {@inheritDoc}
 * * @param pDescriptors
 * * {@inheritDoc}
 * * @return
 * * {@inheritDoc}
 * * @throws ServletException
 * * thrown on error
 */
@Override
public ServletConfig processServletConfig(ServletConfig pConfig, Collection<? extends ResourceDescriptor> pDescriptors)
  throws ServletException
 {setupResources(pDescriptors);
  // The descriptors are applied to the context's base resource as a side effect; the config itself
  // is handed back unchanged.
  return pConfig;}// end processServletConfig(ServletConfig,Collection<? extends ResourceDescriptor>)

/**
 * This returns a list of SSL certificates presented by a client
 * @param pRequest
 * the source request
 * @return
 * the certificates or null if none
 */
@Override
public X509Certificate []getTLSClientCertificates(HttpServletRequest pRequest)
 {return null;}// end getTLSClientCertificates(HttpServletRequest)

/** This locates the filesystem directory containing configuration settings for application servers */
@Override
public File getConfDir()
 {return getDirFromBase("etc");}// end getConfDir()

/** This locates the filesystem directory containing application server logs */
@Override
public File getLogDir()
 {return getDirFromBase("logs");}// end getLogDir()

/**
 * This attempts to locate a specific jetty directory based on jetty.base and
 * jetty.home properties
 * @param dirName
 * the name of the directory to find
 * @return
 * the directory of null if not found
 */
protected File getDirFromBase(String dirName)
 {File confDir = null;
  // jetty.base is checked first so a per-instance directory takes priority over the shared one
  // under jetty.home. If the property is unset, new File(null,name) resolves the name against the
  // working directory.
  String jettyHome = System.getProperty("jetty.base");
  confDir = new File(jettyHome,dirName);
  if  (!confDir.isDirectory())
   {jettyHome = System.getProperty("jetty.home");
    confDir = new File(jettyHome,dirName);
    if  (!confDir.isDirectory())
     confDir = null;
   }// don't have configuration settings
  return(confDir);}// end getDirFromBase(String)

/**
 * This returns a collection providing descriptors for the container HTTP Interfaces.
 * This default implementation should be overridden by classes that extend this one
 * @param pContext
 * source context
 * @return
 * the collection of interfaces or an empty list if none
 */
@Override
public Collection<? extends CFGOHTTPInterface> getContainerInterfaces(ServletContext pContext)
 {final WebAppContextAdapter context = getWebAppContext();
  // Only connectors that are ServerConnector instances are considered, because only those expose a
  // host, a port and a protocol list.
  Server webServer = context.getServer();
  Connector connectors []= webServer.getConnectors();
  if  (!ArrayUtil.isEmpty(connectors))
   {ArrayList<CFGOHTTPInterface> interfaces = new ArrayList<CFGOHTTPInterface>();
    boolean httpSupported = false;
    boolean sslSupported = false;
    for (Connector serverConnector : connectors)
     {if  (serverConnector instanceof ServerConnector)
       {ServerConnector connector = (ServerConnector)serverConnector;
        // These flags are reset for every connector so that one TLS connector does not mark the
        // next plain connector as secure.
        httpSupported = false;
        sslSupported = false;
        List<String> protos = connector.getProtocols();
        for (String proto : protos)
         {proto = proto.toLowerCase(Locale.ENGLISH);
          if  (!httpSupported)
            httpSupported = proto.startsWith("http");
          if  (!sslSupported)
            sslSupported = proto.startsWith("ssl");
         }// end for
        if  (httpSupported)
         {try
           {int port = connector.getPort();
            String hostName = connector.getHost();
            InetAddress bindAddr = null;
            if  (StringUtil.isDefined(hostName) && !"0.0.0.0".equals(hostName))
              bindAddr = InetAddress.getByName(hostName);
            // The id and display-name templates are MessageFormat patterns; the doubled quotes in
            // the id template yield literal braces around the generated id.
            interfaces.addAll(CFGOHTTPInterface.fromInetAddress(bindAddr,port,sslSupported,HTTP_ID_TEMPLATE,HTTP_DISPLAY_NAME_TEMPLATE));
           }// end try
          catch (UnknownHostException uhe)
           {StackUtil.logThrowable("Unable to resolve Jetty-specified host",uhe,OSPLogging.getLogger());}// end catch(UnknownHostException)
         }// end if (have HTTP access)
       }// end if (a server connextion)
     }// end for (each connection)
    // This may still be empty if no connector speaks HTTP; the shared empty list is returned only
    // when the server has no connectors at all.
    return(interfaces);
   }// end if (server has configured connectors
  return(Collections.emptyList());}// end getContainerInterfaces(ServletContext)

/**
 * This restarts the context that contains this component
 * @param pParams
 * additional parameters for the restart operation
 * @throws UnsupportedOperationException
 * thrown IAW the interface definition
 */
@Override
public void reloadWebappContext(ContextReloadParameters pParams)
  throws UnsupportedOperationException
 {try
   {WebAppContextAdapter wac = getWebAppContext();
    Server srv = wac.getServer();
    // Without a DeploymentManager bean, or with no app whose context path matches, control falls
    // through to the final exception below.
    DeploymentManager mgr = srv.getBean(DeploymentManager.class);
    if  (mgr != null)
      {// Find the OSP webapp
       String path = OSPContext.getOSPContext().getWebAppContextPathString();
       App rc = null;
       Collection<App> apps = mgr.getApps();
       for (App a : apps)
        {if  (path.equals(a.getContextPath()))
          {rc = a;
           break;
          }// end if()
        }// end for
      if  (rc != null)
        {
         Runnable job = new RestartJob(mgr, rc, pParams);
         // The restart runs on its own daemon thread because it removes the very context that made
         // this call; running it inline would tear down the caller mid-request.
         Thread restartThread = new Thread(job,"OSP context reload");
         restartThread.setDaemon(true);
         restartThread.start();
         // Returning here is the only normal exit. Every other path ends in an
         // IllegalStateException.
         return;// restart job was launched
        }// end if (actually found a matching app reference)
      }// end if (have manager)
   }// end try
  catch (Throwable t)
   {throw new IllegalStateException("Error attempting to reload OSP context.",t);}// end catch(Throwable)
  throw new IllegalStateException("Unable to find OSP application record in Jetty internal data structures.");}// end reloadWebappContext(ContextReloadParameters)

/** Used to adapt the webapp context to multiple different types */
protected interface WebAppContextAdapter
 {/** Returns the base resource of the context */
  public abstract Resource getBaseResource();
  /** Sets the base resource for the context */
  public abstract void setBaseResource(Resource pNewBase);
  /**
   * This assigns an alias to a resource.
   * @param pAlias
   * the alias prefix
   * @param pResource
   * the resource being aliased
   */
  public abstract void setResourceAlias(String pAlias,String pResource);
  /** Returns the server */
  public abstract Server getServer();
 }// end interface WebAppContextAdapter

/**
 * This encapsulates the job of restarting the context in a new thread
 */
private static class RestartJob
  implements Runnable
 {/**
   * Create an instance of {@link RestartJob}
   * @param pMgr
   * the deployment manager
 * @param pRc
 * the handle for the OSP context
   * @param pParams
 * the set of parameters used to control operation
   */
  RestartJob(DeploymentManager pMgr, App pRc, ContextReloadParameters pParams)
   {m_deploymentManager = pMgr;
    m_osp = pRc;
    // The delay and completion-wait parameters are given in seconds and stored as milliseconds, so
    // a delay of 3 becomes 3000 ms. The wait value is stored but run() never reads it.
    m_delay = 1000L * pParams.getDelay();
    m_wait = 1000L * pParams.getCompletionWait();
   }// end RestartJob(DeploymentManager, App, ContextReloadParameters)

  /** The deployment manager */
  private final DeploymentManager m_deploymentManager;
  /** Returns the deployment manager responsible for the context */
  protected DeploymentManager getDeploymentManager()
   {return(m_deploymentManager);}// end getDeploymentManager()

  /** Returns the current context */
  private final App m_osp;
  /** Returns the context to restart */
  protected App getOSP()
   {return(m_osp);}// end getOSP()

  /** The delay time */
  private final long m_delay;
  /** Returns the amount of time to delay before attempting the reload */
  protected long getDelay()
   {return(m_delay);}// end getDelay()

  /** The reload wait time */
  private final long m_wait;
  /** This specifies the number of milliseconds to wait for the context to reload */
  protected long getWait()
   {return(m_wait);}// end getWait()

  /**
   * The restart method. This will restart the webapp context.
   */
  @Override
  public void run()
   {try
     {final long msDelay = getDelay();
      // The pause gives the triggering request a chance to complete before its context is removed.
      Thread.sleep(msDelay);
      DeploymentManager mgr = getDeploymentManager();
      // The old App is removed first, then a fresh App is built from the same provider and path,
      // so it redeploys under the same context path.
      mgr.removeApp(getOSP());
      App context = new App(mgr,getOSP().getAppProvider(),getOSP().getPath());
      // The environment name is copied onto the new App because the new instance starts with empty
      // properties.
      context.getProperties().put("environment", getOSP().getEnvironmentName());
      mgr.addApp(context);
     }// end try
    catch (Throwable t)
     {StackUtil.logThrowable("Unable to restart the Jetty OSP context",t,OSPLogging.getLogger());}// end catch(Throwable)
   }// end run()
 }// end class RestartJob

/**
 * This method sets up the resources used by this application
 * @param pResources
 * the resources
 */
protected void setupResources(Collection<? extends ResourceDescriptor> pResources)
 {// Locate the web application context so we can get it
  WebAppContextAdapter wac = getWebAppContext();
  Resource res = wac.getBaseResource();
  ResourceManifold rc = null;
  // An existing manifold is reused so that repeated calls add contexts to one wrapper instead of
  // nesting wrappers.
  if  (res instanceof ResourceManifold)
    rc = (ResourceManifold)res;
   else
    {rc = newResourceManifold(res);
     wac.setBaseResource(rc);
    }// end if()
  if  (!CollectionUtil.isEmpty(pResources))
    {// Directory of the original base resource, if it is a file
     File livePath = null;
     // The live path is known only when the original base is a file: URI; for any other scheme it
     // stays null and no root can match it.
     String livePathSpec = rc.getBaseResource().toString();
     GenericURI uri = new GenericURI(livePathSpec);
     if  ("file".equalsIgnoreCase(uri.getScheme()))
       livePath = new File(uri.getDecodedPath());
     for (ResourceDescriptor desc : pResources)
      {ArrayList<Resource> resources = new ArrayList<Resource>();
       for (File root : desc.getDirectoryRoots())
        if  (root.isDirectory())
          {// Make sure there is a path resource for this
           // A root that is the live webapp directory itself is aliased to "/" rather than mounted
           // again, but only when the descriptor has a context prefix.
           if  ((root.equals(livePath) && StringUtil.isDefined(desc.getContextPathRoot())))
             wac.setResourceAlias('/' + desc.getContextPathRoot() + '/', "/");
            else
             resources.add(new VirtualPathResource(StringUtil.isDefined(desc.getContextPathRoot())?desc.getContextPathRoot():"/",
                                         root.toPath()));
          }// end if (directory)
        // All directories of one descriptor are combined into a single search path under that
        // descriptor's prefix. An undefined prefix maps to the root key "/".
        if  (!resources.isEmpty())
          rc.addContext(StringUtil.isDefined(desc.getContextPathRoot())?'/' + desc.getContextPathRoot():"/",
                        ResourceFactory.combine(new ArrayList<Resource>(resources)));
      }// end for
    }// end if (have resources)
 }// end setupResources(Collection<? extends ResourceDescriptor>)

}// end class Jetty12ExternalResourcesSupport
