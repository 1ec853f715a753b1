/*
 * Stops and restarts the request's tenant from configuration freshly read from disk. handle()
 * stops the tenant only if it is started; any other state goes straight to a start. It then reads
 * the current SystemConfiguration through a new OSPConfigurationCache over the WEB-INF directory,
 * marks the tenant's whole config dirty, installs it as the global configuration and starts the
 * tenant. Each failure is logged and leaves as a CoreRequestException.
 */
package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenantLogger;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.logging.OSPLogging;

/**
 * Stop and re-start a tenant from the current configuration, which is reloaded from disk prior to start.
 *
 */
public class TenantRestartHandler extends RequestEndpointImpl
{
  public static final String TENANT_RESTARTHANDLER_DESCRIPTION = "Stop and restart tenant ''{0}''";

  /**
   * Both GET and PUT trigger the restart.
   */
  private static final EndpointData ENDPOINT = new TenantEndpointData(new TenantEndpointDataSpecifier().setName("restart").setTaxonomy(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE).setEventName("RestartTenant").setEventDescription(TENANT_RESTARTHANDLER_DESCRIPTION).setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.PUT));

  @Override
  public EndpointData getEndpointData()
  {
    return ENDPOINT;
  }

  @Override
  public void handle() throws CoreRequestException
  {
    try
    {
      OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
      OSPTenantLogger logger = requestContext.getTenant().getLogging();
      // The id is captured up front and later used to find this tenant's entry in the reloaded
      // configuration.
      String tenantId = requestContext.getTenant().getId();

      // A tenant in any state other than STATE_STARTED skips stop(false) and is only started.
      if (requestContext.getTenant().getState() == OSPContext.OSPComponentState.STATE_STARTED)
      {
        logger.logInfo("Initiating restart for tenant " + requestContext.getTenant().getLoggableName() + "...");
        requestContext.getTenant().stop(false);
      }
      else
        logger.logInfo("Initiating start for tenant " + requestContext.getTenant().getLoggableName() + "...");

      OSPLogging.logFiner("Reloading configuration for tenant " + requestContext.getTenant().getLoggableName() + "...");
      /*
       * Reloading the configuration may throw a CoreExceptionWithOutcome, which is caught separately below to better describe the problem.
       */
      OSPConfigurationCache cache = new OSPConfigurationCache(OSPContext.getOSPContext().getWebInfDirectory());
      SystemConfiguration config = cache.get(OSPConfigurationCache.CURRENT);

      CFGOOSP.TenantConfig tc = config.getSystem().getTenantConfig(tenantId);
      // A tenant missing from the reloaded configuration ends the request here; the Throwable
      // handler below wraps this IllegalStateException.
      if (tc == null)
        throw new IllegalStateException("Tenant configuration for " + requestContext.getTenant().getLoggableName() + " not found after configuration reload.");

      // Mark the whole configuration of the target tenant as dirty before installing the reloaded configuration.
      tc.getConfig().markAllDirty();

      // The dirty marks are set on the reloaded configuration before it replaces the global one,
      // and startTenant runs only after it is installed.
      OSPContext.getOSPContext().setConfig(config);

      requestContext.getTenant().startTenant();

      requestContext.getTenant().getLogging().logInfo("Restart complete for tenant " + requestContext.getTenant().getLoggableName());
      UIResponder.okResponse();
    }
    catch (CoreRequestException crex)
    {
      StackUtil.logThrowable("Error restarting tenant", crex, OSPLogging.getLogger());
      // Caught first and rethrown unchanged, so the Throwable handler below does not wrap it a
      // second time.
      throw crex;
    }
    catch (CoreExceptionWithOutcome eox)
    {
      StackUtil.logThrowable("Error restarting tenant", eox, OSPLogging.getLogger());
      // The reason carried by the reload failure becomes the reason of the request exception.
      throw new CoreRequestException("Error restarting tenant", eox.getReason(), eox);
    }
    catch (Throwable t)
    {
      StackUtil.logThrowable("Error restarting tenant", t, OSPLogging.getLogger());
      // Any other failure, including the IllegalStateException above, is wrapped with no extra
      // message.
      throw new CoreRequestException(t);
    }
  }
}
