package internal.osp.framework.system.tenant.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.handler.EndpointWrapper;
import internal.osp.framework.handler.HandlerMap;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.system.cluster.SystemClusterHandler;

import java.util.Collection;

/**
 * Handler for tenant cluster management requests.
 * 
 */
public class TenantClusterHandler
extends OSPHandler
{
    /**
     * Gets the path of this endpoint.
     * 
     * @return the path
     */
    public static String path()
    {
        // Shares the path of the system-level cluster handler, so both are reached under the same
        // prefix.
        return SystemClusterHandler.path();
    }

    static final Collection<? extends MediaType> ACCEPTABLE_TYPES;

    /**
     * Constructs an endpoint handler.
     * 
     * @throws CoreRequestException Thrown if unable to create this endpoint
     */
    public TenantClusterHandler()
    throws CoreRequestException
    {
        return;
    }

    /**
     * @return the base content type for this endpoint
     */
    @Override
    protected MediaType getDefaultContentType()
    {
        return MediaType.APPLICATION_JSON;
    }

    /**
     * @return the max supported version
     */
    @Override
    public int getMaxVersion()
    {
        return 1;
    }

    /**
     * Resolves a request endpoint for a cluster requests.
     * 
     * @return a request endpoint
     * @throws CoreRequestException a processing exception
     * @see internal.osp.framework.handler.OSPHandler#resolveHandler()
     */
    @Override
    protected HasRequestHandler resolveHandler()
    throws CoreRequestException
    {
        // Endpoint names are looked up at path index 1, the element following the cluster prefix.
        return new EndpointWrapper(CLUSTER_ENDPOINTS.getEndpoint(1));
    }

    /**
     * Provides a map of the top level request handlers.
     */
    private static final HandlerMap CLUSTER_ENDPOINTS = new HandlerMap(new MessagesHandler(),
                                                                       new SyncHandler(),
                                                                       new ResetHandler());

    static
    {
        // The acceptable media types are those of the system-level cluster handler.
        ACCEPTABLE_TYPES = SystemClusterHandler.ACCEPTABLE_TYPES;
    }
}
