/*
 * Restarts the current service with freshly reloaded configuration, or simply starts it if it is
 * not running. handle stops a started service and reads the CURRENT SystemConfiguration from an
 * OSPConfigurationCache rooted at the WEB-INF directory. It marks the tenant configuration and the
 * service entry dirty, installs the reloaded configuration in OSPContext, and then asks the tenant
 * to start the service by id. Each failure is logged and reaches the caller as a
 * CoreRequestException.
 */
package internal.osp.framework.system.tenant.service;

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
import internal.osp.framework.configuration.markup.CFGOMarkupDirty;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.ServiceEndpointData;
import internal.osp.framework.handler.ServiceEndpointDataSpecifier;
import internal.osp.framework.logging.OSPLogging;

/**
 * Handles restarting OSP Tenant Service requests.
 */
public class ServiceRestartHandler extends RequestEndpointImpl {
  public static final String SERVICE_RESTARTHANDLER_DESCRIPTION =
      "Restart (stop and start) service ''{1}'' under tenant ''{0}'' with new configuration";
  /**
   * Accepts GET as well as PUT, unlike the start and stop endpoints, which accept PUT only.
   */
  private static final EndpointData ENDPOINT =
      new ServiceEndpointData(new ServiceEndpointDataSpecifier()
          .setName("restart")
          .setTaxonomy(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE)
          .setEventName("RestartService")
          .setEventDescription(SERVICE_RESTARTHANDLER_DESCRIPTION)
          .setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.PUT));

  @Override
  public EndpointData getEndpointData() {
    return ENDPOINT;
  }

  @Override
  public void handle() throws CoreRequestException {
    try {
      OSPRequestContext context = OSPRequestContext.getThreadLocal();
      OSPTenantLogger logging = context.getTenant().getLogging();
      String tenantId = context.getTenant().getId();
      String serviceId = context.getService().getId();

      // Only STATE_STARTED leads to a stop; any other state skips straight to reloading and
      // starting. If a later step throws, a service stopped here stays stopped, because nothing
      // restarts it on the error paths.
      if (context.getService().getState() == OSPContext.OSPComponentState.STATE_STARTED) {
        logging.logInfo(
            "Initiating restart for service " + context.getService().getLoggableName() + "...");
        context.getService().stop(false);
      } else {
        logging.logInfo(
            "Initiating start for service " + context.getService().getLoggableName() + "...");
      }

      logging.logFinest(
          "Reloading configuration for service " + context.getService().getLoggableName() + "...");
      // A new cache object is built on every call and its CURRENT entry is read.
      SystemConfiguration latestConfig = new OSPConfigurationCache(
          OSPContext.getOSPContext().getWebInfDirectory()).get(OSPConfigurationCache.CURRENT);
      // The tenant id captured before the reload is used to find this tenant's entry in the new
      // configuration; a missing entry aborts the request through the IllegalStateException below.
      CFGOTenant cfgOTenant = latestConfig.getSystem().getTenant(tenantId);

      if (cfgOTenant == null) {
        throw new IllegalStateException("Tenant configuration for " + context.getTenant().getLoggableName()
            + " not found after configuration reload.");
      }

      // The tenant is marked dirty before the service lookup, and the service entry additionally
      // gets its own CFGOMarkupDirty item.
      cfgOTenant.markAllDirty();
      CFGOService cfgOService = cfgOTenant.getService(serviceId);

      if (cfgOService == null) {
        throw new IllegalStateException("Service configuration for " + context.getService().getLoggableName()
            + " not found after configuration reload.");
      }

      cfgOService.addMarkupItem(new CFGOMarkupDirty());

      // The reloaded configuration is installed globally before startService is called, so the
      // start happens only after OSPContext holds the new configuration.
      OSPContext.getOSPContext().setConfig(latestConfig);
      context.getTenant().startService(serviceId);
      logging.logInfo("Restart complete for service " + context.getService().getLoggableName());
      UIResponder.okResponse();
    } catch (CoreRequestException cre) {
      StackUtil.logThrowable("Error restarting service", cre, OSPLogging.getLogger());
      throw cre;
    } catch (CoreExceptionWithOutcome evex) {
      StackUtil.logThrowable("Error restarting service", evex, OSPLogging.getLogger());
      throw new CoreRequestException("Error restarting service", evex.getReason(), evex);
    } catch (Throwable ex) {
      StackUtil.logThrowable("Error restarting service", ex, OSPLogging.getLogger());
      throw new CoreRequestException(ex);
    }
  }
}
