/*
 * Interactive step of the Implicit profile, reached from "implicitcontinue"; it runs
 * handleInteract and needs the inter-request package.
 */
package internal.osp.oidp.service.oauth2.handler;

class ImplicitInteract
		extends ImplicitHandlerBase
{
	@Override
	protected String getEndpointName () {
		return "implicitinteract";
	}

	@Override
	public void handle (
			OAuth2HandlerContext context
	) {
		handleInteract(context);
	}

	@Override
	boolean requiresInterRequestPackage (
			OAuth2RequestContext context
	) {
		return true;
	}
}
