/*
 * Adapts one RequestEndpoint to the HasRequestHandler contract: endpoint data and request handling
 * are delegated to that endpoint, and a missing endpoint becomes a not-found error at
 * construction. Subclasses pass in the endpoint they looked up. close does nothing, and both
 * string forms show the class name plus the endpoint's own description.
 */
package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.exception.OSPNotFoundException;

/**
 * Just a shim class for us to have common handling for Endpoints.
 */
public abstract class RequestHandlerBase
        implements HasRequestHandler
{
    // no need for volatile if final, the constructor will make the values visible to any thread that reads the handler
    private final RequestEndpoint m_endpoint;


    protected RequestHandlerBase(RequestEndpoint endpoint)
            throws OSPNotFoundException
    {
        // A null endpoint means the lookup matched nothing. The message names the first path
        // element from this thread's request context, so that context must already be set when a
        // subclass is constructed.
        if (endpoint == null)
        {
            throw new OSPNotFoundException("Not found: " + OSPRequestContext.getThreadLocal().
                    getFirstPathElement());
        }

        m_endpoint = endpoint;
    }


    /* HasRequestHandler */


    protected RequestEndpoint getEndpoint()
    {
        return m_endpoint;
    }


    @Override
    public EndpointData getEndpointData()
            throws CoreRequestException
    {
        return getEndpoint().getEndpointData();
    }


    @Override
    public void handleRequest()
            throws CoreRequestException
    {
        getEndpoint().handle();
    }


    @Override
    public void close()
    {}


    @Override
    public String getLoggableName()
    {
        StringBuilder id = new StringBuilder();
        id.append(getClass().getSimpleName());
        if (getEndpoint() != null)
        {
            id.append(" for ").append(getEndpoint().getLoggableName());
        }

        return id.toString();
    }


    @Override
    public StringBuilder buildString(StringBuilder buf, int level)
    {
        // Writes the class name at the given level, then nests the endpoint's description one
        // level deeper.
        StringUtil.toStringSimpleClass(buf, this, level);

        StringUtil.toString(buf, getEndpoint(), level + 1);

        return buf;
    }


    @Override
    public final String toString()
    {
        // Because this method is final, subclasses change their output through buildString
        // instead.
        return buildString(new StringBuilder(), 0).toString();
    }
}
