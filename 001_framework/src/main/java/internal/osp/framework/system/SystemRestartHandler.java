/*
 * Serves the restart endpoint by loading the current system configuration from the configuration
 * cache, stopping the context if it is started, marking the whole configuration dirty and starting
 * the context with it, then replying with an XML response named "restart". The endpoint data is
 * one static value shared by all instances: administrators only, GET or PUT. A failure that
 * carries an outcome is logged and rethrown with that outcome as its reason; any other throwable
 * is wrapped without being logged here.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;

/** This class implements the system restart operation which includes stopping
 * all services, reading the current system configuration
 * and restarting all services.
 */
class SystemRestartHandler extends RequestEndpointImpl
{
	/**
	 * Description for the system restart end point.
	 */
	public static final String SYSTEM_RESTARTHANDLER_DESCRIPTION = 
		"Stop and restart the system.";
	
	private final static EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier().
			setName("restart").
			setTaxonomy(XdasTaxonomy.XDAS_AE_START_SYS).
			setEventName("RestartSystem").
			setEventDescription(SYSTEM_RESTARTHANDLER_DESCRIPTION).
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
			OSPConfigurationCache configCache = SetConfigurationUtil.getConfigCache();
			// Only the log message depends on the state at this point; whether to stop is decided
			// again after the configuration has loaded.
			if (OSPContext.getOSPContext().getState() == OSPContext.OSPComponentState.STATE_STARTED)
			{
				OSPLogging.logInfo("Stopping OSP system..."); 
			}
			else
			{
				OSPLogging.logInfo("Restarting OSP system..."); 
			}
			
			// The configuration is loaded before stop is called, so if loading throws, the running
			// system has not been stopped.
			SystemConfiguration configuration = configCache.get(OSPConfigurationCache.CURRENT, OSPContext.getOSPContext().getLoggerBootstrap()); 
			if (OSPContext.getOSPContext().getState() == OSPContext.OSPComponentState.STATE_STARTED)
			{
				OSPContext.getOSPContext().stop(false);
			}
			else
			{
				OSPLogging.logInfo("Starting OSP system..."); 
			}
			// Applied to the freshly loaded configuration immediately before it is handed to
			// start.
			configuration.getSystem().markAllDirty();
			OSPContext.getOSPContext().start(configuration);
			OSPLogging.logInfo("Restart complete for OSP system.");   
			// Reached only when start returns normally, so a reply always means the restart
			// finished.
			UIResponder.response(new OSPResponse("restart"), MediaType.APPLICATION_XML);
		}
		catch (CoreExceptionWithOutcome ex)
		{
			// The stack is logged here, and the exception's reason is kept as the outcome of the
			// request exception.
			StackUtil.logThrowable("System restart failed.", ex, OSPLogging.getLogger());
			throw new CoreRequestException(
				"System restart failed.", ex.getReason(), ex);
		}
		catch (Throwable ex)
		{
			// Other throwables, including Errors, are wrapped as they are and are not logged by
			// this handler.
			throw new CoreRequestException(ex);
		}
	}
}
