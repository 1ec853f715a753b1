package internal.osp.framework.system.tenant.service;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.handler.HandlerMap;
import internal.osp.framework.handler.RequestHandlerBase;

/**
 * Handles system requests that manipulate a service under
 * a tenant. This defines a set of request REST endpoints,
 * implemented by RequestEndpointImpl classes.
 */
public class ServiceSystemRequestHandler extends RequestHandlerBase {
  /**
   * One shared, static map of endpoint instances, so each handler must hold no per-request state;
   * each is picked by the name in its endpoint data.
   */
  private static final HandlerMap ENDPOINTS =
      new HandlerMap(new ServiceGetEffectiveHandler(), new ServiceConfigGetHandler(),
          new ServiceConfigPutHandler(), new ServiceConfigDeleteHandler(), new ServiceHealthHandler(),
          new ServiceStartHandler(), new ServiceStopHandler(), new ServiceRestartHandler());

  /**
   * Default constructor.
   */
  public ServiceSystemRequestHandler() throws CoreRequestException {
    super(ENDPOINTS.getEndpoint());
  }
}
