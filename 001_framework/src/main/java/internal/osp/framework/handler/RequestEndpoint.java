package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;

/**
 * Interface for a servlet request endpoint.
 */
public interface RequestEndpoint
        extends HasBuildString, HasLoggableName {
    /**
     * Returns various data about what this endpoint does.
     *
     * @return various data about what this endpoint does
     */
    EndpointData getEndpointData();

    /**
     * Handles a data request.
     *
     * @throws CoreRequestException if the request isn't valid
     */
    void handle()
            throws CoreRequestException;
}
