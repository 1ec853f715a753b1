package internal.osp.framework.handler;

import internal.osp.framework.OSPService;

/**
 * Base of the handlers a service returns for the requests addressed to
 * it.
 *
 * @param <S> type of the service
 */
public abstract class ServiceRequestHandler<S extends OSPService<?>>
        extends OSPRequest<S>
        implements HasRequestHandler {
    /**
     * Constructor.
     *
     * @param service service handling the request
     */
    protected ServiceRequestHandler(S service) {
        // getEndpointData is inherited from OSPRequest. handleRequest and close are left to
        // subclasses.
        super(service);
    }
}
