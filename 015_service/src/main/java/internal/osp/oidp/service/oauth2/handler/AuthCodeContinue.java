/*
 * Continues the authorization code flow after its first step, requires the stored inter-request
 * package, and names authcodeinteract as the step that follows.
 */
package internal.osp.oidp.service.oauth2.handler;

class AuthCodeContinue
	extends AuthCodeHandlerBase
{	// ===============================
	 // Constructors
	
	AuthCodeContinue()
	{	
	}
	
	// ========================================
	// Implementation
	
	@Override
	protected String getEndpointName()
	{	return "authcodecontinue";
	}

	@Override
	public void handle(OAuth2HandlerContext context)
	{	handleContinue(context, "authcodeinteract");
	}

	@Override
	boolean requiresInterRequestPackage(OAuth2RequestContext context)
	{	return true;
	}
}
