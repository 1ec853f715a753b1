/*
 * Stops the current service through the PUT-only "stop" endpoint. handle refuses with a conflict
 * carrying the already-disabled outcome when the service is not in STATE_STARTED. It then lets the
 * system servlet check whether a stop is allowed, asks OSPContext to stop the tenant and service
 * pair, and replies with an empty "stop" XML response. Unlike start and restart, this method
 * neither logs nor wraps failures.
 */
package internal.osp.framework.system.tenant.service;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.exception.OSPConflictException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.ServiceEndpointData;
import internal.osp.framework.handler.ServiceEndpointDataSpecifier;
import internal.osp.framework.servlet.OSPSystemServlet;

/**
 * Handle stopping an OSP service.
 */
public class ServiceStopHandler extends RequestEndpointImpl {
  public static final String SERVICE_STOPHANDLER_DESCRIPTION =
      "Stop service ''{1}'' under tenant ''{0}''";
  private static final EndpointData ENDPOINT =
      new ServiceEndpointData(new ServiceEndpointDataSpecifier()
          .setName("stop")
          .setTaxonomy(XdasTaxonomy.XDAS_AE_TERMINATE_SERVICE)
          .setEventDescription(SERVICE_STOPHANDLER_DESCRIPTION)
          .setAllowedMethods(HttpUtil.HttpMethod.PUT));

  @Override
  public EndpointData getEndpointData() {
    return ENDPOINT;
  }

  @Override
  public void handle() throws CoreRequestException {
    OSPRequestContext context = OSPRequestContext.getThreadLocal();

    // Every state other than STATE_STARTED counts as not running and is rejected.
    if (context.getService().getState() != OSPContext.OSPComponentState.STATE_STARTED) {
      throw new OSPConflictException("Service " + context.getService().getLoggableName()
          + " is not running.", XdasOutcome.XDAS_OUT_ALREADY_DISABLED);
    }

    // The cast requires the request to arrive through OSPSystemServlet; any other servlet type
    // causes a ClassCastException here.
    OSPSystemServlet syssvc = (OSPSystemServlet) context.getServlet();
    // Runs before ospContext.stop and its result is not used, so the only way it can block the
    // stop is by throwing.
    syssvc.checkStopAllowed();
    OSPContext ospContext = OSPContext.getOSPContext();
    ospContext.stop(context.getTenant().getId(), context.getService().getId());
    UIResponder.response(new OSPResponse("stop"), MediaType.APPLICATION_XML);
  }
}
