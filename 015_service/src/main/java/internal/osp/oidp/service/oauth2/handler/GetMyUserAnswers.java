package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;

/**
 * Endpoint that returns the authenticated principal's own user answers. Only GET is allowed, and
 * plain authentication is enough.
 */
class GetMyUserAnswers
	extends MyUserAnswersBase
{
	/**
	 * Our endpoint data.
	 */
	
	private static final EndpointData ENDPOINT_DATA =
		new EndpointData(
			new EndpointDataSpecifier().
			setName("getmyuseranswers").
			setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT).
			setEventName("GetMyUserAnswers").
			setEventDescription("Get OAuth2 user answers for the " +
				"authenticated principal.").
			setRequiredAuthorization(HasRequiredAuthorization.AUTHENTICATION).
			setAllowedMethods(HttpUtil.HttpMethod.GET));
	
	/**
	 * Constructs a new instance of <code>GetMyUserAnswers</code> and
	 * initializes it.
	 */

	GetMyUserAnswers()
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
		// Delegates to the base class's GET handling, which matches the single allowed HTTP
		// method.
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
		return("Get My User Answers");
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
