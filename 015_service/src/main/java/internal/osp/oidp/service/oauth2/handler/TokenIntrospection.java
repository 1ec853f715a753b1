/*
 * Serves the OAuth 2.0 token introspection endpoint: it authenticates the calling client, looks up
 * the presented token and answers with a JSON claim set whose "active" flag is true only when the
 * client may access the token, the token is inside its validity window and, for refresh tokens
 * with revocation enabled, its revocation entries still allow it. getApplication runs first to
 * authenticate the client; handle then builds the claims and audits the outcome, and every failure
 * is routed through handleError, which writes a JSON error and audits it too. Scope text comes
 * from getTokenScope, and confirmation methods are written through CnfField.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jwt.claims.JWTBoolean;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTString;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.oauth2.token.OAuth2AccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2RefreshToken;
import internal.osp.oidp.service.oauth2.token.OAuth2RegistrationAccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntry;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * OAuth 2.0 token introspection endpoint.
 */
class TokenIntrospection extends TokenHandlerBase
{
	private static final String INTROSPECTION_AUDIT_NAME = "OAuthTokenIntrospection";
	private static final String INTROSPECTION_AUDIT_MESSAGE_TEMPLATE = "Token introspection by {0} from {1}.";

	/**
	 * Claim definitions for the response members that have no shared constant in
	 * JWTClaimDefinition.
	 */
	private static final JWTClaimDefinition<Boolean> ACTIVE = new JWTBoolean("active");
	private static final JWTClaimDefinition<String> TOKEN_TYPE = new JWTString("token_type");
	private static final JWTClaimDefinition<String> USERNAME = new JWTString("username");

	/**
	 * Accepts only POST, uses the default origin-restricted CORS handling and relies on client
	 * authentication instead of the generic authorization check.
	 */
	static private final EndpointData ENDPOINT_DATA = new EndpointData(
			new EndpointDataSpecifier()
					.setName("introspect")
					.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT)
					.setEventName(OSPLogging.getEventName(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT))
					.setEventDescription("Token introspection.")
					.setAllowedMethods(HttpUtil.HttpMethod.POST)
					.setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
					.setOtherAuthorization(true));

	@Override
	CFGOAuth2Application getApplication(OAuth2RequestContext context) throws HandlerException
	{
		try
		{
			// Bearer authentication failures become a 401 "invalid_token" error with sub-error
			// "invtoken"; any other HandlerException from authenticateClient passes straight to
			// the outer catch.
			try
			{
				return authenticateClient(context);
			}
			catch (BearerAuthenticationException e)
			{
				throw new HandlerException(
						context,
						"Invalid client token.",
						new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_UNRECOGNIZED_APPLICATION),
						XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,
						"invalid_token",
						"invtoken",
						401);
			}
		}
		catch (HandlerException e)
		{
			// A 401 response advertises both Basic and Bearer challenges, since a client may
			// authenticate either way.
			if (e.getHttpStatus() == 401)
			{
				ServletHttpUtil.addBasicAuthenticate(context.getResponse(), "OAuth");
				ServletHttpUtil.addBearerAuthenticate(context.getResponse(), "OAuth");
			}
			// Only sub-errors listed in DELAY_ERRORS slow the response down before the exception
			// is rethrown.
			if (DELAY_ERRORS.contains(e.getSubError()))
				context.getService().securityDelay();

			throw e;
		}
	}

	@Override
	void handle(OAuth2HandlerContext context) throws CoreException
	{
		try
		{
			boolean authorized = false;
			boolean active = false;
			NIDPPrincipal principal = null;
			OAuth2Token token = null;

			boolean isRefresh = false;
			boolean expired = false;
			// An unrecognised token ("invtoken") is not an error for introspection: token stays
			// null, so the response is just active=false; every other lookup failure propagates.
			try
			{
				token = getToken(context);
			}
			catch (HandlerException e)
			{
				if (!"invtoken".equals(e.getSubError()))
					throw e;
			}
			if (token != null)
			{
				OSPRequestContext.getThreadLocal().setAuditDataField(InitiatorFields.FIELD_INITIATORUSERAUTHID, token.getTrackingId());

				// Rejects the request with 400 "introsamet" when the token being introspected
				// belongs to the calling client and is the same string the client authenticated
				// with as its bearer token.
				if (context.getApplication().getClientId().equals(token.getApplication().getClientId()) && StringUtil.areReferencesEqual(
						context.getSessionData().getTransientData(NAME_CLIENT_AUTH_BEARER_TOKEN, String.class),
						OSPRequestContext.getThreadLocal().getParameter("token")))
				{
					throw new HandlerException(
							context,
							"Client bearer token is the same token as the token for introspection",
							new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
							XdasOutcome.XDAS_OUT_INVALID_INPUT,
							"invalid_request",
							"introsamet",
							400);
				}

				// Three outcomes feed the result: authorized drives the audit outcome, expired
				// drives clean-up of revocation data, and active requires both authorized and not
				// expired.
				authorized = clientCanAccess(context, token);
				expired = !context.getService().isInWindow(token.getNotBeforeTime(), token.getNotAfterTime());
				active = authorized && !expired;

				isRefresh = token instanceof OAuth2RefreshToken;
			}

			JWTClaim jwtId = null;
			if (active)
			{
				// Revocation data is only consulted for refresh tokens whose application enables
				// token or session token revocation; all other active tokens skip this block and
				// keep active=true.
				if (isRefresh && (token.getApplication().getUseTokenRevocation()
						|| token.getApplication().getUseSessionTokenRevocation()))
				{
					principal = getPrincipal(context, token);
					// A refresh token whose principal cannot be found is reported inactive instead
					// of failing the request.
					if (principal == null)
					{
						active = false;
					}
					else
					{
						principal.applyCachedAttributes(token.getAttrCache());
					
						jwtId = new JWTClaim(JWTClaimDefinition.JWT_ID, ((OAuth2RefreshToken) token).getSerialNumberString());
						UTSOAuthTokenRevocationEntries revocationData = OAuth2Handler.readTokenRevocationEntries(context.getService(), context.getSession(), principal);
						Iterator<? extends String> revIdIterator = token.getTokenRevocationIds().iterator();
						// Every revocation id on the token must have an entry; the loop stops at
						// the first failure. A missing entry, or a token issued at or before the
						// entry's revocation time, makes it inactive. For example, notBefore 1000
						// against revocation time 1000 is inactive, 1001 passes. A SESSION entry
						// then decides by whether it lists this token's serial number.
						while (active && revIdIterator.hasNext())
						{
	
							UTSOAuthTokenRevocationEntry entry = revocationData.getEntry(revIdIterator.next());
							if (entry == null)
								active = false;
							else if (token.getNotBeforeTime() <= entry.getRevocationTime())
								active = false;
							else if (entry.getType() == UTSOAuthTokenRevocationEntry.RevocationEntryType.SESSION)
								active = entry.isValidTokenId(((OAuth2RefreshToken) token).getSerialNumberString());
						}
					}
				}
			}
			// Runs even when the client was not authorized, so an expired refresh token is cleared
			// from revocation data whenever it is seen.
			if (isRefresh && expired)
				removeExpiredFromRevocation(context, (OAuth2RefreshToken) token);

			JWTClaim jwtSubject = null;
			JWTClaim jwtUsername = null;
			Collection<HasToJson> output = new ArrayList<>();
			// "active" is always the first member; when it is false, no other token detail is
			// disclosed.
			output.add(new JWTClaim(ACTIVE, active));
			if (active)
			{
				if (jwtId != null)
					output.add(jwtId);

				String tokenTypeValue;
				// Access tokens report "Bearer" unless any confirmation method is named "jkt",
				// which turns the type into "DPoP".
				if (token instanceof OAuth2RefreshToken)
					tokenTypeValue = "refresh_token";
				else if (token instanceof OAuth2RegistrationAccessToken)
					tokenTypeValue = "registration_access_token";
				else
				{
					tokenTypeValue = "Bearer";
					Collection<? extends TokenConfirmationMethod> cnf = token.getCnf();
					if (!CollectionUtil.isEmpty(cnf))
					{
						for (TokenConfirmationMethod tcm : cnf)
						{
							if ("jkt".equals(tcm.getName()))
								tokenTypeValue = "DPoP";
						}
					}
				}

				output.add(new JWTClaim(TOKEN_TYPE, tokenTypeValue));

				output.add(new JWTClaim(JWTClaimDefinition.EXPIRATION_TIME, token.getNotAfterTime()));
				// Both iat and nbf are taken from the token's not-before time.
				output.add(new JWTClaim(JWTClaimDefinition.ISSUED_AT, token.getNotBeforeTime()));
				output.add(new JWTClaim(JWTClaimDefinition.NOT_BEFORE, token.getNotBeforeTime()));

				output.add(new JWTIssuer());

				JWTClaim jwtAudience = null;
				// Attributes cached on the token may override the client id ("{$oauth-app-id}")
				// and supply the audience ("aud"); if several match, the last one wins. Without a
				// cached "aud", the audience falls back to the application's configured audience
				// claim.
				String clientId = token.getApplication().getClientId();
				for (AttributeSourceValue attrSrc : token.getAttrCache())
				{
					if ("{$oauth-app-id}".equals(attrSrc.getName()))
						clientId = attrSrc.getDataItemValue();
					else if ("aud".equals(attrSrc.getName()))
						jwtAudience = new JWTClaim(JWTClaimDefinition.AUDIENCE, attrSrc.getDataItemValues());
				}
				output.add(new JWTClaim(JWTClaimDefinition.CLIENT_ID, clientId));
				if (jwtAudience == null)
					jwtAudience = TokenMaterials.getAudienceClaim(context, token.getApplication());
				output.add(jwtAudience);

				// The scope claim is left out when getTokenScope yields no defined text.
				String scope = getTokenScope(context, token);
				if (StringUtil.isDefined(scope))
					output.add(new JWTClaim(JWTClaimDefinition.SCOPE, scope));

				// A principal already loaded for the revocation check is reused; otherwise a
				// lookup is attempted, and failing that, subject and username come from the token
				// itself.
				if (principal == null)
				{
					try
					{
						principal = getPrincipal(context, token);
						if (principal != null)
							principal.applyCachedAttributes(token.getAttrCache());
					}
					catch (Throwable e)
					{
						// We don't care if we can't get a cached principal.
					}
				}

				if (principal != null)
				{
					jwtSubject = new JWTSubject(principal);
					jwtUsername = new JWTClaim(USERNAME, principal.getUserName());
				}
				if (jwtSubject == null)
					jwtSubject = new JWTClaim(JWTClaimDefinition.SUBJECT, token.getUserIdentifier(context.getService()));
				if (jwtUsername == null)
					jwtUsername = new JWTClaim(USERNAME, token.getUsername(context.getService()));
				if (jwtSubject != null)
					output.add(jwtSubject);
				if (jwtUsername != null)
					output.add(jwtUsername);

				if (token.getMayAct() != null)
					output.add(token.getMayAct());
				if (token instanceof OAuth2AccessToken && ((OAuth2AccessToken) token).getActor() != null)
					output.add(((OAuth2AccessToken) token).getActor());

				Collection<? extends TokenConfirmationMethod> cnf = token.getCnf();
				if (!CollectionUtil.isEmpty(cnf))
					output.add(new CnfField(cnf));
			}

			setJsonResponse(context, output);
			// The audit target uses the same username and subject values that were put in the
			// response; both stay null when the token was inactive.
			audit(context,
					jwtUsername == null ? null : (String) jwtUsername.getValue(),
					jwtSubject == null ? null : (String) jwtSubject.getValue(),
					authorized ? XdasOutcome.XDAS_OUT_SUCCESS : XdasOutcome.XDAS_OUT_DENIAL);
		}
		catch (HandlerException e)
		{
			// Errors are turned into a JSON error response by handleError, and unexpected
			// throwables are wrapped first, so the endpoint never ends without a response.
			handleError(context, e);
			return;
		}
		catch (Throwable e)
		{
			handleError(context, new HandlerException(context, e));
		}

	}

	@Override
	void handleError(OAuth2HandlerContext context, HandlerException e)
	{
		// Error responses are audited with the exception's outcome but without user details.
		setJsonError(context, e);
		audit(context, null, null, e.getOutcome());
	}

	@Override
	protected String getProfileName(OAuth2RequestContext context)
	{
		return "Token Introspection";
	}

	@Override
	EndpointData getEndpointData(OAuth2RequestContext context) throws CoreRequestException
	{
		return ENDPOINT_DATA;
	}

	/**
	 * Joins the effective scope values with single spaces, then appends the names of enabled scope
	 * definitions for each access grant byte, masked to 0..255. For example, effective scope
	 * ["openid","profile"] plus grant byte -1 looks up nid 255; if that resolves to "email", the
	 * result is "openid profile email". Grants that resolve to no definition are skipped.
	 */
	protected static String getTokenScope(OAuth2HandlerContext reqContext, OAuth2Token token)
	{
		StringBuilder sb = null;
		boolean first = true;
		if (!CollectionUtil.isEmpty(token.getEffectiveScope()))
		{
			sb = new StringBuilder();
			for (String s : token.getEffectiveScope())
			{
				if (!first)
					sb.append(' ');
				sb.append(s);
				first = false;
			}
		}

		if (!ArrayUtil.isEmpty(token.getAccessGrants()))
		{
			if (sb == null)
				sb = new StringBuilder();

			for (byte nid : token.getAccessGrants())
			{
				HasScopeDefinition scopeDef = token.getApplication().getEnabledScopeDefinitionByNId(0xff & nid);
				if (scopeDef != null)
				{
					if (!first)
						sb.append(' ');
					sb.append(scopeDef.getName());
					first = false;
				}
			}
		}
		// Returns null when the token has neither effective scope nor access grants; returns an
		// empty string when it has grants only and none of them resolve.
		return sb != null ? sb.toString() : null;
	}

	private void audit(OAuth2HandlerContext context, String username, String subject, XdasOutcome outcome)
	{
		// Nothing is built when neither auditing nor info logging is enabled; each sink is then
		// checked again on its own at the end.
		if (!context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_QUERY_SESSION) && !context.getService().getLogging().isLoggableInfo())
			return;

		String application = null;
		if (context.getApplication() != null)
			application = context.getApplication().getClientId();

		String initiator;
		OSPRequestContext reqContext = OSPRequestContext.getThreadLocal();
		// The initiator is the host string built from the request's audit data, such as name,
		// address and port, or empty without a request context.
		if (reqContext != null)
			initiator = LogEntry.constructHostString(reqContext.getAuditData(), InitiatorFields.FIELD_INITIATORSYSNAME, InitiatorFields.FIELD_INITIATORSYSADDR, InitiatorFields.FIELD_INITIATORPORT);
		else
			initiator = "";

		String logMsg = MessageFormat.format(INTROSPECTION_AUDIT_MESSAGE_TEMPLATE, application, initiator);

		AuditEvent e = context.getService().getLogging().buildAuthenticationAudit(XdasTaxonomy.XDAS_AE_QUERY_SESSION, Level.INFO);

		e.eventLogData(INTROSPECTION_AUDIT_NAME).eventDescription(logMsg).xdasOutcome(outcome);

		e.put(FrameworkFields.OSP_FIELD_SERVICEID, context.getService().getId());
		if (context.getSession() != null)
			e.put(SessionFields.OIDP_FIELD_SESSIONID, context.getSession().getImmutableId());
		e.initiatorSvcComp(application)
				.targetName(username)
				.targetId(subject);

		// Records the user agent's type, operating system and major/minor version as initiator
		// assertions.
		Browser browser = OSPRequestContext.getThreadLocal().getBrowser();
		e.setInitiatorAssertion("UserAgentType", browser.getBrowserType().toString());
		e.setInitiatorAssertion("UserAgentOperatingSystem", browser.getOperatingSystemType().toString());
		e.setInitiatorAssertion("UserAgentMajorVersion", browser.getBrowserMajorVersion() + "");
		e.setInitiatorAssertion("UserAgentMinorVersion", browser.getBrowserMinorVersion() + "");

		for (Map.Entry<?, ?> entry : context.getPrincipalData().getInfo().entrySet())
		{
			String name = (String) entry.getKey();
			// Only the user GUID is passed on as initiator assertion
			if ("{$PrincipalUserGUID}".equals(name) && !"{$PrincipalUserId}".equals(name))
				e.initiatorAssertion(name, (String) entry.getValue());
		}

		if (context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_QUERY_SESSION))
			context.getService().getLogging().audit(e);
		if (context.getService().getLogging().isLoggableInfo())
			context.getService().getLogging().log(e);
	}

	/**
	 * Serialises the confirmation methods as one "cnf" object, with each method writing its own
	 * members inside it.
	 */
	private static class CnfField implements HasToJson
	{
		private final Collection<? extends TokenConfirmationMethod> m_cnf;

		CnfField(Collection<? extends TokenConfirmationMethod> cnf)
		{
			m_cnf = cnf;
		}

		protected Collection<? extends TokenConfirmationMethod> getCnf()
		{
			return m_cnf;
		}

		@Override
		public void toJson(JSONHandler json) throws IOException
		{
			json.name("cnf");
			json.startObject();
			for (TokenConfirmationMethod tcm : getCnf())
				tcm.toJson(json);
			json.endObject();
		}
	}

}
