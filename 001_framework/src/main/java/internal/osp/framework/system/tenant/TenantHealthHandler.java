package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.system.SystemResponseUtil;

import java.util.logging.Level;

/**
 * Handler for <code>health</code> tenant requests. This request allows
 * query of the health state for a tenant or one of its services.
 *
 */
public class TenantHealthHandler extends RequestEndpointImpl {
    /**
     * Description of what this endpoint does.
     */
    public static final String TENANT_HEALTHHANDLER_DESCRIPTION
            = "Get health data for tenant ''{0}''";

    private static final EndpointData ENDPOINT =
        new TenantEndpointData(new TenantEndpointDataSpecifier()
            .setName("health")
            .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_PROCESS_CONTEXT)
            .setEventName("GetHealth")
            .setEventDescription(TENANT_HEALTHHANDLER_DESCRIPTION)
            .setAllowedMethods(HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData() {
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException {

        try {

            final OSPRequestContext context =
                OSPRequestContext.getThreadLocal();

            final OSPTenant tenant = context.getTenant();
            HasToResponseTypes hasResponse;

            //
            // If we got a service name, we have to handle that. So
            // tease it out, but throw not found if the service isn't
            // configured for the tenant.
            //
            String serviceId = null;
            // A path such as "svc/health" names service "svc". Any other path gives the
            // tenant-wide check.
            if (context.getPathElementCount() == 2 &&
                        "health".equals(context.getLastPathElement())) {
                serviceId = context.getNthPathElement(0);
                if (tenant.getTenantConfiguration().getService(serviceId) == null) {
                    // An unknown service gives a not-found error instead of a health result.
                    throw new OSPNotFoundException("Not found: " + serviceId);
                }
            }

            //
            // Now get the log message builder.
            //
            try (LogMessageBuilder messageBuilder =
                         new LogMessageBuilder(Level.FINER, Level.FINEST, tenant.getLogging())) {
                if (serviceId != null) {
                    //
                    // Get the health of a particular service in the tenant.
                    //
                    hasResponse = SystemResponseUtil.newHealthResponse(
                            tenant.healthCheck(serviceId,
                            context.getLocale(), messageBuilder, 0));
                } else {

                    //
                    // Do an overall health check for the tenant itself.
                    //
                    hasResponse = SystemResponseUtil.newHealthResponse(
                            tenant.healthCheck(
                            context.getLocale(), messageBuilder, 0));
                }
            }

            UIResponder.response(new OSPResponse("health",
                    hasResponse), MediaType.APPLICATION_XML);
        } catch (CoreRequestException ex) {
            // Request exceptions go out unchanged, so the not-found status survives. Any other
            // throwable is wrapped.
            throw ex;
        } catch (Throwable t) {
            throw new CoreRequestException(t);
        }
    }

}
