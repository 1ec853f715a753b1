/*
 * Serves the admin-only sync endpoint, accepting GET or PUT, which asks the current tenant to
 * request a cluster update. It refuses with 503 when the tenant has no cluster channel handle and
 * otherwise answers with an empty no-content response.
 */
package internal.osp.framework.system.tenant.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;

/**
 * Cluster synchronization handler
 * 
 */
public class SyncHandler
extends RequestEndpointImpl
{
    private final static String NAME = "sync";

    /**
     * Recorded under the configuration-update taxonomy; a GET triggers the same sync as a PUT.
     */
    private final static EndpointData ENDPOINT = new EndpointData(new EndpointDataSpecifier().setName(NAME)
                                                                                             .setTaxonomy(XdasTaxonomy.XDAS_AE_CONFUPDATE)
                                                                                             .setEventName("RequestClusterTenantSync")
                                                                                             .setEventDescription("Request synchronization from other cluster members for a tenant")
                                                                                             .setRequiredAuthorization(OSPHandler.ADMINISTRATORS)
                                                                                             .setAllowedMethods(HttpUtil.HttpMethod.GET,
                                                                                                                HttpUtil.HttpMethod.PUT));

    /**
     * Provides endpoint data for this endpoint.
     * 
     * @see internal.osp.framework.handler.HasRequestHandler#getEndpointData()
     */
    @Override
    public EndpointData getEndpointData()
    {
        return ENDPOINT;
    }

    /**
     * Handles the sync request.
     * 
     * @see internal.osp.framework.handler.RequestEndpointImpl#handle()
     */
    @Override
    public void handle()
    throws CoreRequestException
    {
        try
        {
            final OSPTenant tenant;

            tenant = OSPRequestContext.getThreadLocal()
                                      .getTenant();

            // A null channel handle is taken to mean that cluster messaging is not configured, and
            // is reported as 503 service unavailable rather than as a server error.
            if (tenant.getClusterChannelHandle() == null)
            {
                throw new CoreRequestException("Inter-node cluster messaging is not configured",
                                               XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE,
                                               503);
            }

            // The update is requested only after the channel check passes; the handler then
            // replies with no content.
            tenant.requestClusterUpdate();

            UIResponder.noContentResponse();
        }
        catch (final CoreRequestException cre)
        {
            // Rethrown unchanged so the 503 built above keeps its status instead of being wrapped
            // by the generic catch.
            throw cre;
        }
        catch (final Throwable t)
        {
            // Any other failure becomes a generic request exception that carries the cause.
            throw new CoreRequestException("Unexpected error handling request for tenant cluster sync", t);
        }
    }
}
