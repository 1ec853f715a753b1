/*
 * Continuation step of the Implicit profile: it carries on the flow from "implicit" on to
 * "implicitinteract" and needs the inter-request package.
 */
package internal.osp.oidp.service.oauth2.handler;

class ImplicitContinue
		extends ImplicitHandlerBase
{
	@Override
	protected String getEndpointName () {
		return "implicitcontinue";
	}

	@Override
	public void handle (
			OAuth2HandlerContext context
	) {
		handleContinue(context, "implicitinteract");
	}

	@Override
	boolean requiresInterRequestPackage (
			OAuth2RequestContext context
	) {
		return true;
	}
}
