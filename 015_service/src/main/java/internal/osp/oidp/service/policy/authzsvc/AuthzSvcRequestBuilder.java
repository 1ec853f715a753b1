package internal.osp.oidp.service.policy.authzsvc;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.oauth2.oic.IdToken;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectClaims;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.policy.PolicyEvaluationRequestBuilder;
import internal.osp.oidp.service.policy.PolicyEvaluationResponseAllow;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Builds Authorization Policy Service API requests and parses responses.
 */
public class AuthzSvcRequestBuilder implements PolicyEvaluationRequestBuilder
{
	private AuthzSvcInput m_inputDocument;
	private AuthzSvcResponse m_requestParser;
	private static final int UUID_CLIENT_OBJECT_ID_PARTS = 3;
	private static final int UUID_CLIENT_OBJECT_URN_INDEX = 0;
	private static final int UUID_CLIENT_OBJECT_UUID_INDEX = 1;
	private static final int UUID_CLIENT_OBJECT_INDEX = 2;
	private static final String UUID_CLIENT_OBJECT_URN = "urn";
	private static final String UUID_CLIENT_OBJECT_UUID = "uuid";
	private static final String UUID_CLIENT_OBJECT_ID_SEPARATOR = ":";


	/**
	 * Creates a new {@code AuthzSvcRequestBuilder}.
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
	public AuthzSvcRequestBuilder(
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
		// The client object ID comes from the ID token's audience first; the separate audience is
		// consulted only when the token yields none, so a token value always wins.
		String clientObjectId = findClientObjectId(idToken.getClaims().getAudience());
		if (!StringUtil.isDefined(clientObjectId) && (null != audience))
			clientObjectId = findClientObjectId(audience);
		// Both the response parser and the input document are keyed on this ID, so a request
		// cannot be built without it.
		if (!StringUtil.isDefined(clientObjectId))
			throw new CoreExceptionWithOutcome("Authorization Policy Service input document incomplete: Missing Client Object Id",
				XdasOutcome.XDAS_OUT_SERVICE_ERROR);

		// The input document and the response parser share the same client object ID, which is how
		// the parser finds this client's entry in the response.
		m_inputDocument = buildInputDocument(userToken, idToken, audience, service, policyConfig, principal, session, clientObjectId, builder,
			indentLevel);
		m_requestParser = buildResponseParser(clientObjectId);
	}


	/** {@inheritDoc} */
	@Override
	public HasToJson getRequestDocument()
	{
		return m_inputDocument;
	}


	/** {@inheritDoc} */
	@Override
	public PolicyEvaluationResponseAllow getResponseParser()
	{
		return m_requestParser;
	}


	/**
	 * Build the API request.
	 *
	 * @param userToken The user's serialized token string.
	 * @param idToken The ID token of the user for whom authorization is to be evaluated, including claims.
	 * @param audience The audience of the token, only if not in the ID token claims.  Can be null.
	 * @param service The authentication service managing the user's login session.
	 * @param policyConfig The relevant authorization policy configuration.
	 * @param principal The principal representing the user.
	 * @param session The authentication session of the user.
	 * @param clientObjectId The object ID of the client, as registered in the IDP.
	 * @param builder A logger.
	 * @param indentLevel Indent level of the log messages.
	 * @return The request with the principal's attribute data.
	 * @throws CoreExceptionWithOutcome If there is an error building the document.
	 */
	private AuthzSvcInput buildInputDocument(
		String userToken,
		IdToken<OpenIdConnectClaims> idToken,
		Collection<? extends String> audience,
		NIDPAuthenticationService service,
		CFGAuthorizationPolicy policyConfig,
		NIDPPrincipal principal, 
		NIDPSession session,
		String clientObjectId,
		LogMessageBuilder builder,
		int indentLevel
	)
		throws CoreExceptionWithOutcome
	{
		AuthzSvcInput input = new AuthzSvcInput(userToken, clientObjectId);

		// User attributes are sent only when the policy authority enables user data; otherwise the
		// document carries no user attributes.
		if (policyConfig.getAuthority().getUserDataDef().isEnabled())
			input.setUser(principal, service, session, policyConfig.getAuthority().getUserDataDef().getAttributeMapping(), builder,
				indentLevel);

		// The tenant name is checked after the input is built, so a missing tenant fails the
		// request before any request or auth data is added.
		if (!StringUtil.isDefined(input.getTenantName()))
			throw new CoreExceptionWithOutcome("Authorization Policy Service input document incomplete: Missing Tenant Name",
				XdasOutcome.XDAS_OUT_SERVICE_ERROR);
		
		// The caller-supplied audience is added even when the client object ID came from the
		// token's own audience.
		input.setAudience(audience);

		// This reads the request bound to the current thread, so the builder must run on the
		// thread handling the HTTP request.
		input.setRequest(OSPRequestContext.getThreadLocal().getRequest());
		input.setAuth(service, session);
		
		return input;
	}


	/**
	 * Build the API response parser.
	 *
	 * @return The response parser that reads the API response.
	 */
	private AuthzSvcResponse buildResponseParser(
		String clientObjectId
	)
	{
		return new AuthzSvcResponse(clientObjectId);
	}
	
	/**
	 * Finds the client object ID in an audience of the form {@code urn:uuid:<uuid>}.
	 *
	 * @param audience The audience values to search.
	 * @return The client object ID, or null if none is found.
	 */
	private String findClientObjectId(
		Collection<? extends String> audience
	)
	 {
		// Returns the third part of the first audience value shaped like "urn:uuid:<uuid>", where
		// the third part parses as a UUID. For example,
		// "urn:uuid:123e4567-e89b-12d3-a456-426614174000" yields
		// "123e4567-e89b-12d3-a456-426614174000".
		List<String> audienceTokens = null;
		
		if (!CollectionUtil.isEmpty(audience))
		{
			for (String audienceItem : audience)
			{
				audienceTokens = StringUtil.divideString(audienceItem, UUID_CLIENT_OBJECT_ID_SEPARATOR, false);
				
				// The value must split into exactly three parts, so values with extra colons or
				// missing parts are skipped. The prefix matching is case-sensitive.
				if ((UUID_CLIENT_OBJECT_ID_PARTS == audienceTokens.size()) &&
					UUID_CLIENT_OBJECT_URN.equals(audienceTokens.get(UUID_CLIENT_OBJECT_URN_INDEX)) &&
					UUID_CLIENT_OBJECT_UUID.equals(audienceTokens.get(UUID_CLIENT_OBJECT_UUID_INDEX)))
				{
  					try
					{
						// This parses only to validate the value; the original string is returned,
						// not a normalized UUID.
						UUID.fromString(audienceTokens.get(UUID_CLIENT_OBJECT_INDEX));
						
	  					return audienceTokens.get(UUID_CLIENT_OBJECT_INDEX);
					}
					catch (IllegalArgumentException iae)
					{
						// A malformed UUID does not end the search; later audience values are
						// still tried.
						continue;
					}
				}
			}
		}
		
		// Also returned for a null or empty audience, which the constructor reports as a missing
		// client object ID.
		return null;
	}
}
