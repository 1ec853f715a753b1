package internal.osp.oidp.service.servlets.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.cache.CachedResource;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;

/**
 * Support for the GET operation on {@link CachedResource} objects.
 */
public class ResourceHandler extends BaseHandler {

	/**
	 * The name of the URL action for this handler.<p>
	 */
	public static final String NAME = "resource";  //$NON-NLS-1$
	
	
	/**
	 * Upper bound on the advertised lifetime, so max-age never exceeds 86400 seconds even when the
	 * resource has no expiration.
	 */
	private static final long MAX_MAX_AGE = 24L * 60L * 60L * 1000L;  // 24 hours in milliseconds
		
	
	/**
	 * @see #getEndpointData()
	 */
	private static final EndpointData ENDPOINT_DATA = new EndpointData(
			
			new EndpointDataSpecifier()
			.setName(NAME)
			.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_DATA_ITEM_CONTENTS)
			.setEventName("GetResource") //$NON-NLS-1$
			.setEventDescription("Get a cached authentication service resource.") //$NON-NLS-1$
			.setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.HEAD));
	
	
	
	/**
	 * Initializes a new instance.<p>
	 * 
	 * @param service  the {@link NIDPAuthenticationService} associated with this handler.<p>
	 */
	ResourceHandler(NIDPAuthenticationService service) {
		super(NAME, service);		
	}

	
	@Override
	public EndpointData getEndpointData()
		throws CoreRequestException
	{
		return ENDPOINT_DATA;		
	}

	
	@Override
	public boolean processRequest()
		throws Exception
	{
		try (
			LogMessageBuilder	message = new LogMessageBuilder(
				Level.FINER,
				Level.FINEST,
				getService().getLogging()))
		{
			try
			{				
				OSPRequestContext requestCtx = OSPRequestContext.getThreadLocal();
				
				StringUtil.labelTerse(message, "Processing resource request", 0); //$NON-NLS-1$
				
				// Get the cache key:
				String identifier = requestCtx.getNthPathElement(1);
				StringUtil.toStringTerse(message, "Identifier", identifier, 1); //$NON-NLS-1$
				if (!StringUtil.isDefined(identifier))
				{
					throw new OSPNotFoundException("Missing resource identifier"); //$NON-NLS-1$
				}
				
				// Look it up:
				CachedResource resource = getService().getCache().getResource(identifier);
				// Resources marked private to the server are answered exactly like missing ones,
				// so a client cannot tell that they exist.
				if ((null == resource) || resource.isOspPrivate())
				{
					throw new OSPNotFoundException("Not found: " + identifier); //$NON-NLS-1$
				}
				
				// Make sure the accept criteria is met:
				Collection<?> acceptList = requestCtx.getAcceptTypes();
				// An empty or absent Accept list accepts anything; otherwise the stored media type
				// must appear in it exactly, or the reply is 406.
				if (!CollectionUtil.isEmpty(acceptList) && !acceptList.contains(resource.getMediaType()))
				{
					throw new CoreRequestException(
						"No acceptable media type", //$NON-NLS-1$
						XdasOutcome.XDAS_OUT_FAILURE, 
						406);
				}
								
				// Determine when this expires	
				long currentTime = System.currentTimeMillis();
				// Long.MAX_VALUE stands for no expiration; the cap below reduces it to MAX_MAX_AGE
				// before it is used.
				long maxAge = Long.MAX_VALUE;
				if (resource.getExpiration() > 0)
				{					
					maxAge = resource.getExpiration() - currentTime;
					// An already expired entry is reported as not found rather than served with a
					// negative max-age.
					if (maxAge < 0)
					{
						throw new OSPNotFoundException("Not found: " + identifier); //$NON-NLS-1$
					}										
				}
				
				if (maxAge > MAX_MAX_AGE)
				{
					maxAge = MAX_MAX_AGE;
				}
				
				// Set cache control						
				StringBuilder cacheControl = new StringBuilder();
				
				// "private" is always sent, so shared caches never store the resource whatever its
				// lifetime.
				cacheControl.append("private").append(", "); //$NON-NLS-1$ //$NON-NLS-2$
				if (resource.isClientNoStore())
				{
					cacheControl.append("no-store") //$NON-NLS-1$
						.append(", ") //$NON-NLS-1$
						.append("no-cache") //$NON-NLS-1$
						.append(", ") //$NON-NLS-1$
						.append("max-age") //$NON-NLS-1$
						.append('=')
						.append(0);
					
					// Also send the Pragma header:
					requestCtx.getUIResponder().setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
				{
					// maxAge is in milliseconds; e.g. 90500 ms left gives max-age=90, truncated
					// toward zero.
					cacheControl.append("max-age") //$NON-NLS-1$
						.append('=')
						.append(maxAge / 1000);  // as s
				}
								
				requestCtx.getUIResponder().setHeader(
					"Cache-Control", //$NON-NLS-1$
					cacheControl.toString());
				
				// Also need to set Expires:
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'"); //$NON-NLS-1$
				// HTTP dates must be in GMT; without this the format would use the server's
				// default zone.
				sdf.setTimeZone(DateTimeUtil.GMT);
				Date expireDate;
				if (resource.isClientNoStore())
				{
					// A date in the past makes the response already stale for clients that ignore
					// Cache-Control.
					expireDate = new Date(0);  // Jan 1, 1970 (past date)
				}
				else
				{
					// Based on maxAge computed above.  If we got here with
					// maxAge == Long.MAX_VALUE, then we didn't have a maximum
					// expiration set.  Odd, but whatever.  Use it.
					expireDate = new Date(currentTime + maxAge);
				}
				
				requestCtx.getUIResponder().setHeader(
					"Expires", //$NON-NLS-1$
					sdf.format(expireDate));
				
				// Provide content length:
				requestCtx.getUIResponder().setHeader(
					"Content-Length", //$NON-NLS-1$
					Integer.toString(resource.getValue().length));
				
				// Send it:
				requestCtx.getUIResponder().setBytes(resource.getValue(), resource.getMediaType());
			}
			
			catch (CoreRequestException e)
			{
				// Expected failures keep their own status, e.g. 404 for missing or expired entries
				// and 406 for media type mismatch.
				UIResponder.errorResponse(e.getMessage(), e.getHttpStatus());				
			}
			
			// Catch exceptions that didn't explicitly specify an error status:
			catch (Throwable e)
			{
				// Anything else is logged with its stack and answered with a generic 500, so no
				// detail reaches the client.
				StackUtil.logThrowable(message, 
					"Unexpected error processing resource request", e, 1); //$NON-NLS-1$				
				UIResponder.errorResponse("Server error", 500); //$NON-NLS-1$
			}			
		}
		// Always true: every outcome, including errors, has already produced a response here.
		return true;
	}
	
}
