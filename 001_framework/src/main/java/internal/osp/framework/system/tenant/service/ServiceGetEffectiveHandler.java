/*
 * Serves the "get" endpoint, which returns the effective XML configuration of the service
 * addressed by the current request. handle takes the tenant and service from the thread-local
 * request context, looks up that service's configuration entry in the tenant configuration by
 * service id, and passes it to SystemResponseUtil.newGetResponse. The result is written as
 * APPLICATION_XML through UIResponder.
 */
package internal.osp.framework.system.tenant.service;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.ServiceEndpointData;
import internal.osp.framework.handler.ServiceEndpointDataSpecifier;
import internal.osp.framework.system.SystemResponseUtil;

public class ServiceGetEffectiveHandler extends RequestEndpointImpl {
  public static final String SERVICE_GETHANDLER_DESCRIPTION =
      "Get effective XML configuration for service ''{1}'' under tenant ''{0}''";
  /**
   * Built once and shared by every instance; getEndpointData returns it, so this handler answers
   * only GET under the name "get" with the query-configuration taxonomy.
   */
  private static final EndpointData ENDPOINT =
      new ServiceEndpointData(new ServiceEndpointDataSpecifier()
          .setName("get")
          .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
          .setEventName("GetConfiguration")
          .setEventDescription(SERVICE_GETHANDLER_DESCRIPTION)
          .setAllowedMethods(HttpUtil.HttpMethod.GET));

  @Override
  public EndpointData getEndpointData() {
    return ENDPOINT;
  }

  @Override
  public void handle() throws CoreRequestException {
    // Both the tenant and the service id come from the same thread-local context, so handle must
    // run on the request thread after that context is filled. Whatever getService returns is
    // passed straight to newGetResponse.
    CFGOService service = OSPRequestContext.getThreadLocal().getTenant().getTenantConfiguration()
        .getService(OSPRequestContext.getThreadLocal().getService().getId());
    UIResponder.response(new OSPResponse("get", SystemResponseUtil.newGetResponse(service)),
        MediaType.APPLICATION_XML);
  }
}
