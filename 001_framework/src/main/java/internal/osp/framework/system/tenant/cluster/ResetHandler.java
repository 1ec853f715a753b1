/*
 * Serves the admin-only reset endpoint, accepting GET or PUT. It clears the housekeeping data the
 * cluster messaging manager keeps for the current tenant and answers with an empty no-content
 * response.
 */
package internal.osp.framework.system.tenant.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.cluster.ClusterMessagingManager;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;

/**
 * Cluster data reset handler
 * 
 */
public class ResetHandler
extends RequestEndpointImpl
{
    private final static String NAME = "reset";

    /**
     * Classed as a data-modification event; because GET is allowed alongside PUT, a plain GET also
     * performs the reset.
     */
    private final static EndpointData ENDPOINT = new EndpointData(new EndpointDataSpecifier().setName(NAME)
                                                                                             .setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_DATA_ITEM_CONTENTS)
                                                                                             .setEventName("ResetTenantClusterData")
                                                                                             .setEventDescription("Reset tenant current data about cluster messages and known members")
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
     * Handles the reset request.
     * 
     * @see internal.osp.framework.handler.RequestEndpointImpl#handle()
     */
    @Override
    public void handle()
    throws CoreRequestException
    {
        try
        {
            final OSPRequestContext ctx;

            ctx = OSPRequestContext.getThreadLocal();

            // Only the current request's tenant id is passed, so the reset is requested for that
            // tenant alone.
            ClusterMessagingManager.getInstance()
                                   .resetHousekeeping(ctx.getTenantId());

            UIResponder.noContentResponse();
        }
        catch (final Throwable t)
        {
            // Every failure, including a CoreRequestException raised inside the try, is wrapped in
            // a new request exception with this message, since no separate catch rethrows it.
            throw new CoreRequestException("Unexpected error handling reset request for tenant cluster data", t);
        }
    }
}
