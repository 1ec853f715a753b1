/*
 * Sets the system's file loggers and then each tenant's to their most verbose level, and replies
 * with an XML response named "verboseLogging". The endpoint data is one static value shared by all
 * instances: administrators only, GET or PUT. Unlike the revert endpoint, nothing is caught here,
 * so any exception goes straight to the caller.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;

/** This class will inform all file loggers to log out everything,
 * that is, to use the most verbose logging level.
 */
class SystemVerboseLoggingHandler extends RequestEndpointImpl
{
	/**
	 * Description for the system verbose logging end point.
	 */
	public static final String SYSTEM_VERBOSELOGGINGHANDLER_DESCRIPTION = 
		"Set all file logging drivers to the most verbose level.";
	
	private final static EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier().
			setName("verboseLogging").
			setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_PROCESS_CONTEXT).
			setEventName("SetVerboseLogging").
			setEventDescription(SYSTEM_VERBOSELOGGINGHANDLER_DESCRIPTION).
			setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS).
			setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.PUT));

	@Override public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}

	@Override public void handle() throws CoreRequestException
	{
		// The system is changed before the tenants. If it throws, no tenant is changed and no
		// reply is sent.
		OSPLogging.setAllFileLoggersToMostVerboseLevel();
		// A tenant that throws leaves the tenants after it at their current levels, and the reply
		// is skipped.
		for(OSPTenant tenant : OSPContext.getOSPContext().getTenants())
		{
			tenant.setAllFileLoggersToMostVerboseLevel();
		}
		UIResponder.response(new OSPResponse("verboseLogging"), MediaType.APPLICATION_XML);
	}
}
