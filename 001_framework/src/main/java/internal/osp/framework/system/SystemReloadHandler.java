/*
 * Reloads the web application context, either through the GET reload endpoint for OSP
 * administrators or through a direct call to the static reload method. handle logs a WARNING-level
 * notice, calls reload and, if reload returns, answers with no content. reload reads the delay and
 * completion wait from OSP configuration and logs them. It then passes them as
 * ContextReloadParameters to the ExternalResourcesSupportFactory instance. Any failure inside
 * reload becomes a CoreRequestException.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.CFGOReloadContext;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;

import java.util.logging.Level;

/**
 * Handler for SDK reload command.
 */
public class SystemReloadHandler extends RequestEndpointImpl {

    public static final String SYSTEM_RELOAD_DESCRIPTION = "Reload the webapp container to enable new or modified tenant servlets.";

    private static final EndpointData  ENDPOINT = new EndpointData(
            new EndpointDataSpecifier()
                    .setName("reload")
                    .setTaxonomy( XdasTaxonomy.XDAS_AE_START_SYS)
                    .setEventName("ReloadContext")
                    .setEventDescription( SYSTEM_RELOAD_DESCRIPTION)
                    .setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS)
                    .setAllowedMethods( HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData(){
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException {

        // issue a warning on use of this
        try( LogMessageBuilder logBld = new LogMessageBuilder(Level.WARNING, OSPLogging.getLogger())){
            StringUtil.appendWithIndent(
                    logBld,
                    "The reload endpoint is deprecated.\nUsing the reload endpoint results in a currently-insoluble memory leak.\nPlease see the OSP SDK system endpoints documentation for a safe alternative.\n",
                    1);
        }
        reload();
        UIResponder.noContentResponse();
    }

    /**
     * Reloads the webapp
     * @throws CoreRequestException
     */
    public static void reload() throws CoreRequestException{
        CFGOReloadContext reloadParams;
        try{

            // get our config
            reloadParams = OSPContext.getOSPContext().getConfig().getReloadContext();

            // generate a description of the params to write out
            try( LogMessageBuilder logBld = new LogMessageBuilder(Level.INFO, Level.FINER, OSPLogging.getLogger())){
                StringUtil.messageTerse(logBld,"Reload webapp context request",0);
                StringUtil.toStringPeriodVerbose( logBld, "Delay", reloadParams.getDelay() * 1000L, 1);
                StringUtil.toStringPeriodVerbose( logBld, "Completion wait", reloadParams.getEffectiveCompletionWait() * 1000L, 1);
            }

            // pass on the generated params
            ExternalResourcesSupportFactory.getInstance().reloadWebappContext( new ExternalResourcesSupport.ContextReloadParameters(){
                @Override
                public long getDelay(){
                    return reloadParams.getDelay();
                }
                @Override
                public long getCompletionWait(){
                    return reloadParams.getEffectiveCompletionWait();
                }
            });
        }catch( Throwable thr){
            // Because Throwable is caught, even Errors from the configuration lookup or the reload
            // call surface as a CoreRequestException with this message.
            throw new CoreRequestException( "Unexpected error reloading webapp context", thr);
        }
    }
}
