/*
 * Applies one log level, read from the PUT request by the base class, to every tenant and then to
 * system logging. It replies with no content and then audits the change with both the new and the
 * previous system level. The endpoint data is one static value shared by all instances and allows
 * only administrators.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.logging.OSPLogging;

import java.util.logging.Level;

/** This class sets the log level of the system and of all tenants
 * to the level given in the request.
 */
class SystemSetLogLevel extends LogLevelBase
{
	/**
	 * Description for the system log level end point.
	 */
	public static final String SYSTEM_SETLOGLEVELHANDLER_DESCRIPTION = 
		"Set the log level for the system.";
	
	private final static EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier().
			setName("loglevel").
			setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG).
			setEventName("SetLogLevel").
			setEventDescription(SYSTEM_SETLOGLEVELHANDLER_DESCRIPTION).
			setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS).
			setAllowedMethods(HttpUtil.HttpMethod.PUT));

	@Override public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}

	@Override public void handle() throws CoreRequestException
	{
		// The level is dereferenced on the next line, so this relies on getLevelFromRequest
		// returning a level or throwing.
		Level theLevel = getLevelFromRequest();
		OSPLogging.logInfo("Setting system and all tenant logging levels to " + theLevel.toString());
		// Captured before any level changes. Reading it after the system level is set would give
		// the new level, and the audit would record no change.
		Level theOriginalLevel = getSystemLogLevel();
		
		// Tenants are updated before the system. A tenant that throws stops the loop, so the
		// system level, the reply and the audit are all skipped.
		for(OSPTenant tenant : OSPContext.getOSPContext().getTenants())
		{
			tenant.setLogLevel(theLevel);
		}
		OSPLogging.setLogLevel(theLevel);
		UIResponder.noContentResponse();
		// The audit runs only after the reply has been sent, so a request that failed earlier is
		// never audited as a success.
		auditSuccess(getEndpointData(), theLevel, theOriginalLevel);
	}
}
