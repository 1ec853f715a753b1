/*
 * Resets file logging levels for the system first and then for each tenant known to the context,
 * and replies with an XML response named "revertLogging". The endpoint data is one static value
 * shared by all instances: administrators only, GET or PUT. A CoreException does not propagate; it
 * becomes a 500 error response.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreException;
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

import java.util.logging.Level;

/** This class will revert all file logging drivers back to each file logging driver's
 * configured value.
 */
class SystemRevertLoggingHandler extends RequestEndpointImpl
{
	/**
	 * Description for the system revert logging end point.
	 */
	public static final String SYSTEM_REVERTLOGGINGHANDLER_DESCRIPTION = 
		"Revert all file logging drivers to each driver's configured level.";
	
	private final static EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier().
			setName("revertLogging").
			setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_PROCESS_CONTEXT).
			setEventName("RevertLogging").
			setEventDescription(SYSTEM_REVERTLOGGINGHANDLER_DESCRIPTION).
			setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS).
			setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.PUT));

	@Override public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}

	@Override public void handle() throws CoreRequestException
	{
		try
		{
			// The system is reverted before the tenants. If it throws, no tenant is touched. If a
			// tenant throws, the tenants after it keep their current levels.
			OSPLogging.revertAllFileLoggersToOriginalLevel();
			for(OSPTenant tenant : OSPContext.getOSPContext().getTenants())
			{
				tenant.revertAllFileLoggersToOriginalLevel();
			}
			
			UIResponder.response(new OSPResponse("revertLogging"), 
				MediaType.APPLICATION_XML);
		}
		catch (CoreException ex)
		{
			// The error body is the exception's loggable message, resolved with newline separators
			// at SEVERE. The call returns normally after sending it, so the success response is
			// never sent.
			UIResponder.errorResponse(ex.resolveLoggableMessage(0, "\n", Level.SEVERE),
				500);
		}
	}
}
