/*
 * Serves the "health" endpoint, which reports health data for the current service. handle asks the
 * global OSPContext to run a health check for the tenant, service and locale held in the
 * thread-local request context. It converts the resulting OSPHealthComponent with
 * SystemResponseUtil.newHealthResponse and writes it as XML through UIResponder. Any throwable
 * from the check reaches the caller only as a CoreRequestException.
 */
package internal.osp.framework.system.tenant.service;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.ServiceEndpointData;
import internal.osp.framework.handler.ServiceEndpointDataSpecifier;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.system.SystemResponseUtil;

public class ServiceHealthHandler extends RequestEndpointImpl {
  public static final String SERVICE_HEALTHHANDLER_DESCRIPTION =
      "Get health data for service ''{1}'' under tenant ''{0}''";
  /**
   * Shared endpoint metadata: GET only, name "health", process-context query taxonomy, event
   * "GetHealth".
   */
  private static final EndpointData ENDPOINT =
      new ServiceEndpointData(new ServiceEndpointDataSpecifier()
          .setName("health")
          .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_PROCESS_CONTEXT)
          .setEventName("GetHealth")
          .setEventDescription(SERVICE_HEALTHHANDLER_DESCRIPTION)
          .setAllowedMethods(HttpUtil.HttpMethod.GET));

  @Override
  public EndpointData getEndpointData() {
    return ENDPOINT;
  }

  @Override
  public void handle() throws CoreRequestException {
    OSPHealthComponent info;
    try {
      // Tenant, service and locale are all read from the same thread-local request context, so the
      // check covers exactly the addressed service.
      info = OSPContext.getOSPContext().healthCheck(
          OSPRequestContext.getThreadLocal().getTenant(),
          OSPRequestContext.getThreadLocal().getService(),
          OSPRequestContext.getThreadLocal().getLocale());
    } catch (Throwable ex) {
      // Catching Throwable also covers Errors; the original is kept as the cause so that handle
      // still throws only CoreRequestException.
      throw new CoreRequestException(ex);
    }

    HasToResponseTypes ret;
    // Conversion and writing sit outside the try, so failures there are not wrapped by this
    // method.
    ret = SystemResponseUtil.newHealthResponse(info);
    UIResponder.response(new OSPResponse("health", ret), MediaType.APPLICATION_XML);
  }

}
