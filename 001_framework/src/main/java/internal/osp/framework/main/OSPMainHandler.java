package internal.osp.framework.main;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.exception.OSPServiceNotFoundException;
import internal.osp.framework.exception.OSPTenantNotFoundException;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.OSPHandler;

/** The main handler operation used.  The first part of URI that isn't tenant or osp specific.  This simply routes to the correct handler within each handler context */
public class OSPMainHandler extends OSPHandler
{
	/**
	 * Path token that routes requests to this handler.
	 */
	public static final String URL_HANDLER_PATH_TOKEN = "a";
		
	private static final int MAX_VERSION = 1;
	
	public OSPMainHandler() throws CoreRequestException
	{
		super();
	}
	
	@Override public int getMaxVersion()
	{
		return OSPMainHandler.MAX_VERSION;
	}
	
	/** @see internal.osp.framework.handler.OSPHandler#resolveHandler() */
	@Override protected HasRequestHandler resolveHandler() throws CoreRequestException
	{
		// There is no null check, so this handler expects the request context to be bound before
		// it resolves.
		OSPRequestContext context = OSPRequestContext.getThreadLocal();

		// If a requested tenant doesn't exist, then object not found
		if (!context.tenantExists())
		{
			String pathElement = context.getFirstPathElement();
			// The tenant check must come first, since the service check and getTenant below depend
			// on a resolved tenant.
			throw new OSPTenantNotFoundException("Not found: " + pathElement, pathElement);
		}
		
		// If a service in the tenant handler doesn't exist, then object not found
		if (!context.serviceExists())
		{
			String pathElement = context.getFirstPathElement();
			// Both errors report the first path element, the segment that failed to resolve.
			throw new OSPServiceNotFoundException("Not found: " + pathElement, pathElement);
		}
		
		// 	Resolve the particular service handler and return.
		OSPTenant tenant = context.getTenant();
		OSPService service = context.getService();
		// Routing is left to the tenant, which maps the service to its own handler.
		return tenant.getHandler(service);
	}
	
	/** @see internal.osp.framework.handler.OSPHandler#getDefaultContentType() */
	@Override protected MediaType getDefaultContentType()
	{
		return MediaType.APPLICATION_JSON;
	}
}
