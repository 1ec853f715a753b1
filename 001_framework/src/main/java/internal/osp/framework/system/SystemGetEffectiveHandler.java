/*
 * Answers an administrator's GET with the effective XML configuration, covering the framework, its
 * tenants and their services.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;

/**
 * This class responds to an OSP GET operation on the deployment system.
 */
class SystemGetEffectiveHandler extends RequestEndpointImpl
{
	/**
	 * Description for getting the system
	 */
	public static final String SYSTEM_GETHANDLER_DESCRIPTION =
		"Get effective XML system configuration. The OSP Framework and all tenants and their respective services.";

	// Endpoint data

	private static final EndpointData ENDPOINT =
		new EndpointData( //
				new EndpointDataSpecifier() //
						.setName("get")
						.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
						.setEventName("GetConfiguration") //
						.setEventDescription(SYSTEM_GETHANDLER_DESCRIPTION) //
						.setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS) //
						.setAllowedMethods(HttpUtil.HttpMethod.GET) //
		);

	@Override
	public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}

	@Override
	public void handle()
		throws CoreRequestException
	{
		// The configuration is taken from the running OSP context, not from the configuration
		// cache that a PUT writes.
		final OSPContext ctx = OSPContext.getOSPContext();

		// SystemResponseUtil builds the body from that configuration, which is wrapped in an
		// OSPResponse named "get" and sent as XML.
		UIResponder.response(
			new OSPResponse("get", SystemResponseUtil.newGetResponse(ctx.getConfig())),
			MediaType.APPLICATION_XML);
	}
}
