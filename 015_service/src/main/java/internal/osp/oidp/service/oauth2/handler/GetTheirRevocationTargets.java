package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;

/**
 * Administrator-only endpoint that returns revocation target data for a targeted principal rather
 * than the caller. Only GET is accepted.
 */
class GetTheirRevocationTargets
	extends TheirRevocationTargetsHandler
{
	/**
	 * Our endpoint data.
	 */
	
	private static final EndpointData ENDPOINT_DATA =
		new EndpointData(
			new EndpointDataSpecifier().
			setName("gettheirrevocationtargets").
			setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT).
			setEventName("GetTheirRevocationTargets").
			setEventDescription("Get OAuth2 revocation target data for the " +
				"targeted principal.").
			setRequiredAuthorization(
				HasRequiredAuthorization.ADMINISTRATORS).
			setAllowedMethods(HttpUtil.HttpMethod.GET));
	
	/**
	 * Constructs a new instance of <code>GetTheirRevocationTargets</code> and
	 * initializes it.
	 */

	GetTheirRevocationTargets()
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
		// Delegates to TheirRevocationTargetsHandler's GET handling. The administrator check comes
		// from the endpoint data, not this method.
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
		return("Get Their Revocation Targets");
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
