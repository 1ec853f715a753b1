package internal.osp.oidp.service.oauth2.handler;

class Implicit
		extends ImplicitHandlerBase
{
	@Override
	protected String getEndpointName () {
		return "implicit";
	}

	@Override
	public void handle (
			OAuth2HandlerContext context
	) {
		// First step of the implicit flow; it passes control to implicitcontinue.
		handleInitial(context, "implicitcontinue");
	}

	@Override
	boolean requiresRedirectUriValidation (
			OAuth2RequestContext context
	) {
		return true;
	}

	/**
	 * Returning false lets a request without a session go ahead, so the front channel can set up
	 * the session or reauthenticate.
	 */
	@Override
	boolean requiresAuthenticatedPrincipal (
			OAuth2RequestContext context
	) {
		// Implicit Grant wants the front channel to deal with establishing the
		// session if no session exists, or the need to reauthenticate.

		return false;
	}
}
