/*
 * Answers an administrator's GET with the current system log level, then writes an audit record
 * for the read.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;

import java.util.logging.Level;

/**
 * Handle get the system log level.
 */
class SystemGetLogLevel extends LogLevelBase
{
	/**
	 * Description for getting the system log level
	 */
	public static final String SYSTEM_GETLOGLEVELHANDLER_DESCRIPTION = "Get the log level for the system.";

	// Endpoint data

	private static final EndpointData ENDPOINT =
		new EndpointData( //
				new EndpointDataSpecifier() //
						.setName("loglevel")
						.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
						.setEventName("ReadLogLevel") //
						.setEventDescription(SYSTEM_GETLOGLEVELHANDLER_DESCRIPTION) //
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
		// getSystemLogLevel comes from LogLevelBase; the level is sent as a LevelTransport with
		// status 200.
		Level level = getSystemLogLevel();

		UIResponder.response(new LevelTransport(level), 200);

		// The audit runs after the response call, so it is reached only when sending the response
		// did not throw.
		auditSuccess(getEndpointData(), level, null);
	}
}
