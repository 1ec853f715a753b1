package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;

/**
 * Endpoint that returns revocation target data for the caller's own account. Only GET is allowed,
 * and authentication is required, not administrator rights.
 */
class GetMyRevocationTargets
	extends MyRevocationTargetsHandler
{
	/**
	 * Our endpoint data.
	 */
	
	private static final EndpointData ENDPOINT_DATA =
		new EndpointData(
			new EndpointDataSpecifier().
			setName("getmyrevocationtargets").
			setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT).
			setEventName("GetMyRevocationTargets").
			setEventDescription("Get OAuth2 revocation target data for the " +
				"authenticated principal.").
			setRequiredAuthorization(HasRequiredAuthorization.AUTHENTICATION).
			setAllowedMethods(HttpUtil.HttpMethod.GET));
	
	/**
	 * Constructs a new instance of <code>GetMyRevocationTargets</code> and
	 * initializes it.
	 */

	GetMyRevocationTargets()
	{
		super();
	}
	
	/**
	 * Perform the operation of this class.
	 * 
	 * @param context The request context.  Must not be <code>null</code>.
	 * 
	 * @return The response.
	 * 
	 * @throws HandlerException Thrown if an error occurs.
	 */
	
	@Override protected Response performAction(OAuth2HandlerContext context)
		throws HandlerException
	{
		// All work is delegated to the GET logic of MyRevocationTargetsHandler, which matches the
		// single allowed method.
		return(performGet(context));
	}
		
	/**
	 * Return the profile name for use on the console.
	 * 
	 * @param context The request context.  Must not be <code>null</code>.
	 *
	 * @return The profile name for use on the console.
	 */
	
	@Override protected String getProfileName(OAuth2RequestContext context)
	{
		return("Get My Revocation Targets");
	}
	
	/**
	 * Return the endpoint data for this handler instance.
	 * 
	 * @param context The request context.  Must not be <code>null</code>.
	 * 
	 * @return The endpoint data for this handler instance.
	 */
	
	@Override EndpointData getEndpointData(OAuth2RequestContext context)
	{
		return(ENDPOINT_DATA);
	}
}
