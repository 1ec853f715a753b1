/*
 * Base for OAuth 2.0 handler errors meaning "not authenticated". The shorter constructors default
 * to HTTP 401 with the invalid-request end-user message. addResponseHeaders adds an authentication
 * header whose challenge value each subclass supplies through getChallenge.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

/**
 * {@link HandlerException} subclass specific to the OAuth 2.0 endpoint where
 * the exception reflects a state of "not authenticated".
 */

abstract class HandlerAuthenticationException
		extends HandlerException
{
	protected HandlerAuthenticationException (
			OAuth2RequestContext context, String description, XdasOutcome outcome,
			String errorKey, String subErrorKey) {
		this(context, description, outcome, errorKey, subErrorKey, null);
	}

	protected HandlerAuthenticationException (
			OAuth2RequestContext context, String description, XdasOutcome outcome,
			String errorKey, String subErrorKey, Throwable cause) {
		// Both shorter constructors end here, fixing status 401 and the ERR_OAUTH2_INVALID_REQUEST
		// message.
		this(context, description, new LocalizableMessage(context.getService(),
						OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
				outcome, errorKey, subErrorKey, 401, cause);
	}

	protected HandlerAuthenticationException (
			OAuth2RequestContext context, String description, LocalizableMessage message,
			XdasOutcome outcome, String errorKey, String subErrorKey,
			int httpStatus, Throwable cause) {
		super(context, description, message, outcome, errorKey, subErrorKey, httpStatus, cause);
	}

	/**
	 * Called each time response headers are added; the returned string becomes the authenticate
	 * challenge.
	 */
	protected abstract String getChallenge (OAuth2RequestContext context);

	@Override
	public void addResponseHeaders (
			OAuth2RequestContext context
	) {
		ServletHttpUtil.addAuthenticate(context.getResponse(), getChallenge(context));
	}
}
