/*
 * Shared behavior of the Implicit endpoints: profile name, application support check,
 * fragment-encoded responses, audit naming, and response types that depend on OpenID Connect.
 * issueAuthMaterials creates the token materials for the granted ids and the session's tracking
 * id. It then sends them to the client as a redirect and returns the materials.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;

import java.text.MessageFormat;
import java.util.Collection;

abstract class ImplicitHandlerBase
		extends BrowserHandlerBase
{
	private static final String IMPLICIT_ISSUE_TYPE = "response_type=token";
	private static final String ISSUE_IMPLICIT_DESCRIPTION =
			MessageFormat.format("Issue {1} in response to {0} request ({2})", "OAuth2", "access token",
					IMPLICIT_ISSUE_TYPE
			);

	@Override
	protected String getProfileName (
			OAuth2RequestContext context
	) {
		return "Implicit";
	}

	@Override
	protected boolean isProfileSupported (
			OAuth2HandlerContext context
	) {
		return context.getApplication().getSupportsImplicit();
	}

	@Override
	protected boolean isResponseFragment (
			OAuth2RequestContext context
	) {
		return true;
	}

	@Override
	protected String getAuditEventName (
			OAuth2RequestContext context
	) {
		return "IssueOAuthToken";
	}

	@Override
	protected String getAuditEventDescription (
			OAuth2RequestContext context
	) {
		return ISSUE_IMPLICIT_DESCRIPTION;
	}

	@Override
	protected Collection<? extends String> getValidResponseTypes (
			OAuth2HandlerContext context
	) {
		return context.isOpenIdConnect() ? OPENID_CONNECT_TOKEN_RESPONSE_TYPES : TOKEN_RESPONSE_TYPES;
	}

	@Override
	protected TokenMaterials issueAuthMaterials (
			OAuth2HandlerContext context, byte[] grantedIDs
	) throws Exception {
		final TokenMaterials authMaterials = new TokenMaterials(
				context, grantedIDs, context.getSession().getAuthTrackingId());

		final BrowserHandlerBase.RedirectBuilder redirectBuilder = newRedirectBuilder(context);
		// access_token is added only when an external form exists.
		if (StringUtil.isDefined(authMaterials.getAccessTokenExternalForm())) {
			redirectBuilder.setParameter(
					"access_token", authMaterials.getAccessTokenExternalForm(), true);
		}
		if (StringUtil.isDefined(authMaterials.getIdToken())) {
			redirectBuilder.setParameter(
					"id_token", authMaterials.getIdToken());
		}
		// Granted scopes are joined with spaces, so ["openid","email"] gives "openid email". An
		// empty granted set after a non-empty request sends an empty scope parameter; otherwise
		// scope is left out.
		if (authMaterials.isReportScope()) {
			if (!authMaterials.getReportingScope().isEmpty()) {
				redirectBuilder.setParameter("scope",
						StringUtil.toSingleString(authMaterials.getReportingScope(), " "));
			} else if (!context.getScope().isEmpty()) {
				redirectBuilder.setEmptyParameter("scope");
			}
		}
		redirectBuilder.setParameter("state", context.getState());
		redirectBuilder.setParameter("token_type", context.getResponseTokenType());
		redirectBuilder.setParameter("expires_in",
				Long.toString(context.getApplication().getAccessTokenTimeToLive()));
		if(context.getApplication().isUseIssuerResponseParam()) {
			redirectBuilder.setParameter("iss", new JWTIssuer().getValue());
		}
		// The redirect response is sent here, before the materials are returned to the caller.
		redirectBuilder.respond();

		return authMaterials;
	}
}
