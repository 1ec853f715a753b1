package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.system.SystemResponseUtil;

/**
 * Handler for <code>get</code> tenant requests. This request allows query
 * of the current effective configuration for a tenant.
 *
 */
public class TenantGetEffectiveHandler extends RequestEndpointImpl {
    /**
     * Description of what this endpoint does.
     */
    public static final String TENANT_GETHANDLER_DESCRIPTION
            = "Get effective XML configuration for tenant ''{0}''";

    /**
     * Anyone allowed through the framework may read this, because no required authorization is
     * set, unlike the modifying endpoints.
     */
    private static final EndpointData ENDPOINT =
        new TenantEndpointData(new TenantEndpointDataSpecifier()
            .setName("get")
            .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
            .setEventName("GetConfiguration")
            .setEventDescription(TENANT_GETHANDLER_DESCRIPTION)
            .setAllowedMethods(HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData() {
        return ENDPOINT;
    }

    /**
     * Processes the request by responding with the tenant's effective
     * configuration as XML.
     *
     * @throws CoreRequestException Request failed
     */
    @Override
    public void handle() throws CoreRequestException {

        //
        // Always send the full tenant configuration as XML.
        //
        final CFGOTenant element = 
                OSPRequestContext.getThreadLocal()
                .getTenant()
                .getTenantConfiguration();
        // This always answers with the tenant's whole effective configuration as XML. There is no
        // filtering and no alternative format.
        final OSPResponse response = new OSPResponse("get",
                SystemResponseUtil.newGetResponse(element));
        UIResponder.response(response, MediaType.APPLICATION_XML);
    }
}
