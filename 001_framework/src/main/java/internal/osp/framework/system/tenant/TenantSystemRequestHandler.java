/*
 * Dispatches tenant-level system requests. resolveHandler inspects the thread-local request path
 * and returns either a fresh TenantClusterHandler for cluster paths or an EndpointWrapper around
 * an endpoint from the static ENDPOINTS map. The map holds one instance of each tenant endpoint,
 * shared by every request. Responses default to XML, and only version 1 is supported.
 */
package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointWrapper;
import internal.osp.framework.handler.HandlerMap;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.system.tenant.cluster.TenantClusterHandler;
import internal.osp.framework.system.tenant.service.ServiceConfigPostHandler;

public class TenantSystemRequestHandler
extends OSPHandler
{
    /**
     * Provides a map of the top level request handlers for tenants.
     */
    private static final HandlerMap ENDPOINTS =
        new HandlerMap(new TenantGetEffectiveHandler(),
                       new TenantConfigGetHandler(),
                       new TenantConfigPutHandler(),
                       new TenantConfigDeleteHandler(),
                       new TenantHealthHandler(),
                       new TenantStartHandler(),
                       new TenantStopHandler(),
                       new TenantRestartHandler(),
                       new TenantGetLogLevel(),
                       new TenantSetLogLevel(),
                       new TenantTlsClientCertHandler(),
                       new TenantSigningCertHandler(),
                       new TenantEncryptionCertHandler(),
                       new TenantJwksHandler(),
                       new TenantRollKeysHandler(),
                       new TenantDeleteRolledKeysHandler(),
                       new ServiceConfigPostHandler());
    
    static final String SIGNING_CERTIFICATE = "signingCertificate";
    static final String ENCRYPTION_CERTIFICATE = "encryptionCertificate";
    static final String NAME_LOGLEVEL = "loglevel";

    /**
     * Creates a tenant system request handler.
     * 
     * @throws CoreRequestException Thrown if unable to create a
     *         request handler.
     */
    public TenantSystemRequestHandler()
           throws CoreRequestException
    {
        return;
    }

    @Override
    protected MediaType getDefaultContentType()
    {
        return MediaType.APPLICATION_XML;
    }

    @Override
    public int getMaxVersion()
    {
        return 1;
    }

    @Override
    public HasRequestHandler resolveHandler()
           throws CoreRequestException
    {
        final OSPRequestContext ctx;
        
        ctx = OSPRequestContext.getThreadLocal();
        
        // Cluster requests
        if (TenantClusterHandler.path().equalsIgnoreCase(ctx.getFirstPathElement()))
        {
            return new TenantClusterHandler();
        }
        // Health and start requests
        if ("health".equals(ctx.getLastPathElement()) ||
            "start".equals(ctx.getLastPathElement()))
        {
            final int index;
            
            // The position of the last element is passed to the map, for example 1 for the
            // two-element path S/start and 0 for plain start, unlike the no-argument lookup used
            // for all other paths.
            index = ctx.getPathElementCount() - 1;
            
            return new EndpointWrapper(ENDPOINTS.getEndpoint(index));
        }
        // All other requests
        return new EndpointWrapper(ENDPOINTS.getEndpoint());
    }
}
