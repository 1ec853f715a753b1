package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.system.LogLevelBase;

import java.util.logging.Level;

/**
 * Handler for <code>loglevel</code> tenant read requests. This request
 * allows query of the current logging level for a tenant.
 *
 */
public class TenantGetLogLevel extends LogLevelBase {
    /**
     * Description of what this endpoint does.
     */
    public static final String TENANT_GETLOGLEVELHANDLER_DESCRIPTION
            = "Read log level for tenant ''{0}''";

    private static final EndpointData ENDPOINT =
        new TenantEndpointData(new TenantEndpointDataSpecifier()
            .setName("loglevel")
            .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
            .setEventName("ReadLogLevel")
            .setEventDescription(TENANT_GETLOGLEVELHANDLER_DESCRIPTION)
            .setAllowedMethods(HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData() {
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException {

        //
        // Define the return message.
        //
        final Level level = OSPRequestContext.getThreadLocal().getTenant().getLevel();
        // The level is read from the running tenant, not from its stored configuration.
        final LevelTransport msg = new LevelTransport(level);

        //
        // Send the level with an OK status.
        //
        UIResponder.response(msg, 200);

        //
        // Audit the get.
        //
        auditSuccess(getEndpointData(), level, null);
    }

}
