/*
 * Answers GET resourceMap for OSP administrators with a description of where resources and
 * configuration are loaded from. handle builds a ConfigurationLocator over the OSP context's
 * WEB-INF directory. It sends the locator inside an OSPResponse named resourceMap with status
 * SUCCESS and code 200, passing XML as the media type. Any failure is logged with its stack trace
 * and rethrown wrapped in a CoreRequestException.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.ConfigurationLocator;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;

/**
 * Handler returning the locations from which resources and configurations will be loaded.
 */
class SystemResourceMapHandler  extends RequestEndpointImpl {

    public static final String SYSTEM_RESOURCEMAP_DESCRIPTION = "Get a 'map' detailing the locations from which resources and configurations will be loaded.";

    private static final EndpointData ENDPOINT = new EndpointData(
            new EndpointDataSpecifier()
                    .setName("resourceMap")
                    .setTaxonomy( XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
                    .setEventName("ResourceMap")
                    .setEventDescription( SYSTEM_RESOURCEMAP_DESCRIPTION)
                    .setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS)
                    .setAllowedMethods(HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData(){
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException{
        try{

            // get the context
            OSPContext context = OSPContext.getOSPContext();

            // generate & return the config map
            ConfigurationLocator locator = new ConfigurationLocator( context.getWebInfDirectory());
            // A new locator is built on every request rather than kept between calls.
            UIResponder.response(new OSPResponse("resourceMap",OSPResponse.Status.SUCCESS,locator,200), MediaType.APPLICATION_XML);
        }catch( Throwable thr){
            // Every Throwable, including one raised while writing the response, is logged under
            // this message before being wrapped, so the log entry names configuration validation
            // whatever the actual cause.
            StackUtil.logThrowable("Error validating configuration", thr, OSPLogging.getLogger());
            throw new CoreRequestException(thr);
        }
    }

}
