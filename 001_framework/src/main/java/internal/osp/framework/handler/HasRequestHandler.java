package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;

/**
 * Something that handles a request.
 */
public interface HasRequestHandler
        extends HasBuildString, HasLoggableName, HasRequiredAuthorization {
    /**
     * Returns the data describing the endpoint being handled.
     *
     * @return endpoint data
     * @throws CoreRequestException if the endpoint cannot be determined
     */
    EndpointData getEndpointData()
            throws CoreRequestException;

    /**
     * Handles the request of the current thread's request context.
     *
     * @throws CoreRequestException if the request fails
     */
    void handleRequest()
            throws CoreRequestException;

    /**
     * Releases whatever the handler holds once the request is done.
     */
    void close();
}
