package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;

/**
 * Administrator-only endpoint that returns user answers for a targeted principal other than the
 * caller. Only GET is accepted.
 */
class GetTheirUserAnswers
	extends TheirUserAnswersBase
{
	/**
	 * Our endpoint data.
	 */
	
	private static final EndpointData ENDPOINT_DATA =
		new EndpointData(
			new EndpointDataSpecifier().
			setName("gettheiruseranswers").
			setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT).
			setEventName("GetTheirUserAnswers").
			setEventDescription("Get OAuth2 user answers data for the " +
				"targeted principal.").
			setRequiredAuthorization(
				HasRequiredAuthorization.ADMINISTRATORS).
			setAllowedMethods(HttpUtil.HttpMethod.GET));
	
	/**
	 * Constructs a new instance of <code>GetTheirUserAnswers</code> and
	 * initializes it.
	 */

	GetTheirUserAnswers()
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
		// Delegates to TheirUserAnswersBase's GET handling. Access is restricted by the
		// ADMINISTRATORS requirement in the endpoint data.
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
		return("Get Their User Answers");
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
