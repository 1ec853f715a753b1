/*
 * Routes each system request to a handler using the current thread's request context and path. A
 * service, then a tenant, takes precedence over any path matching. After that, the cluster path, a
 * trailing health element and a two-element start path are checked in turn. Everything else is
 * looked up in a fixed table of system endpoints, and responses default to XML.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointWrapper;
import internal.osp.framework.handler.HandlerMap;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.system.cluster.SystemClusterHandler;
import internal.osp.framework.system.tenant.TenantConfigPostHandler;
import internal.osp.framework.system.tenant.TenantStartHandler;
import internal.osp.framework.system.tenant.TenantSystemRequestHandler;
import internal.osp.framework.system.tenant.service.ServiceSystemRequestHandler;

/**
 * Processes system operations.
 */

public class OSPSystemHandler extends OSPHandler
{
	public static final String URL_HANDLER_PATH_TOKEN = "s";

	/**
	 * Reported by getMaxVersion as the highest supported version.
	 */
	private static final int MAX_VERSION = 1;
	
    public static final String LIST = "list";
    public static final String SET = "set";
    public static final String GET = "get";
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String RESTART = "restart";
    public static final String HEALTH = "health";
    public static final String SETLOGGING = "setLogging";
    public static final String VERBOSELOGGING = "verboseLogging";
    public static final String REVERTLOGGING = "revertLogging";
    public static final String VALIDATE = "validate";
    public static final String RESOURCE_MAP = "resourceMap";
    public static final String RELOAD = "reload";
    public static final String TLS_CLIENT_CERTIFICATE = "tlsClientCertificate";
    public static final String PING = "ping";

    /**
     * Built once when the class loads, so these endpoint instances are shared by every request
     * this class routes.
     */
    private static final HandlerMap SYSTEM_ENDPOINTS = new HandlerMap
    (
    	new SystemListHandler(),
    	new SystemConfigPostHandler(),
    	new SystemConfigGetHandler(),
    	new SystemGetEffectiveHandler(),
    	new SystemConfigPutHandler(),
    	new SystemRestartHandler(),
    	new SystemHealthHandler(),
    	new SystemVerboseLoggingHandler(),
    	new SystemRevertLoggingHandler(),
    	new SystemGetLogLevel(),
    	new SystemSetLogLevel(),
    	new SystemValidateHandler(),
    	new SystemResourceMapHandler(),
    	new SystemTlsClientCertHandler(),
    	new SystemReloadHandler(),
    	new SystemPingHandler(),
    	new SystemGetMemStatus(),
    	new SystemLivenessCheck(),
    	new TenantConfigPostHandler()
    );

    public OSPSystemHandler() throws CoreRequestException
    {
    }

    @Override
    public int getMaxVersion()
    {
    	return( MAX_VERSION );
    }
    
    /**
     * The order of checks matters: a request with a service or a tenant is never routed by its
     * path.
     */
    @Override
    protected HasRequestHandler resolveHandler() throws CoreRequestException
    {
        OSPRequestContext req = OSPRequestContext.getThreadLocal();
        if( req.serviceExists() )
        {
            return( new ServiceSystemRequestHandler() );
        }
        if( req.tenantExists() )
        {
            return( new TenantSystemRequestHandler().resolveHandler() );
        }
        // The cluster match ignores case and looks only at the first path element.
        if( SystemClusterHandler.path().equalsIgnoreCase( req.getFirstPathElement() ))
        {
            return( new SystemClusterHandler() );
        }
        if( HEALTH.equals( req.getLastPathElement() ))
        {
        	// For health, the lookup gets one less than the path element count, for example 2 for
        	// a three-element path.
        	return( new EndpointWrapper( SYSTEM_ENDPOINTS.getEndpoint( req.getPathElementCount() - 1 )));
        }
        // Requires exactly two path elements; start at any other depth falls through to the table
        // lookup.
        if( START.equals( req.getLastPathElement() ) && (req.getPathElementCount() == 2) )
        {
        	return( new EndpointWrapper( new TenantStartHandler() ));
        }
        
		return( new EndpointWrapper( SYSTEM_ENDPOINTS.getEndpoint() ));
    }
    
    @Override
    protected MediaType getDefaultContentType()
    {
        return( MediaType.APPLICATION_XML );
    }
}
