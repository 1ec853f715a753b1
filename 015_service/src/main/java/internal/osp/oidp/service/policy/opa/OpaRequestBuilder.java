package internal.osp.oidp.service.policy.opa;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.oauth2.oic.IdToken;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectClaims;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.policy.PolicyEvaluationRequestBuilder;
import internal.osp.oidp.service.policy.PolicyEvaluationResponseAllow;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;

/**
 * Builds Open Policy Agent requests and parses responses.
 */
public class OpaRequestBuilder implements PolicyEvaluationRequestBuilder
{
	private OpaInput inputDocument;
	private OpaResponse requestParser;

	/**
	 * Creates a new {@link OpaRequestBuilder}.
	 *
	 * @param userToken The user's serialized token string.
	 * @param idToken The ID token of the user for whom authorization is to be evaluated, including claims.
	 * @param audience The audience of the token, only if not in the ID token claims.  Can be null.
	 * @param service The authentication service managing the user's login session.
	 * @param policyConfig The relevant authorization policy configuration.
	 * @param principal The principal representing the user.
	 * @param session The authentication session of the user.
	 * @param builder A logger.
	 * @param indentLevel Indent level of the log messages.
	 * @throws CoreExceptionWithOutcome If there is an error building the request document or parser.
	 */
	public OpaRequestBuilder(
		String userToken,
		IdToken<OpenIdConnectClaims> idToken,
		Collection<? extends String> audience,
		NIDPAuthenticationService service,
		CFGAuthorizationPolicy policyConfig,
		NIDPPrincipal principal,
		NIDPSession session,
		LogMessageBuilder builder,
		int indentLevel
	)
		throws CoreExceptionWithOutcome
	{
		inputDocument = buildInputDocument(userToken, idToken, audience, service, policyConfig, principal, session, builder, indentLevel);
		// The parser holds no request state; it starts as not allowed until a matching boolean is
		// parsed.
		requestParser = buildResponseParser();
	}

	/** {@inheritDoc} */
	@Override
	public HasToJson getRequestDocument()
	{
		return inputDocument;
	}

	/** {@inheritDoc} */
	@Override
	public PolicyEvaluationResponseAllow getResponseParser()
	{
		return requestParser;
	}

	/**
	 * Builds the OPA input.
	 * 
	 * @param userToken The user's serialized token string.
	 * @param idToken The ID token of the user for whom authorization is to be evaluated, including claims.
	 * @param audience The audience of the token, only if not in the ID token claims.  Can be null.
	 * @param service The authentication service managing the user's login session.
	 * @param policyConfig The relevant authorization policy configuration.
	 * @param principal The principal representing the user.
	 * @param session The authentication session of the user.
	 * @param builder A logger.
	 * @param indentLevel Indent level of the log messages.
	 * @return The OPA input with the principal's attribute data.
	 * @throws CoreExceptionWithOutcome If there is an error building the document.
	 */
	private OpaInput buildInputDocument(
		String userToken,
		IdToken<OpenIdConnectClaims> idToken,
		Collection<? extends String> audience,
		NIDPAuthenticationService service,
		CFGAuthorizationPolicy policyConfig,
		NIDPPrincipal principal,
		NIDPSession session,
		LogMessageBuilder builder,
		int indentLevel
	)
		throws CoreExceptionWithOutcome
	{
		OpaInput input = new OpaInput();
		// Audience is sent only with user data enabled. The token is sent only when ID token data
		// is enabled, and may be null.
		if (policyConfig.getAuthority().getUserDataDef().isEnabled())
		{
			input.setUser(principal, service, session, policyConfig.getAuthority().getUserDataDef().getAttributeMapping(), builder,
				indentLevel);
			input.setAudience(audience);
		}
		if (policyConfig.getAuthority().getIdTokenDef().isEnabled())
		{
			input.setUserToken(userToken);	
		}
		
		// The request and auth sections are always added, whatever the user and token settings.
		// This reads the request bound to the current thread.
		input.setRequest(OSPRequestContext.getThreadLocal().getRequest());
		input.setAuth(service, session);
		return input;
	}

	/**
	 * Builds the response parser object.
	 * 
	 * @return The response parser object.
	 */
	private OpaResponse buildResponseParser()
	{
		return new OpaResponse();
	}
}
