/*
 * Starts a service under the current tenant through the PUT-only "start" endpoint. handle refuses
 * with a conflict when the request context already holds that service in any state other than
 * STATE_STOPPED. It then takes the service id from the first path element and checks that the
 * tenant configuration has an entry for it. Finally it asks OSPContext to start the tenant and
 * service pair and replies with an empty "start" XML response. Failures after the conflict check
 * are logged and surface as CoreRequestException.
 */
package internal.osp.framework.system.tenant.service;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.exception.OSPConflictException;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.ServiceEndpointData;
import internal.osp.framework.handler.ServiceEndpointDataSpecifier;
import internal.osp.framework.logging.OSPLogging;

/**
 * Handles starting OSP Tenant Service requests.
 */
public class ServiceStartHandler extends RequestEndpointImpl {
  public static final String SERVICE_STARTHANDLER_DESCRIPTION =
      "Start service ''{1}'' under tenant ''{0}'' with new configuration";
  /**
   * No event name is set here, unlike the get, health and restart endpoints.
   */
  private static final EndpointData ENDPOINT = new ServiceEndpointData(new ServiceEndpointDataSpecifier()
      .setName("start").setTaxonomy(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE)
      .setEventDescription(SERVICE_STARTHANDLER_DESCRIPTION).setAllowedMethods(HttpUtil.HttpMethod.PUT));

  @Override
  public EndpointData getEndpointData() {
    return ENDPOINT;
  }

  @Override
  public void handle() throws CoreRequestException {
    OSPRequestContext context = OSPRequestContext.getThreadLocal();
    OSPTenant tenant = context.getTenant();

    // serviceExists is tested first, so a service with no runtime object in the context can still
    // be started, and getService is not called when there is none. The conflict is thrown before
    // the try, so it is not logged by this method.
    if (context.serviceExists() && context.getService().getState() != OSPContext.OSPComponentState.STATE_STOPPED) {
      throw new OSPConflictException("Service " + context.getService().getLoggableName() + " is already running.");
    }

    try {
      // The id comes from the path, not from context.getService(), because the service may not
      // exist yet; a path whose first element is "foo" looks up configuration entry "foo".
      String serviceId = context.getNthPathElement(0);
      CFGOService cfgoService = tenant.getTenantConfiguration().getService(serviceId);

      if (cfgoService == null) {
        // Thrown inside the try, so one of the catch clauses below logs it before it reaches the
        // caller.
        throw new OSPNotFoundException("Not found: " + serviceId);
      }

      // The start is requested by tenant id and service id rather than through the tenant object.
      OSPContext.getOSPContext().start(tenant.getId(), serviceId);
      UIResponder.response(new OSPResponse("start"), MediaType.APPLICATION_XML);
    } catch (CoreRequestException cre) {
      StackUtil.logThrowable("Error starting service", cre, OSPLogging.getLogger());
      throw cre;
    } catch (CoreExceptionWithOutcome evex) {
      StackUtil.logThrowable("Error starting service", evex, OSPLogging.getLogger());
      throw new CoreRequestException("Error starting service", evex.getReason(), evex);
    } catch (Throwable ex) {
      StackUtil.logThrowable("Error starting service", ex, OSPLogging.getLogger());
      throw new CoreRequestException(ex);
    }
  }
}
