/*
 * Answers GET health requests for OSP administrators, checking the whole system, one tenant, or
 * one service of a tenant, depending on the request path. A path of two or three elements ending
 * in health names a tenant first and, with three elements, a service second. Each name is checked
 * against configuration, and a not-found error is raised before any check runs. Targeted checks
 * build an OSPTenant and run its healthCheck with a LogMessageBuilder; any other path runs
 * OSPContext's system-wide check. Every result is wrapped by SystemResponseUtil in an OSPResponse
 * named health, with XML passed as the media type.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;

import java.util.logging.Level;

/**
 * Handle HTTP GET requests for system health data
 */
class SystemHealthHandler extends RequestEndpointImpl {

    public static final String SYSTEM_HEALTHHANDLER_DESCRIPTION = "Get system health data.";

    private static final EndpointData ENDPOINT = new EndpointData(
            new EndpointDataSpecifier()
                    .setName("health")
                    .setTaxonomy( XdasTaxonomy.XDAS_AE_QUERY_PROCESS_CONTEXT)
                    .setEventName("GetHealth")
                    .setEventDescription( SYSTEM_HEALTHHANDLER_DESCRIPTION)
                    .setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS)
                    .setAllowedMethods(HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData(){
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException {
        try{
            HasToResponseTypes output;
            OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();

            // check for cases where we want targeted health checks
            if( (requestContext.getPathElementCount() == 2 || requestContext.getPathElementCount() == 3)
                    && "health".equals( requestContext.getLastPathElement())){

                String tenantName = requestContext.getNthPathElement(0);

                // first verify that it's a known tenant
                OSPContext context = OSPContext.getOSPContext();
                // The lookup is by unqualified tenant name; null means the tenant is not
                // configured, and this is reported before any OSPTenant is created.
                CFGOOSP.TenantConfig tenantConfig = context.getConfig().getTenantConfigUnqualified( tenantName);
                if( tenantConfig == null){
                    throw new OSPNotFoundException( "Not found: "+tenantName);
                }

                // through another couple checks to see what kind we want
                String targetName = null;
                if( requestContext.getPathElementCount() == 3){
                    targetName = requestContext.getNthPathElement(1);
                    // The service must exist in that tenant's configuration, so a known tenant
                    // with an unknown service still fails with not found.
                    if( tenantConfig.getConfig().getService( targetName) == null){
                        throw new OSPNotFoundException( "Not found: "+targetName);
                    }
                }

                // we're good to go - set up the tenant and do the checks. Collect the results
                OSPTenant tenant = new OSPTenant(tenantName);

                // set up the builder used by the health checks
                try( LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger())){
                    // A null targetName means only two path elements were present, so the whole
                    // tenant is checked.
                    if( targetName == null){
                        output = SystemResponseUtil.newHealthResponse( tenant.healthCheck( requestContext.getLocale(), builder, 0));
                    }else{
                        output = SystemResponseUtil.newHealthResponse( tenant.healthCheck( targetName, requestContext.getLocale(), builder, 0));
                    }
                }
            }else{
                // default case
                output = SystemResponseUtil.newHealthResponse( OSPContext.getOSPContext().healthCheck(OSPRequestContext.getThreadLocal().getLocale()));
            }
            UIResponder.response(new OSPResponse("health",output), MediaType.APPLICATION_XML);
        }catch( CoreRequestException e){
            // Request exceptions pass through unchanged; any other Throwable, Errors included, is
            // wrapped in a CoreRequestException.
            throw e;
        }catch( Throwable e){
            throw new CoreRequestException(e);
        }
    }

}
