package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.XMLDateTime;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.exceptions.OSPMismatchedRequiredDataException;
import internal.osp.oidp.service.exceptions.OSPMissingRequiredDataException;
import internal.osp.oidp.service.exceptions.OSPPrincipalNotFoundException;
import internal.osp.oidp.service.oauth2.OAuth2AuthnContext;
import internal.osp.oidp.service.oauth2.oic.AmrValue;
import internal.osp.oidp.service.oauth2.token.OAuth2AuthorizationCode;
import internal.osp.oidp.service.oauth2.token.OAuth2RefreshToken;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPLocalAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntry;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntry.RevocationEntryType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

/**
 * /token - Handler for grant_type=refresh_token requests.
 *
 */
public class Refresh extends BackChannelHandlerBase
{
	/** "grant_type=refresh_token" */
	private static final String REFRESH_GRANT_TYPE = "grant_type=refresh_token"; //$NON-NLS-1$
	/** Issue access-token description */
	private static final String ISSUE_REFRESH_DESCRIPTION = MessageFormat.format("Issue {1} in response to {0} request ({2})", //$NON-NLS-1$
			"OAuth2", "access token", REFRESH_GRANT_TYPE); //$NON-NLS-1$ //$NON-NLS-2$
	/** Deny access-token denial description */
	private static final String DENY_REFRESH_DESCRIPTION = MessageFormat.format("Deny {1} in response to {0} request ({2})", //$NON-NLS-1$
			"OAuth2", "access token", REFRESH_GRANT_TYPE); //$NON-NLS-1$ //$NON-NLS-2$
	/** Issue access-token and refresh-token description */
	private static final String ISSUE_REFRESH_ATRT_DESCRIPTION = MessageFormat.format("Issue {1} in response to {0} request ({2})", //$NON-NLS-1$
			"OAuth2", "access token and refresh token", REFRESH_GRANT_TYPE); //$NON-NLS-1$ //$NON-NLS-2$
	/** Deny access-token and refresh-token denial description */
	private static final String DENY_REFRESH_ATRT_DESCRIPTION = MessageFormat.format("Deny {1} in response to {0} request ({2})", //$NON-NLS-1$
			"OAuth2", "access token and refresh token", REFRESH_GRANT_TYPE); //$NON-NLS-1$ //$NON-NLS-2$
	/** Possible attack pattern, denial of access */
	private static final String POSSIBLE_ATTACK_DESCRIPTION = DENY_REFRESH_ATRT_DESCRIPTION + "; rotated, previously-revoked refresh token was used for refresh request"; //$NON-NLS-1$
	/** Key for session data transient -- the original refresh token object */
	private static final String KEY_REFRESH_TOKEN = Refresh.class.getName() + ".refresh-token"; //$NON-NLS-1$
	
	/**
	 * Get the URI path for this interaction handler.
	 * @return URI path
	 */
	@Override
	protected String getEndpointName()
	{
		return "refresh"; //$NON-NLS-1$
	}
	/**
	 * Get the application associated with this request
	 * @param context OAuth2 request context
	 * @return application
	 * @throws HandlerException
	 */
	@Override
	CFGOAuth2Application getApplication(OAuth2RequestContext context)
		throws HandlerException
	{
		// The token is parsed before the superclass resolves the application, so a missing or
		// unreadable refresh_token fails first; the token's own application is not what is
		// returned.
		OAuth2RefreshToken t = getToken(context);
		CFGOAuth2Application app = t.getApplication();
		app = super.getApplication(context);
		// handle() reads the parsed token back from this transient slot, so this method must run
		// before handle() for the same request.
		context.getSessionData().putTransientData(KEY_REFRESH_TOKEN, t);
		return app;
	}
	/**
	 * Refresh grant can support public client authentication for public clients
	 * @param context OAuth2RequestContext
	 * @param app client's application
	 * @return true if client is configured as public
	 */
	@Override
	protected boolean isAllowUnauthenticatedClient(OAuth2RequestContext context, CFGOAuth2Application app)
	{
		return app.getClientType() == CFGOAuth2Client.ClientType.PUBLIC;
	}
	/**
	 * Handle the request.
	 * @param context OAuth2HandlerContext
	 */
	@Override
	public void handle(OAuth2HandlerContext context)
	{
		try
		{
			// Set by getApplication during client resolution; handle() relies on it being present.
			OAuth2RefreshToken refreshToken = context.getSessionData().getTransientData(KEY_REFRESH_TOKEN, OAuth2RefreshToken.class);

			validateGrantType(context, "refresh_token"); //$NON-NLS-1$
			validateProfile(context);
			//
			CFGOAuth2Application app = context.getApplication();
			// Scope is checked before expiry and client checks, so an invalid scope is reported
			// even for an expired token.
			byte[] accessGrants = validateRequestedScope(context, refreshToken);
			//
			if(context.getService().isAfter(refreshToken.getNotAfterTime()))
			{
				// An expired token's revocation data is pruned before the request is denied.
				removeExpiredFromRevocation(context, refreshToken);
				
				OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_REFRESH_DESCRIPTION);
				throw new HandlerException(context, 
						"The refresh token is expired.",  //$NON-NLS-1$
		      		new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
		      		XdasOutcome.XDAS_OUT_EXPIRED, "invalid_grant", "exptoken"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			//
			if(!app.getClientId().equals(refreshToken.getApplication().getClientId()))
			{
				OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
				OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_REFRESH_DESCRIPTION);
				throw new HandlerException(context, 
						"Refresh token not issued to the requesting client.",  //$NON-NLS-1$
		      		new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
		      		XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, 
		      		"invalid_grant", "wrongclient"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Check if DPoP is required
			checkDPoPRequired(context);
			// If a dpop object is found, validate
			ProofOfPossession.validate(context, refreshToken.getCnf());
			// Resource indicators
			handleResourceIndicators(context, refreshToken);
			//
			NIDPSession session = new NIDPSession(context.getService(), NIDPSession.SessionType.TEMPORARY, refreshToken.getTrackingId());
			// The temporary session keeps the token's tracking id, so tokens minted here stay tied
			// to the original session tracking.
			context.getService().updateSessionData(session, true);
			//
			NIDPPrincipal principal;
			String authSrcId = refreshToken.getAuthenticationSourceId();
			try
			{
				IAuthenticationSource authSrc = context.getService().getConfigurationManager().getAuthSource(authSrcId);
				if(null == authSrc)
				{
					throw new HandlerException(context, 
			    		"Authentication source not found.",  //$NON-NLS-1$
			    		new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
			    		XdasOutcome.XDAS_OUT_SERVICE_ERROR, "server_error", "noauthsrc", 500); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Now, a user must be logged in
				byte[] principalEncoding = refreshToken.getPrincipalEncoding();
				// A null principal skips authentication without an error; later steps then run
				// with a null principal.
				principal = authSrc.fromPrincipalEncoding(context.getSession(), principalEncoding);
				if(null != principal)
				{
					principal.addSession(session);
					//
					principal.applyCachedAttributes(refreshToken.getAttrCache());
					//
					NIDPLocalAuthentication authn = new NIDPLocalAuthentication(context.getService(), principal.getGuid(), "OAuth2 Refresh Token Authentication"); //$NON-NLS-1$
					//
					Collection authMethods = Collections.emptyList();
					Collection<? extends String> amrValues = refreshToken.getAmrValues();
					if(!CollectionUtil.isEmpty(amrValues))
					{
						authMethods = AmrValue.toAuthMethods(AmrValue.fromXml(amrValues));
					}
					authn.addAuthnContext(new NIDPAuthnContext(context.getService(), new OAuth2AuthnContext(app.getClientId()), authMethods, null));
					// Authenticate the user
					context.getService().getLogging().suppressAudit(AuditEventFilterFactory.newExcludeFilter(
							new XdasTaxonomy[] {XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT}));
					try
					{
						session.authenticate(authn, principal, new ArrayList<>());
					}
					finally
					{
						context.getService().getLogging().unsuppressAudit();
					}
				}
			}
			catch(Throwable t)
			{
				// Only the three known principal lookup failures become invalid_grant; any other
				// Throwable is rethrown and turned into a generic error by the outer catch.
				if(t instanceof CoreException)
				{
					CoreException ce = (CoreException)t;
					String errorCode = null;
					String errorMsg = ce.getClass().getName();
					if(ce instanceof OSPMissingRequiredDataException)
					{
						errorCode = "invtoken"; //$NON-NLS-1$
						errorMsg = "Required credentials were missing.";
					}
					else if(ce instanceof OSPPrincipalNotFoundException)
					{
						errorCode = "noprincipal"; //$NON-NLS-1$
						errorMsg = "No principal user object was found.";
					}
					else if(ce instanceof OSPMismatchedRequiredDataException)
					{
						errorCode = "noprincipal"; //$NON-NLS-1$
						errorMsg = "The principal's global id was not the expected value.";
					}
					//
					if(null != errorCode)
					{
						if(context.getService().getLogging().isLoggableWarning())
						{
							LogEntry entry = context.getService().getLogging().buildAuthenticationLog(ce, context.getService(), Level.WARNING);
							context.getService().getLogging().log(entry);
						}
						//
						OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_REFRESH_DESCRIPTION);
						throw new HandlerException(context, 
								errorMsg,
					      new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
					      XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_grant", errorCode, 500); //$NON-NLS-1$
					}
				}
				throw t;
			}
			//
			long authTime = refreshToken.getAuthTime();
			// A zero or negative auth time is treated as absent, so the session keeps its own
			// time.
			if(authTime > 0L)
			{
				session.setAuthenticatedTime(authTime);
			}
			if(StringUtil.isDefined(refreshToken.getAcrValue()))
			{
				session.putMarkup("oidc.acr", refreshToken.getAcrValue()); //$NON-NLS-1$
			}
			
			// Build the Refresh handler context
			context = new RefreshContext(context, session, refreshToken);
			// Execute the authentication policy
			executeAuthenticationPolicy(context);
			// Token Revocation
			UTSOAuthTokenRevocationEntries revocationEntries = null;
			boolean refreshTokenRotation = false;
			if(app.getUseTokenRevocation() || app.getUseSessionTokenRevocation())
			{
				revocationEntries = OAuth2Handler.readTokenRevocationEntries(context.getService(), context.getSession(), principal);
				//
				Collection<? extends String> revocationIds = refreshToken.getTokenRevocationIds();
				// With revocation enabled, a token carrying no revocation ids is rejected
				// outright.
				if(CollectionUtil.isEmpty(revocationIds))
				{
					OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_REFRESH_DESCRIPTION);
					throw new HandlerException(context, 
							"Refresh token does not contain a required revocation entry identifier.",  //$NON-NLS-1$
							new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
							XdasOutcome.XDAS_OUT_POLICY_VIOLATION, "access_denied", "revtoken", 403); //$NON-NLS-1$ //$NON-NLS-2$
				}
				//
				for(String id : revocationIds)
				{
					UTSOAuthTokenRevocationEntry entry = revocationEntries.getEntry(id);
					// A missing entry means the revocation data was removed, which counts as
					// revoked.
					if(null == entry)
					{
						OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
						OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_REFRESH_DESCRIPTION);
						throw new HandlerException(context, 
								"Refresh token has been revoked: no revocation data for identifier '" + id + "'",  //$NON-NLS-1$
					      new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
					      XdasOutcome.XDAS_OUT_DENIAL, "access_denied", "revtoken", 403); //$NON-NLS-1$ //$NON-NLS-2$
					}
					//
					long refreshTokenCreate = refreshToken.getNotBeforeTime();
					long revocationTime = entry.getRevocationTime();
					boolean revoked = false;
					String message = "Refresh token has been revoked.";
					// This flag is overwritten on each pass, so after the loop it reflects only
					// the last revocation id checked.
					refreshTokenRotation = (entry.getType() == RevocationEntryType.SESSION) || (entry.getType() == RevocationEntryType.EXTERNAL_ID);
					// A nonzero revocation time at or after the token's creation time revokes it,
					// whatever the entry type.
					if((0L != revocationTime) && (refreshTokenCreate <= revocationTime)) // Use revocation time
					{
						message = "Refresh token has been revoked (" + XMLDateTime.xmlEncodeTimeDateString(revocationTime) + ')';
						revoked = true;
					}
					else if(refreshTokenRotation)
					{
						// If no timestamp matches, check to make sure that the token is a valid token for the revocation entry.
						revoked = !entry.isValidTokenId(refreshToken.getSerialNumberString());
					}
					//
					if(revoked)
					{
						// Reuse of a token that rotation has already replaced clears every valid
						// id on the entry and writes the entries before throwing, so all tokens
						// tied to that session or identifier stop working and the event is audited
						// as SEVERE.
						if(app.isRotateRefreshTokens() && 
								((entry.getType() == RevocationEntryType.SESSION) || (entry.getType() == RevocationEntryType.EXTERNAL_ID)))
						{
							// We've tried to re-use a previously rotated refresh token.
							// Suspend both refresh and access tokens that share the session or identifier.
							entry.setValidTokenIds(null);
							OAuth2Handler.writeTokenRevocationEntries(context.getService(), context.getSession(), context.getPrincipalData().getPrincipal(), revocationEntries);
							OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.SEVERE);
							OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, POSSIBLE_ATTACK_DESCRIPTION);
						}
						else
						{
							OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
							OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, refreshTokenRotation ? DENY_REFRESH_ATRT_DESCRIPTION : DENY_REFRESH_DESCRIPTION);
						}
						throw new HandlerException(context, message,
				      		new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
				      		XdasOutcome.XDAS_OUT_DENIAL, "access_denied", "revtoken", 403); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			Collection<? extends String> newRevocationIds = refreshToken.getTokenRevocationIds();
			// A new refresh token is considered only when the client supports refresh tokens and
			// this is not a rotating session or external-id entry on an app that rotates;
			// otherwise newRevocationIds keeps the old token's ids and a token is issued.
			if(app.getSupportsRefreshTokens() && (!refreshTokenRotation || !app.isRotateRefreshTokens()))
			{
				// Only issue a refresh token at the appropriate interval.
				int interval = app.getRefreshTokenTimeToLivePercentage();
				// A percentage of 101 means never issue a new refresh token; 0 means always issue
				// one; any other value issues one only after that share of the old token's
				// lifetime has passed.
				if(100 + 1 != interval)
				{
					if(0 != interval)
					{
						long lifetime = refreshToken.getNotAfterTime() - refreshToken.getNotBeforeTime();
						// Example: notBefore 1000, notAfter 2000, interval 75 gives a lifetime of
						// 1000 and a threshold of 1750; before 1750 no refresh token is issued.
						long threshold = refreshToken.getNotBeforeTime() + (lifetime * interval / 100);
						// If the interval has not expired, we won't issue a refresh token.
						if(!context.getService().isAfter(threshold))
						{
							newRevocationIds = null;
						}
					}
				}
				else
				{
					// We won't issue a refresh token.
					newRevocationIds = null;
				}
			}
			// If rotating the refresh token, the previous revocation entry was consumed.  It will be removed from the
			// entries object
			TokenMaterials materials = new TokenMaterials(context, accessGrants, newRevocationIds, refreshToken.getTrackingId());
			// Old ids are cleaned up only when a new refresh token was actually produced;
			// otherwise the presented token stays valid in its entry.
			if(refreshTokenRotation && (null != materials.getRefreshToken()))
			{
				if((null != revocationEntries) && app.isRotateRefreshTokens()) // Clean up the revocation entries
				{
					// For a session, a sliding window is used.  Hence, old revocation ids older than the previous interval
					// must be removed.
					Collection<? extends String> oldIds = refreshToken.getTokenRevocationIds();
					for(String id : oldIds)
					{
						// Every id here was found non-null in the revocation check above, so
						// getEntry is expected to succeed.
						UTSOAuthTokenRevocationEntry entry = revocationEntries.getEntry(id);
						// Session and external-id entries use a sliding window: only the presented
						// serial number is dropped, keeping the entry for the new token; other
						// entry types are consumed whole.
						if((entry.getType() == RevocationEntryType.SESSION) || (entry.getType() == RevocationEntryType.EXTERNAL_ID))
						{
							entry.removeValidTokenId(refreshToken.getSerialNumberString());
						}
						else
						{
							revocationEntries.removeValue(entry);
						}
					}
				}
			}
			// Runs even when revocation is off, in which case revocationEntries may still be null;
			// entries are written back only when something changed.
			revocationEntries = setTokenRevocation(context, revocationEntries, materials, null);
			if((null != revocationEntries) && revocationEntries.isDirty())
			{
				OAuth2Handler.writeTokenRevocationEntries(context.getService(), context.getSession(), context.getPrincipalData().getPrincipal(), revocationEntries);
			}
			
			// A null newRevocationIds means no refresh token was issued, so the audit names only
			// the access token.
			OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC,
					(null == newRevocationIds) ? ISSUE_REFRESH_DESCRIPTION : ISSUE_REFRESH_ATRT_DESCRIPTION);

			respondWithTokens(context, materials);
		}
		catch(HandlerException e)
		{
			handleError(context, e);
		}
		catch(Throwable t)
		{
			handleError(context, new HandlerException(context, t));
		}
	}
	/**
	 * Validate the requested scope against the original grant.
	 * @return access grants for the new tokens
	 * @throws HandlerException on error.
	 */
	protected byte[] validateRequestedScope(OAuth2HandlerContext context, OAuth2RefreshToken refreshToken)
		throws HandlerException
	{
		// An empty scope returns the original grants unchanged.
		if(!context.getScope().isEmpty())
		{
			int enabledScopeCount = 0;
			for(String scopeString : context.getScope())
			{
				boolean scopeOk = false;
				HasScopeDefinition scopeDef = context.getApplication().getEnabledScopeDefinition(scopeString);
				// A scope unknown to the application is accepted only in OIDC, and only if it is
				// openid or was in the token's effective scope; in plain OAuth2 it is always
				// rejected.
				if(null == scopeDef)
				{
					// The openid scope and previously granted scopes are allowed in an OIDC context
					if(context.isOpenIdConnect())
					{
						scopeOk = "openid".equals(scopeString); //$NON-NLS-1$
						if(!scopeOk)
						{
							scopeOk = refreshToken.getEffectiveScope().contains(scopeString);
						}
					}
				}
				else
				{
					enabledScopeCount++;
					// If the scope resolves to true, we need to check to make sure that
					// the original grant includes this type.
					scopeOk = ArrayUtil.contains(refreshToken.getAccessGrants(), (byte)scopeDef.getNId());
				}
				//
				if(!scopeOk)
				{
					OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_REFRESH_DESCRIPTION);
					throw new HandlerException(context, "Requested refresh scope not in original grant.", //$NON-NLS-1$
			      	new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
			      	XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_scope", "scopevalue", 400); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// When fewer enabled scopes are named than the token holds, only the named ones are
			// granted, narrowing the token; if the counts match, the original grants are returned
			// as is.
			if(enabledScopeCount < refreshToken.getAccessGrants().length)
			{
				// The scopes sent in the refresh request are a subset.  We need to resolve any
				// remaining scopes against this application.
				byte[] grants = new byte[enabledScopeCount];
				if(enabledScopeCount > 0)
				{
					int ix = 0;
					for(String scopeString : context.getScope())
					{
						HasScopeDefinition authGrantDef = context.getApplication().getEnabledAuthGrant(scopeString);
						if(null != authGrantDef)
						{
							grants[ix++] = (byte)authGrantDef.getNId();
						}
					}
				}
				return grants;
			}
		}
		//
		return refreshToken.getAccessGrants();
	}
	/**
	 * De-serialize the refresh_token from the request.
	 * @param context
	 * @return OAuth2RefreshToken
	 * @throws HandlerException
	 */
	private OAuth2RefreshToken getToken(OAuth2RequestContext context)
		throws HandlerException
	{
		String strToken = OSPRequestContext.getThreadLocal().getParameter("refresh_token"); //$NON-NLS-1$
		if(!StringUtil.isDefined(strToken))
		{
			OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_REFRESH_DESCRIPTION);
			throw new HandlerException(context, "No refresh token found in request.", //$NON-NLS-1$
	      	new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
	      	XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "notoken"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try
		{
			// The final two arguments are a null log builder and depth 0, since this is the real
			// parse and not a diagnostic one.
			return OAuth2RefreshToken.construct(strToken, context.getService().getTenant().getCryptoProvider(), new OAuth2Token.ApplicationSupplier()
			{
				@Override
				public CFGOAuth2Application getApplication(String clientId)
				{
					return context.getProtocol().getApplication(clientId);
				}
			},
			null, 0);
		}
		catch(OAuth2Token.InvalidTokenException e)
		{
			if(context.getService().getLogging().isLoggableWarning())
			{
				try(LogMessageBuilder builder = new LogMessageBuilder(Level.WARNING, Level.FINER, context.getService().getLogging()))
				{
					StringUtil.labelTerse(builder, "Refresh token de-serialization failed.", 0); //$NON-NLS-1$
					try
					{
						// Try an authorization code -- just to see if there's anything in there.
						OAuth2AuthorizationCode.construct(strToken, context.getService().getTenant().getCryptoProvider(), new OAuth2Token.ApplicationSupplier()
						{
							@Override
							public CFGOAuth2Application getApplication(String clientId)
							{
								return context.getProtocol().getApplication(clientId);
							}
						},
						builder, 1);
					}
					catch(OAuth2Token.InvalidTokenException e1)
					{}
					//
					LogEntry entry = context.getService().getLogging().buildAuthenticationLog(builder.toString(), e, Level.WARNING);
					context.getService().getLogging().log(entry);
				}
			}
			//
			OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_REFRESH_DESCRIPTION);
			throw new HandlerException(context, "Refresh token de-serialization failed.", //$NON-NLS-1$
	      	new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
	      	XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invtoken"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	/**
	 * Get the name of the profile being implemented.
	 * @return profile name
	 */
	@Override
	protected String getProfileName(OAuth2RequestContext context)
	{
		return "Refresh Tokens"; //$NON-NLS-1$
	}
	/**
	 * @param context
	 */
	@Override
	protected boolean isProfileSupported(OAuth2HandlerContext context)
	{
		return context.getApplication().getSupportsRefreshTokens();
	}
	/**
	 * Get the name of the profile audit event.
	 * @return profile audit name
	 */
	@Override
	protected String getAuditEventName(OAuth2RequestContext context)
	{
		return "IssueOAuthToken"; //$NON-NLS-1$
	}
	/**
	 * Get the profile audit logging event description.
	 * @return profile audit description
	 */
	@Override
	protected String getAuditEventDescription(OAuth2RequestContext context)
	{
		String description = null;
		OSPRequestContext rc = OSPRequestContext.getThreadLocal();
		if(null != rc)
		{
			description = rc.getServiceObject(KEY_AUDIT_DESC, String.class);
		}
		// When no denial or issue description was set for this request, the audit defaults to the
		// plain access-token issue text.
		if(!StringUtil.isDefined(description))
		{
			description = ISSUE_REFRESH_DESCRIPTION;
		}
		return description;
	}
	/**
	 * RefreshContext
	 *
	 * Store data through the token access process.
	 */
	private static class RefreshContext
		extends TokenRequestHandlerBase.TempSessionContext
	{
		private final Collection<? extends String> m_scope;
		private final String m_responseType;
		private final OpenIdConnectData m_oicData;
		/**
		 * Constructor
		 * @param refDoingContext
		 * @param session
		 * @param refreshToken
		 */
		RefreshContext(OAuth2HandlerContext refDoingContext, NIDPSession session, OAuth2RefreshToken refreshToken)
			throws HandlerException
		{
			super(refDoingContext, session);
			//
			Collection<? extends String> s;
			// In OIDC the scope comes from the current request; otherwise it falls back to the
			// token's effective scope, or an empty list.
			if(refDoingContext.isOpenIdConnect())
			{
				s = refDoingContext.getScope();
			}
			else if(!CollectionUtil.isEmpty(refreshToken.getEffectiveScope()))
			{
				s = refreshToken.getEffectiveScope();
			}
			else
			{
				s = Collections.emptyList();
			}
			m_scope = s;
			// If we have an original refresh token in an OIDC context, make sure we issue a new ID token.
			if(refreshToken.isOpenIdConnect() && !(getApplication().getOpenIdConnect().isNoIdTokenRefresh()))
			{
				m_responseType  = "id_token token"; //$NON-NLS-1$
			}
			else
			{
				m_responseType  = null;
			}
			//
			m_oicData = new OpenIdConnectData()
				.setNonce(refreshToken.getIdTokenNonce())
				.setIdTokenClaims(refreshToken.getIdTokenClaims())
				.setUserInfoClaims(refreshToken.getUserInfoClaims());
		}
		/**
		 * Return the OIDC status of request.
		 * @return true if OIDC context
		 */
		@Override
		public boolean isOpenIdConnect()
		{
			return OAuth2Handler.isOpenIdConnect(this);
		}
		/**
		 * Get the scope of the request.
		 * @return scope
		 */
		@Override
		public Collection<? extends String> getScope()
		{
			return m_scope;
		}
		/**
		 * Get the response type, or null for a plain refresh
		 * @return response type as defined.
		 */
		@Override
		public String getResponseType()
		{
			return m_responseType;
		}
		/**
		 * Get the OIDC data carried over from the refresh token
		 */
		@Override
		public OpenIdConnectData getOpenIdConnectData()
		{
			return m_oicData;
		}
	}
}
