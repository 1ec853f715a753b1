/*
 * Answers GET ping with an empty no-content response and does no other work, so a reply only shows
 * that requests reach this endpoint.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.RequestEndpointImpl;

/**
 * Handler for system ping.
 */
public class SystemPingHandler extends RequestEndpointImpl {

    private static final String SYSTEM_PING_DESCRIPTION = "Ping the system to determine status.";

    /**
     * No setRequiredAuthorization call is made here, so the specifier's default applies.
     */
    private static final EndpointData ENDPOINT = new EndpointData(
            new EndpointDataSpecifier()
            .setName("ping")
            .setTaxonomy( XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
            .setEventName("Ping")
            .setEventDescription( SYSTEM_PING_DESCRIPTION)
            .setAllowedMethods(HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData(){
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException {
        UIResponder.noContentResponse();
    }

}
