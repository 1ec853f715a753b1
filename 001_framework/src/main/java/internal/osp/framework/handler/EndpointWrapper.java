package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;

/**
 * Default implementation for a request endpoint wrapper.
 */
public class EndpointWrapper implements HasRequestHandler {
    /**
     * {@link RequestEndpoint} instance wrapped by this object.
     */
    private final RequestEndpoint m_endpoint;

    /**
     * Constructor.
     *
     * @param endpoint {@link RequestEndpoint} instance wrapped by
     *                 this object; may not be <code>null</code>
     */
    public EndpointWrapper(RequestEndpoint endpoint) {
        // Adapts an endpoint to a request handler: handling a request calls the endpoint's handle
        // method, and the other methods delegate directly.
        m_endpoint = endpoint;
    }

    /**
     * Returns the {@link RequestEndpoint} instance wrapped by this
     * object.
     *
     * @return {@link RequestEndpoint} instance wrapped by this
     * object
     */
    protected RequestEndpoint getEndpoint() {
        return m_endpoint;
    }

    @Override
    public EndpointData getEndpointData()
            throws CoreRequestException {
        return getEndpoint().getEndpointData();
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {
        return getEndpoint().buildString(builder, indentLevel);
    }

    @Override
    public String getLoggableName() {
        return getEndpoint().getLoggableName();
    }

    @Override
    public void handleRequest()
            throws CoreRequestException {
        getEndpoint().handle();
    }

    /**
     * The wrapper owns no resources; the endpoint is not closed through it.
     */
    @Override
    public void close() {
        // do nothing
    }
}
