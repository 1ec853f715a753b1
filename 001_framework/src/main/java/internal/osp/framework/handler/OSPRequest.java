package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

/**
 * Base of request handling objects: gives access to the service handling
 * the request and to the request and response of the current thread's
 * request context.
 *
 * @param <S> type of the service
 */
public abstract class OSPRequest<S extends OSPService<?>>
        implements HasBuildString, HasLoggableName {
    /**
     * Service handling the request; <code>null</code> outside a service.
     */
    private final S m_service;

    /**
     * Constructor.
     *
     * @param service service handling the request; may be <code>null</code>
     */
    protected OSPRequest(S service) {
        m_service = service;
    }

    /**
     * Returns the service handling the request.
     *
     * @return service, or <code>null</code>
     */
    public S getService() {
        return m_service;
    }

    /**
     * Returns the request of the current thread's request context.
     *
     * @return request
     */
    public HttpServletRequest getRequest() {
        // The request is looked up from the calling thread's context on every call and is not
        // stored. It is null when the thread has no context.
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        return context == null ? null : context.getRequest();
    }

    /**
     * Returns the response of the current thread's request context.
     *
     * @return response
     */
    public HttpServletResponse getResponse() {
        // Like getRequest, this is looked up per call and is null without a context.
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        return context == null ? null : context.getResponse();
    }

    /**
     * Returns the data of the endpoint this handler serves: the endpoint
     * resolved for the current request. Handlers of a fixed endpoint
     * override it.
     *
     * @return endpoint data
     * @throws CoreRequestException if no endpoint was resolved for the
     *                              request
     */
    public EndpointData getEndpointData() throws CoreRequestException {
        // A missing context and a context with no resolved endpoint both end in a
        // CoreRequestException with status 500, never a null return.
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        EndpointData endpoint = context == null ? null : context.getEndpoint();
        if (endpoint == null) {
            throw new CoreRequestException("No endpoint resolved for the request",
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
        }
        return endpoint;
    }

    @Override
    public String getLoggableName() {
        // For example, "MyHandler for " followed by the service's loggable name, or only the
        // simple class name when there is no service.
        return m_service == null ? getClass().getSimpleName()
                : getClass().getSimpleName() + " for " + m_service.getLoggableName();
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {
        StringUtil.toStringSimpleClass(builder, this, indentLevel);
        // The Service line is omitted when there is no service.
        if (m_service != null) {
            StringUtil.toString(builder, "Service", m_service.getLoggableName(), indentLevel + 1);
        }
        return builder;
    }

    @Override
    public String toString() {
        return buildString(new StringBuilder(), 0).toString();
    }
}
