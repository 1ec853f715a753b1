/*
 * Serves the monitoring endpoint: resolveHandler wraps an inner endpoint that declares the
 * required authorization and allowed methods, then routes a GET or POST on the "monitor" token to
 * handleGetMonitor. That method picks one of three scopes from the thread-local request context:
 * system-wide, one tenant, or one service. For each scope it builds a map of supporting objects,
 * writes identification lines and the monitoring output into one buffer, and sends it as HTML or
 * text. Access falls back to a configuration file in WEB-INF; it is reloaded at most every five
 * minutes, and its state is shared across all instances under one static lock.
 */
package internal.osp.framework.monitor;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil.HttpMethod;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.exception.OSPMethodNotAllowedException;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.EndpointWrapper;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.HasRequiredAuthorization;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpoint;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorIncomingHTTP;
import internal.osp.framework.monitoring.MonitorLastNRequests;
import internal.osp.framework.monitoring.MonitorOSPThrottle;
import internal.osp.framework.monitoring.MonitorSockets;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.OSPMonitoring;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.framework.monitoring.datasetimpl.osp.OSPDataSetRootImpl;
import internal.osp.framework.monitoring.datasetimpl.tenant.TenantDataSetRootImpl;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class OSPMonitorHandler extends OSPHandler
{
	/**
	 * The path token that routes requests to this handler.
	 */
	public static final String URL_HANDLER_PATH_TOKEN = "m";

	private static final int MAX_VERSION = 1;

	/** Monitor token that should be used everywhere this value is referenced **/
	public static final String MONITOR = "monitor";

	/** Configuration file for monitor and its reload interval **/
	private static final String NIDPMONITOR_CONFIGURATION_FILE_NAME = "ospmonitor.txt";
	/**
	 * 5 * 60 * 1000 = 300000 milliseconds, the minimum gap between configuration reloads.
	 */
	private static final long NIDPMONITOR_CONFIGURATION_LOAD_INTERVAL_MAXIMUM = 5 * 60 * 1000;
	/**
	 * A configuration line equal to this value enables access for any user instead of being added
	 * to the user list.
	 */
	private static final String NIDPMONITOR_ANY_USER_ACCESS_URI = "urn:novell:osp:monitor:anyaccess";

	private static final XdasTaxonomy EVENT_TAXONOMY = XdasTaxonomy.XDAS_AE_QUERY_PROCESS_CONTEXT;
	private static final String EVENT_NAME = "Monitor";

	private static final Collection<? extends HttpMethod> ALLOWED_METHODS = CollectionUtil.finalCollection(HttpMethod.GET, HttpMethod.POST);
	private static final String OSP_DESC = "Monitor data for the system.";
	/**
	 * MessageFormat treats a doubled quote as a literal quote, so tenant "t1" gives "Monitor data
	 * for tenant 't1'".
	 */
	private static final String TEMPLATE_TENANT_DESC = "Monitor data for tenant ''{0}''";
	/**
	 * The argument order is tenant then service, so tenant "t1" and service "s1" give "Heartbeat
	 * data for service 's1' under tenant 't1'".
	 */
	private static final String TEMPLATE_SERVICE_DESC = "Heartbeat data for service ''{1}'' under tenant ''{0}''";
	/**
	 * Used only as the lock object guarding the three static configuration fields below.
	 */
	private static final String NIDPMONITOR_SEMAPHOR = "";
	/**
	 * Starts at zero, so the first access check always finds the interval elapsed and loads the
	 * file.
	 */
	private static long g_lLastConfigurationLoadTime = 0l;
	private static boolean g_bAnyUserAccess = false;
	/**
	 * Replaced with a new list on each reload rather than cleared.
	 */
	private static Collection<String> g_userAccessList = new ArrayList<String>();
	
	/** Supporting Object tag for adding the resource group ID */
	public static final String SUPPORTING_OBJECT_TAG_RESOURCE_GROUP_ID = "ResourceGroupId";

	/** Method : OSPMonitorHandler() */
	public OSPMonitorHandler() throws CoreRequestException
	{
		super();
	}

	/** Method : getMaxVersion() */
	@Override
	public int getMaxVersion()
	{
		return OSPMonitorHandler.MAX_VERSION;
	}

	/** Method : resolveHandler() */
	@Override
	protected HasRequestHandler resolveHandler() throws CoreRequestException
	{
		// A new endpoint per resolution; all request state is read from the thread-local context
		// when it runs.
		EndpointImpl endpoint = new EndpointImpl();
		return new EndpointWrapper(endpoint);
	}

	/** @see internal.osp.framework.handler.OSPHandler#getDefaultContentType() */
	@Override
	protected MediaType getDefaultContentType()
	{
		return MediaType.TEXT_HTML;
	}

	/** Handle the get of the monitor */
	private void handleGetMonitor()
	{
		// Access is granted if the "Monitor" entry point is reported as controlled, or the config
		// file enables any user; because of short-circuiting, the config is only checked and
		// reloaded when the first test fails, and otherwise the response is 403.
		if((OSPContext.getOSPContext().isEntryPointControlled(EVENT_NAME)) || (isAnyMonitorUserAccessAllowed()))
		{
			// Falls back to an empty device id when the context or its device id is null, so the
			// id lines never print null.
			String strDeviceId = "";
			OSPContext ospContext = OSPContext.getOSPContext();
			if (null != ospContext && null != ospContext.getDeviceId())
				strDeviceId = ospContext.getDeviceId();

			try
			{
				// With no tenant in the request, the system-wide data set is reported, using the
				// system monitors held by OSPContext.
				if(!OSPRequestContext.getThreadLocal().tenantExists())
				{
					Map<String, Object> objectMap = new HashMap<String, Object>();
					objectMap.put(HttpServletRequest.class.getName(), getRequest());
					objectMap.put(HttpServletResponse.class.getName(), getResponse());
					objectMap.put(MonitorIncomingHTTP.class.getName(), OSPContext.getOSPContext().getIncomingHTTPMonitor());
					objectMap.put(MonitorLastNRequests.class.getName(), OSPContext.getOSPContext().getLastRequestMonitor());
					objectMap.put(MonitorOSPThrottle.class.getName(), OSPContext.getOSPContext().getOSPThrottleMonitor());
					objectMap.put(OSPContext.class.getName(), OSPContext.getOSPContext());
					objectMap.put(MonitorSystemEvents.class.getName(), MonitorSystemEvents.getInstance());
					objectMap.put(MonitorSockets.class.getName(), MonitorSockets.getInstance());
					// The system scope uses the resource manager's own group id, while the service
					// scope builds one from device, tenant and service ids.
					objectMap.put(SUPPORTING_OBJECT_TAG_RESOURCE_GROUP_ID, OSPContext.getOSPContext().getOSPResourceManager().getGroupId());

					StringBuilder returnBuffer = new StringBuilder(512);
					Map<String, String[]> parameters = OSPMonitoring.handleParameters(getRequest(), getResponse());
					// The output type comes from the parsed monitoring path, so it must be
					// resolved before the pre-command and the identification lines, which format
					// according to it.
					MonitoringParsedPath mpp = new MonitoringParsedPath(new OSPDataSetRootImpl().getDataSet(objectMap));
					MediaType outputType = mpp.getOutputType();
					OSPMonitoring.handlePreCommand(getRequest(), getResponse(), parameters, outputType, returnBuffer);
					// Each identification line is a bracketed label, a type-specific separator,
					// the value and a type-specific line end.
					returnBuffer.append("[deviceId]").append(OSPMonitoringUtil.getSeparator(outputType)).append(strDeviceId).append(OSPMonitoringUtil.getLineEnd(outputType));

					OSPMonitoring.handle(returnBuffer, parameters, outputType, objectMap, mpp);
					OSPMonitoring.handlePostCommand(getRequest(), getResponse(), parameters, outputType, returnBuffer);
					// HTML output gets an HTML response; every other type is sent as plain text.
					if (MediaType.Type.HTML == outputType.getType())
						UIResponder.htmlResponse(returnBuffer.toString());
					else
						UIResponder.textResponse(returnBuffer.toString());
				}
				else
				{
					OSPTenant tenant = OSPRequestContext.getThreadLocal().getTenant();
					// Joined once with ", " and reused by both the tenant and the service
					// branches.
					String htmlInterfaces = StringUtil.toSingleString(tenant.getInterfaceDescriptions(), ", ");
					if(!OSPRequestContext.getThreadLocal().serviceExists())
					{
						Map<String, Object> objectMap = new HashMap<String, Object>();
						objectMap.put(HttpServletRequest.class.getName(), getRequest());
						objectMap.put(HttpServletResponse.class.getName(), getResponse());
						// The tenant branch uses the tenant's own incoming HTTP monitor instead of
						// the system-wide one.
						objectMap.put(MonitorIncomingHTTP.class.getName(), OSPRequestContext.getThreadLocal().getTenant().getIncomingHTTPMonitor());
						objectMap.put(MonitorSystemEvents.class.getName(), MonitorSystemEvents.getInstance());
						objectMap.put(OSPTenant.class.getName(), tenant);

						StringBuilder returnBuffer = new StringBuilder(512);

						Map<String, String[]> parameters = OSPMonitoring.handleParameters(getRequest(), getResponse());
						// Same sequence as the system branch, but rooted at the tenant data set
						// and adding interface and tenant id lines.
						MonitoringParsedPath mpp = new MonitoringParsedPath(new TenantDataSetRootImpl().getDataSet(objectMap));
						MediaType monitoringType = mpp.getOutputType();
						OSPMonitoring.handlePreCommand(getRequest(), getResponse(), parameters, monitoringType, returnBuffer);
						returnBuffer.append("[interfaces]").append(OSPMonitoringUtil.getSeparator(monitoringType)).append(htmlInterfaces).append(OSPMonitoringUtil.getLineEnd(monitoringType));
						returnBuffer.append("[deviceId]").append(OSPMonitoringUtil.getSeparator(monitoringType)).append(strDeviceId).append(OSPMonitoringUtil.getLineEnd(monitoringType));
						returnBuffer.append("[tenantId]").append(OSPMonitoringUtil.getSeparator(monitoringType)).append(tenant.getId()).append(OSPMonitoringUtil.getLineEnd(monitoringType));
						OSPMonitoring.handle(returnBuffer, parameters, monitoringType, objectMap, mpp);
						OSPMonitoring.handlePostCommand(getRequest(), getResponse(), parameters, monitoringType, returnBuffer);
						if (MediaType.Type.HTML == monitoringType.getType())
							UIResponder.htmlResponse(returnBuffer.toString());
						else
							UIResponder.textResponse(returnBuffer.toString());
					}
					else
					{
						// Monitoring for an individual service
						OSPService service = OSPRequestContext.getThreadLocal().getService();

						Map<String, Object> objectMap = new HashMap<String, Object>();
						objectMap.put(HttpServletRequest.class.getName(), getRequest());
						objectMap.put(HttpServletResponse.class.getName(), getResponse());
						// The service is keyed by its runtime class name, so its monitor method
						// can look itself up in the map.
						objectMap.put(service.getClass().getName(), service);
						objectMap.put(OSPTenant.class.getName(), tenant);
						objectMap.put(SUPPORTING_OBJECT_TAG_RESOURCE_GROUP_ID, ResourceManager.buildResourceGroupId(strDeviceId, tenant.getId(), service.getId()));

						StringBuilder monitorBuffer = new StringBuilder(512);
						Map<String, String[]> parameters = OSPMonitoring.handleParameters(getRequest(), getResponse());
						// No parsed path exists in the service scope, so the output type is taken
						// from MonitoringParsedPath.getMonitoringType() instead.
						MediaType monitoringType = MonitoringParsedPath.getMonitoringType();
						OSPMonitoring.handlePreCommand(getRequest(), getResponse(), parameters, monitoringType, monitorBuffer);
						monitorBuffer.append("[interfaces]").append(OSPMonitoringUtil.getSeparator(monitoringType)).append(htmlInterfaces).append(OSPMonitoringUtil.getLineEnd(monitoringType));
						monitorBuffer.append("[deviceId]").append(OSPMonitoringUtil.getSeparator(monitoringType)).append(strDeviceId).append(OSPMonitoringUtil.getLineEnd(monitoringType));
						monitorBuffer.append("[tenantId]").append(OSPMonitoringUtil.getSeparator(monitoringType)).append(tenant.getId()).append(OSPMonitoringUtil.getLineEnd(monitoringType));
						monitorBuffer.append("[serviceId]").append(OSPMonitoringUtil.getSeparator(monitoringType)).append(service.getId()).append(OSPMonitoringUtil.getLineEnd(monitoringType));
						// The service writes its own monitoring data into the buffer, between the
						// shared pre- and post-command steps.
						service.monitor(monitorBuffer, parameters, monitoringType, objectMap);
						OSPMonitoring.handlePostCommand(getRequest(), getResponse(), parameters, monitoringType, monitorBuffer);
						if (MediaType.Type.HTML == monitoringType.getType())
							UIResponder.htmlResponse(monitorBuffer.toString());
						else
							UIResponder.textResponse(monitorBuffer.toString());
					}
				}
			}
			catch (Exception monitorException)
			{
				// Any exception from the three branches becomes a 500 response carrying the
				// exception text.
				UIResponder.errorResponse("Unexpected exception: " + monitorException.toString(), 500);
			}
		}
		else
			UIResponder.errorResponse("Monitoring Forbidden", 403);
	}

	/**
	 * isLoadMonitorConfigRequired - determine whether or not enough time has elapsed to reload the configuration
	 *
	 * @return true if configuration should be reloaded - false otherwise
	 */
	@SuppressWarnings("boxing")
	private static boolean isLoadMonitorConfigRequired()
	{
		// Holds the lock so the timestamp read matches the one loadMonitorConfig writes.
		synchronized (NIDPMONITOR_SEMAPHOR)
		{
			long lNow = System.currentTimeMillis();
			long lDiffTime = lNow - g_lLastConfigurationLoadTime;
			// Example: with a last load 120000 ms ago, 120000 is not above 300000, so this returns
			// false and logs "Next Check in 180000 millis."
			if (lDiffTime > NIDPMONITOR_CONFIGURATION_LOAD_INTERVAL_MAXIMUM)
			{
				return true;
			}

			OSPLogging.logTrace("Monitoring Configuration File Check NOT Required. Next Check in " + (NIDPMONITOR_CONFIGURATION_LOAD_INTERVAL_MAXIMUM - lDiffTime) + " millis.");
			return false;
		}
	}

	/**
	 * loadMonitorConfig - Load the monitor configuration file from WEB-INF to determine whether any user access is enabled
	 * and which users are listed
	 */
	private void loadMonitorConfig()
	{
		synchronized (NIDPMONITOR_SEMAPHOR)
		{
			// The timestamp is set before reading, so a missing or unreadable file still waits a
			// full interval before the next attempt.
			g_lLastConfigurationLoadTime = System.currentTimeMillis();
			// State is reset first, so removing the file or its any-access line takes effect on
			// the next reload.
			g_bAnyUserAccess = false;
			g_userAccessList = new ArrayList<String>();

			try
			{
				// The file is looked up only in the WEB-INF directory reported by OSPContext.
				File fConfig = new FilePathBuilder(OSPContext.getOSPContext().getWebInfDirectory()).append(NIDPMONITOR_CONFIGURATION_FILE_NAME).toFile();
				if (fConfig.exists())
				{
					try(BufferedReader fReader = new BufferedReader(new FileReader(fConfig)))
					{
						String sLine = fReader.readLine();

						// Load the entire file into the collection
						while (null != sLine)
						{
							// Lines are trimmed before comparison, so surrounding whitespace does
							// not stop the any-access value from matching.
							sLine = sLine.trim();

							// The special "any access" URN enables access for any user
							if (sLine.equals(NIDPMONITOR_ANY_USER_ACCESS_URI))
							{
								g_bAnyUserAccess = true;
								OSPLogging.logTrace("Monitoring Any Access Enabled");
							}
							else
							{
								g_userAccessList.add(sLine);
								OSPLogging.logTrace("Monitoring Access Enabled for DN: " + sLine);
							}

							// Read next line
							sLine = fReader.readLine();
						}
					}
				}
				else
				{
					OSPLogging.logTrace("No ospmonitor.txt file found!");
				}
			}
			catch (Throwable tFatal)
			{
				// Any failure is logged only at trace level and leaves the state as reset above,
				// with any-user access off.
				OSPLogging.logTrace("Error attempting to configure Monitor from Config File: " + tFatal.toString());
			}
		}
	}

	/**
	 * isAnyMonitorUserAccessAllowed - reload the configuration if required and report whether any user access is enabled
	 *
	 * @return true if any user may access the monitor
	 */
	private boolean isAnyMonitorUserAccessAllowed()
	{
		// Java locks are reentrant, so the check and reload run as one atomic step while the
		// nested methods take the same lock again.
		synchronized (NIDPMONITOR_SEMAPHOR)
		{
			if (isLoadMonitorConfigRequired())
			{
				loadMonitorConfig();
			}
			return g_bAnyUserAccess;
		}
	}

	/** Adds the monitor configuration state to the handler description */
	@Override
	public StringBuilder buildString(StringBuilder sb, int depth)
	{
		sb = super.buildString(sb, depth);
		// Reads the static fields without taking the lock, so the printed values may be
		// mid-reload.
		StringUtil.toString(sb, "Last configuration load time", XMLUtil.xmlEncodeDate(g_lLastConfigurationLoadTime), depth + 1);
		StringUtil.toString(sb, "Any user access", Boolean.valueOf(g_bAnyUserAccess), depth + 1);
		StringUtil.toString(sb, "User", g_userAccessList, depth + 1);

		return sb;
	}

	/** Class : EndpointImpl */
	private class EndpointImpl implements RequestEndpoint
	{
		/** Method : getEndpointData() */
		@Override
		public EndpointData getEndpointData()
		{
			OSPRequestContext context = OSPRequestContext.getThreadLocal();
			// Requests under a tenant require tenant administrators; system-level requests require
			// system administrators.
			Collection authorizedClasses = (context.tenantExists() ? HasRequiredAuthorization.ADMINISTRATORS : OSPHandler.OSP_ADMINISTRATORS);

			String eventDesc;
			// The service case is tested first so a service request gets the heartbeat description
			// rather than the tenant one.
			if (OSPRequestContext.getThreadLocal().serviceExists())
				eventDesc = MessageFormat.format(TEMPLATE_SERVICE_DESC, context.getTenant().getId(), context.getService().getId());
			else if (context.tenantExists())
				eventDesc = MessageFormat.format(TEMPLATE_TENANT_DESC, context.getTenant().getId());
			else
				eventDesc = OSP_DESC;

			// The endpoint is named after the first path element of the request, and only GET and
			// POST are declared as allowed.
			return new EndpointData((new EndpointDataSpecifier()).setName(OSPRequestContext.getThreadLocal().getFirstPathElement())
				.setTaxonomy(OSPMonitorHandler.EVENT_TAXONOMY)
				.setEventDescription(OSPMonitorHandler.EVENT_NAME)
				.setEventDescription(eventDesc)
				.setRequiredAuthorization(authorizedClasses)
				.setAllowedMethods(OSPMonitorHandler.ALLOWED_METHODS));
		}

		/** Method : handle() */
		@Override
		public void handle() throws CoreRequestException
		{
			OSPRequestContext context = OSPRequestContext.getThreadLocal();
			String path = context.getFirstPathElement();
			HttpMethod method = context.getRequestType();

			// The token match ignores case, so "Monitor" is accepted; any other token gives a
			// not-found error.
			if (OSPMonitorHandler.MONITOR.equalsIgnoreCase(path))
			{
				if (method == HttpMethod.GET || method == HttpMethod.POST)
				{
					handleGetMonitor();
				}
				else
				{
					// Other methods get an Allow header listing GET and POST before the
					// method-not-allowed exception is thrown.
					DeuceSet<HttpMethod> allowedOperations = new DeuceSet<HttpMethod>(HttpMethod.GET, HttpMethod.POST);
					ServletHttpUtil.addAllow(getResponse(), allowedOperations);
					throw new OSPMethodNotAllowedException(allowedOperations);
				}
			}
			else
			{
				throw new OSPNotFoundException("Token " + path + " not found.");
			}
		}

		/** Method : getLoggableName() */
		@Override
		public String getLoggableName()
		{
			// Delegates to the enclosing handler, so log entries carry the handler's name.
			return OSPMonitorHandler.this.getLoggableName();
		}

		/** Delegates to the enclosing handler */
		@Override
		public StringBuilder buildString(StringBuilder sb, int depth)
		{
			// Delegates so the endpoint's description includes the monitor configuration state
			// added by the outer buildString.
			return OSPMonitorHandler.this.buildString(sb, depth);
		}
	}

}
