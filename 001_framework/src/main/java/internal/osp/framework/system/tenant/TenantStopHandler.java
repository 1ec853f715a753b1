/*
 * Handles the PUT stop endpoint for the tenant in the current request context. It requires the
 * tenant to be running and asks the system servlet whether stopping is permitted. It then stops
 * the tenant by id through the global context and answers with an XML stop response.
 */
package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.exception.OSPConflictException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.servlet.OSPSystemServlet;

public class TenantStopHandler extends RequestEndpointImpl
{
    public TenantStopHandler()
    {
        super();
        return;
    }

    @Override
    public EndpointData getEndpointData()
    {
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException
    {
        final OSPRequestContext ctx;
        
        ctx = OSPRequestContext.getThreadLocal();

        // Any state other than STATE_STARTED is rejected as a conflict with an already-disabled
        // outcome, before the permission check runs.
        if (OSPContext.OSPComponentState.STATE_STARTED != ctx.getTenant().getState())
        {
            throw new OSPConflictException("Tenant " + ctx.getTenant().getLoggableName() + " is not running.",
                                           XdasOutcome.XDAS_OUT_ALREADY_DISABLED);
        }

        final OSPSystemServlet servlet;
        
        // The cast expects requests reaching this endpoint to come through an OSPSystemServlet;
        // the permission check runs before the stop, so a refused request leaves the tenant
        // running.
        servlet = (OSPSystemServlet) ctx.getServlet();
        // Will throw if stop not allowed.
        servlet.checkStopAllowed();

        OSPContext.getOSPContext().stop(ctx.getTenant().getId());

        UIResponder.response(new OSPResponse("stop"),
                             MediaType.APPLICATION_XML);
        return;
    }

    public static final String TENANT_STOPHANDLER_DESCRIPTION = "Stop tenant ''{0}''";
    
    /**
     * Endpoint metadata: name stop, terminate-service taxonomy, PUT only.
     */
    private static final EndpointData ENDPOINT;
    static
    {
        final TenantEndpointDataSpecifier spec;

        spec = new TenantEndpointDataSpecifier();
        spec.setName("stop");
        spec.setTaxonomy(XdasTaxonomy.XDAS_AE_TERMINATE_SERVICE);
        spec.setEventDescription(TENANT_STOPHANDLER_DESCRIPTION);
        spec.setAllowedMethods(HttpUtil.HttpMethod.PUT);

        ENDPOINT = new TenantEndpointData(spec);
    }
}
