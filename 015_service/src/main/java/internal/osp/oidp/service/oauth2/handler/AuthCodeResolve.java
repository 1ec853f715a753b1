/*
 * Exchanges an OAuth2 authorization code, presented on the back channel, for tokens. handle checks
 * the profile and grant type, then decodes the code and checks its client, replay status, proof of
 * possession and resource indicators. It then rebuilds a temporary session and principal from the
 * code's contents, checks the redirect URI and PKCE, chooses token revocation IDs and responds
 * with tokens. Each rejection records a warning level and the deny description in the thread-local
 * request context, and getAuditEventDescription reads that description back. Every exception,
 * checked or not, ends in handleError. CodeContext replaces the handler context once the session
 * exists, so later steps use the code's application, scope and OpenID Connect data.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.oauth2.client.util.PKCEUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.CFGPKCE;
import internal.osp.oidp.service.oauth2.OAuth2AuthnContext;
import internal.osp.oidp.service.oauth2.oic.AmrValue;
import internal.osp.oidp.service.oauth2.token.OAuth2AuthorizationCode;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPLocalAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntry;

import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;

/**
 * AuthCodeResolve is the handler for the OAuth2 authorization code resolution URL.
 */
class AuthCodeResolve extends BackChannelHandlerBase {
   /* SUPPRESS CHECKSTYLE VisibilityModifier */
   static final byte[] HASH_NO_URI = new byte[] {0};
   /**
    * The single zero byte in HASH_NO_URI marks a code issued without a redirect URI; this is its
    * Basic Base64 text form.
    */
   static final String STRING_HASH_NO_URI = Base64Util.encode(HASH_NO_URI, Base64Util.EncoderType.Basic);

   /**
    * Used only to build the two audit descriptions below.
    */
   private static final String CODE_GRANT_TYPE = "grant_type=authorization_code";

   /**
    * Built once at class load, giving "Issue access token and refresh token in response to OAuth2
    * request (grant_type=authorization_code)", the default audit description on success.
    */
   private static final String ISSUE_FROM_CODE_DESCRIPTION =
         MessageFormat.format("Issue {1} in response to {0} request ({2})",
                              "OAuth2", "access token and refresh token", CODE_GRANT_TYPE);

   /**
    * Stored under KEY_AUDIT_DESC on rejection paths, so getAuditEventDescription reports a denial
    * instead of the issue text.
    */
   private static final String DENY_FROM_CODE_DESCRIPTION =
         MessageFormat.format("Deny {1} in response to {0} request ({2})",
                              "OAuth2", "access token and refresh token", CODE_GRANT_TYPE);

   @Override
   protected String getEndpointName() {
      return "authcoderesolve";
   }

   @Override
   protected boolean isAllowUnauthenticatedClient(OAuth2RequestContext context, CFGOAuth2Application application) {
      // Only a public client with no client secret hash may call without authenticating; such a
      // client is then forced through PKCE by handlePKCE, which rejects a code that has no stored
      // challenge.
      return (application.getClientType() == CFGOAuth2Client.ClientType.PUBLIC && !application.hasClientSecretHash());
   }

   @Override
   public void handle(OAuth2HandlerContext context) {
      try {
         // Profile and grant type are validated before the code parameter is even read.
         validateProfile(context);
         CFGOAuth2Application application = context.getApplication();
         validateGrantType(context, "authorization_code");
         OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
         String encodedCode = requestContext.getParameter("code");
         // A missing or empty code is rejected as invalid_request, with a warning-level deny
         // audit.
         if (!StringUtil.isDefined(encodedCode)) {
            requestContext.putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
            requestContext.putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
            throw new HandlerException(context,
                                       "Missing authorization code.",
                                       new LocalizableMessage(context.getService(),
                                                              OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_request",
                                       "noauthcode");
         }
         // Throws for a code that cannot be constructed or has expired, so code is never null
         // below.
         OAuth2AuthorizationCode code = parseAuthCode(context, encodedCode);
         // The code must have been issued to the same client ID as the application making this
         // request.
         if (!code.getApplication().getClientId().equals(application.getClientId())) {
            requestContext.putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
            requestContext.putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
            throw new HandlerException(context,
                                       "The authorization code was not issued to the client that made this request.",
                                       new LocalizableMessage(context.getService(),
                                                              OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                                       XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,
                                       "invalid_grant",
                                       "wrongclient");
         }
         // The replay check comes first and the serial number is recorded only after
         // checkDPoPRequired, so a request failing that check leaves the code unused. A failure
         // from ProofOfPossession.validate or later comes after recording, so the code is already
         // consumed.
         if (context.getService().getCache().isReplay(code.getSerialNumberString())) {
            throw new HandlerException(context,
                                       "The authorization code has already been used.",
                                       new LocalizableMessage(context.getService(),
                                                              OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_grant",
                                       "invauthcode");
         }
         checkDPoPRequired(context);
         // The anti-replay entry is kept until the code's own not-after time, past which
         // parseAuthCode rejects the code as expired anyway.
         context.getService().getCache().addForAntiReplay(code.getSerialNumberString(), code.getNotAfterTime());
         ProofOfPossession.validate(context, code.getCnf());
         handleResourceIndicators(context, code);
         // create a new, temporary session
         NIDPSession session = new NIDPSession(context.getService(), NIDPSession.SessionType.TEMPORARY, code.getTrackingId());
         context.getService().updateSessionData(session, true);
         // The authentication source is looked up by the ID stored in the code; if it is no longer
         // configured, the request fails with a 500 server_error.
         IAuthenticationSource authSource =
               context.getService().getConfigurationManager().getAuthSource(code.getAuthenticationSourceId());
         if (authSource == null) {
            throw new HandlerException(context,
                                       "Authentication source for authenticated principal not found.",
                                       new LocalizableMessage(context.getService(),
                                                              OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                                       XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                                       "server_error",
                                       "noauthsrc",
                                       500);
         }
         // The principal is rebuilt from the encoding stored in the code and tied to the new
         // session.
         NIDPPrincipal principal = authSource.fromPrincipalEncoding(session, code.getPrincipalEncoding());
         principal.addSession(session);
         NIDPLocalAuthentication authentication =
               new NIDPLocalAuthentication(context.getService(), principal.getGuid(),
                                           "OAuth2 Auth Code Authentication");
         // authMethods stays null when the code carries no AMR values; otherwise the XML AMR
         // values are converted into authentication methods for the new authentication context.
         Collection authMethods = null;
         Collection amrValues = code.getAmrValues();
         if (!CollectionUtil.isEmpty(amrValues)) {
            authMethods = AmrValue.toAuthMethods(AmrValue.fromXml(amrValues));
         }
         authentication.addAuthnContext(new NIDPAuthnContext(context.getService(),
                                                             new OAuth2AuthnContext(application.getClientId()),
                                                             authMethods,
                                                             null));
         // do not re-audit the authentication
         context.getService().getLogging().suppressAudit(
               AuditEventFilterFactory.newExcludeFilter(new XdasTaxonomy[] {XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT}));
         try {
            session.authenticate(authentication, principal, new ArrayList<>());
         }
         finally {
            context.getService().getLogging().unsuppressAudit();
         }
         // Only a positive stored auth time replaces the session's authenticated time; 0 keeps
         // whatever the session already has.
         long authTime = code.getAuthTime();
         if (authTime > 0) {
            session.setAuthenticatedTime(authTime);
         }
         // The ACR from the original authorization is carried into the session as "oidc.acr"
         // markup.
         if (StringUtil.isDefined(code.getAcrValue())) {
            session.putMarkup("oidc.acr", code.getAcrValue());
         }
         // Because the parameter itself is reassigned, the catch blocks below also report errors
         // through the CodeContext for any failure after this point.
         context = new CodeContext(context, session, principal, code);
         // If the request supplies a redirect URI, the code must hold a real hash (not the
         // zero-byte marker) whose Base64 form equals the context's hash of that URI. If the
         // request omits it, the code is accepted only when the application registers exactly one
         // URI and the code holds the marker. For example, with two registered URIs and no
         // redirect_uri supplied, redirectUriValid stays false and the request fails with
         // invrediruri.
         boolean redirectUriValid = false;
         byte[] redirectUriHash = code.getRedirectUriHash();
         if (StringUtil.isDefined(context.getRedirectUri())) {
            if (!Arrays.equals(redirectUriHash, HASH_NO_URI)) {
               redirectUriValid = Base64Util.encode(redirectUriHash).equals(context.getRedirectUriHash());
            }
         }
         else {
            if (application.getRedirectUrlList().isSingleRedirectUri()) {
               // the redirect URI may be omitted if only a single URI is registered
               redirectUriValid = Arrays.equals(redirectUriHash, HASH_NO_URI);
            }
         }
         if (!redirectUriValid) {
            requestContext.putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
            requestContext.putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
            throw new HandlerException(context,
                                       "Redirect URI mis-match.",
                                       new LocalizableMessage(context.getService(),
                                                              OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_request",
                                       "invrediruri");
         }
         // A NoSuchAlgorithmException from PKCE hashing is not a HandlerException, so it reaches
         // the Throwable catch and is wrapped there.
         handlePKCE(context, code);
         OSPRequestContext.getThreadLocal().setAuditDataField(InitiatorFields.FIELD_INITIATORUSERAUTHID,
                                                              code.getTrackingId());
         // External revocation data takes precedence. Otherwise token revocation uses the
         // "{{serial-number}}" placeholder when session revocation is off or the code carries no
         // IDs. Session mode with the code's IDs applies only when session revocation is on and
         // IDs exist. For example, token and session revocation both on with an empty ID list
         // gives the placeholder, and if neither flag is set the list stays empty.
         Collection<String> tokenRevocationIds = new ArrayList<String>();
         final int REF_SERIAL_NUM_MODE = 0;
         final int SESSION_REVOCATION_MODE = 1;
         int mode = REF_SERIAL_NUM_MODE;
         ExternalRevocationData externalRevocationData = new ExternalRevocationData(context);
         if (!externalRevocationData.isEmpty()) {
            tokenRevocationIds.add(externalRevocationData.getId());
         }
         else {
            if (application.getUseTokenRevocation() &&
                (!application.getUseSessionTokenRevocation() || code.getTokenRevocationIds().isEmpty())) {
               // use the token's serial number as its revocation ID
               tokenRevocationIds.add("{{serial-number}}");
            }
            else if (application.getUseSessionTokenRevocation() && !code.getTokenRevocationIds().isEmpty()) {
               mode = SESSION_REVOCATION_MODE;
               tokenRevocationIds.addAll(code.getTokenRevocationIds());
            }
         }
         TokenMaterials materials =
               new TokenMaterials(context, code.getEffectiveScope(), code.isReportScope(), code.getAccessGrants(),
                                  tokenRevocationIds, code.getTrackingId());
         UTSOAuthTokenRevocationEntries tokenRevocationEntries = null;
         // Session mode loads the principal's stored revocation entries and adds any of the code's
         // IDs not yet present, with the current time as issue time. Expiration is now plus the
         // TTL in seconds times 1000, e.g. a TTL of 3600 gives now + 3,600,000 ms; a TTL of 0
         // stores 0. Entries that already exist are left unchanged.
         if (mode == SESSION_REVOCATION_MODE) {
            context.getPrincipalData().getPrincipal().addSession(context.getSession());
            tokenRevocationEntries = OAuth2Handler.readTokenRevocationEntries(context.getService(),
                                                                              context.getSession(),
                                                                              context.getPrincipalData().getPrincipal());
            long currentTimeMs = System.currentTimeMillis();
            long expirationTime = 0;
            if (application.getSessionRevocationTokenTimeToLive() != 0) {
               expirationTime = currentTimeMs + application.getSessionRevocationTokenTimeToLive() * 1000;
            }
            for (String revocationId : code.getTokenRevocationIds()) {
               if (tokenRevocationEntries.getEntry(revocationId) == null) {
                  // need to add this one
                  UTSOAuthTokenRevocationEntry entry =
                        new UTSOAuthTokenRevocationEntry(revocationId, currentTimeMs, expirationTime);
                  tokenRevocationEntries.addEntry(entry);
               }
            }
         }
         // setTokenRevocation may return null or a different entry set; entries are written back
         // only when non-null and marked dirty.
         tokenRevocationEntries = setTokenRevocation(context, tokenRevocationEntries, materials, externalRevocationData);
         if (tokenRevocationEntries != null && tokenRevocationEntries.isDirty()) {
            OAuth2Handler.writeTokenRevocationEntries(context.getService(), context.getSession(),
                                                      context.getPrincipalData().getPrincipal(),
                                                      tokenRevocationEntries);
         }
         respondWithTokens(context, materials);
      }
      catch (HandlerException handlerException) {
         // Handler exceptions already carry their OAuth2 error code and audit outcome; any other
         // Throwable is wrapped into a HandlerException first.
         handleError(context, handlerException);
      }
      // Catch errors when performing DPoP checking as well as the rest
      catch (Throwable e) {
         handleError(context, new HandlerException(context, e));
      }
   }

   /**
    * Decodes the code with the tenant's crypto provider, passing a null log and 0. On failure,
    * when warning logging is on, it decodes again with a log builder and 1 so the builder collects
    * diagnostics. Errors from that second attempt are ignored, and the original exception is
    * logged with those diagnostics. Every decoding failure ends as invalid_request/invauthcode,
    * while a decoded but expired code ends as invalid_grant/exptoken with an expired outcome.
    */
   private OAuth2AuthorizationCode parseAuthCode(OAuth2HandlerContext context, String encodedCode)
         throws HandlerException {
      OAuth2AuthorizationCode code = null;
      try {
         code = OAuth2AuthorizationCode.construct(encodedCode, context.getService().getTenant().getCryptoProvider(),
                                                  context.getApplication(), null,
                                                  0);
      }
      catch (Throwable e) {
         // it's invalid; log it
         if (context.getService().getLogging().isLoggableWarning()) {
            try (LogMessageBuilder log = new LogMessageBuilder(Level.WARNING, Level.FINER,
                                                               context.getService().getLogging())) {
               StringUtil.labelTerse(log, "The provided authorization code is invalid.", 0);
               try {
                  // have another crack at it, making the information available as diagnostics
                  OAuth2AuthorizationCode.construct(encodedCode,
                                                    context.getService().getTenant().getCryptoProvider(),
                                                    context.getApplication(), log, 1);
               }
               catch (Throwable constructorError) {}
               LogEntry entry =
                     context.getService().getLogging().buildAuthenticationLog(log.toString(), e, Level.WARNING);

               context.getService().getLogging().log(entry);
            }
         }
         OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
         OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
         throw new HandlerException(context,
                                    "The provided authorization code is invalid.",
                                    new LocalizableMessage(context.getService(),
                                                           OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                                    XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                    "invalid_request",
                                    "invauthcode");
      }
      // Expiry is judged by the service's clock against the code's not-after time.
      if (context.getService().isAfter(code.getNotAfterTime())) {
         OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
         OSPRequestContext.getThreadLocal().putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
         throw new HandlerException(context,
                                    "The authorization code is expired.",
                                    new LocalizableMessage(context.getService(),
                                                           OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                                    XdasOutcome.XDAS_OUT_EXPIRED,
                                    "invalid_grant",
                                    "exptoken");
      }
      return code;
   }

   /**
    * Without a stored challenge, an authenticated client passes only if it sends no verifier, and
    * an unauthenticated client is refused with pkcereq. With a stored challenge, the verifier must
    * be 43 to 128 characters inclusive (42 fails, 128 passes). A missing or "plain" method
    * compares the verifier directly, and "S256" hashes it with SHA-256. Any other method must be a
    * configured challenge-method extension, whose algorithm is used and where NONE also compares
    * directly. A mismatch is audited at SEVERE, unlike the other PKCE rejections.
    */
   private void handlePKCE(OAuth2HandlerContext context, OAuth2AuthorizationCode code) throws HandlerException,
   NoSuchAlgorithmException {
      OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
      String suppliedVerifier = requestContext.getParameter("code_verifier");
      String storedChallenge = code.getCodeChallenge();
      String method = code.getCodeChallengeMethod();
      if (!StringUtil.isDefined(storedChallenge)) {
         // the only time this is OK is if the client is an authenticated client (confidential, or a public client
         // with a client secret)
         if (isClientAuthenticated(context)) {
            // the client is an authenticated client; verify that no verifier was received
            if (StringUtil.isDefined(suppliedVerifier)) {
               requestContext.putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
               requestContext.putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
               throw new HandlerException(context,
                                          "PKCE verifier received when no challenge was supplied with authorization " +
                                          "request",
                                          new LocalizableMessage(context.getService(),
                                                                 OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                          XdasOutcome.XDAS_OUT_DENIAL,
                                          "invalid_grant",
                                          "pkceinvv");
            }
         }
         else {
            // public, unauthenticated client - PKCE is required
            requestContext.putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
            requestContext.putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
            throw new HandlerException(context,
                                       "PKCE required for unauthenticated public client",
                                       new LocalizableMessage(context.getService(),
                                                              OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_DENIAL,
                                       "invalid_grant",
                                       "pkcereq");
         }
      }
      else {
         if (!StringUtil.isDefined(suppliedVerifier)) {
            requestContext.putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
            requestContext.putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
            throw new HandlerException(context,
                                       "Missing PKCE verifier",
                                       new LocalizableMessage(context.getService(),
                                                              OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_grant",
                                       "pkcenov");
         }
         else if (suppliedVerifier.length() < 43 ||
                     suppliedVerifier.length() > 128) {
            requestContext.putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
            requestContext.putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
            throw new HandlerException(context,
                                       "Invalid PKCE verifier",
                                       new LocalizableMessage(context.getService(),
                                                              OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_grant",
                                       "pkceinvv");
         }
         else {
            HashAlgorithm hashAlgorithm = null;
            if (!StringUtil.isDefined(method) || method.equals("plain")) {
               method = "plain";
               hashAlgorithm = HashAlgorithm.NONE;
            }
            else if (method.equals("S256")) {
               hashAlgorithm = HashAlgorithm.SHA_256;
            }
            else {
               CFGPKCE.CFGChallengeMethod challengeMethod =
                     context.getApplication().getPKCE().getChallengeMethodExtension(method);
               if (challengeMethod == null) {
                  requestContext.putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.WARNING);
                  requestContext.putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
                  throw new HandlerException(context,
                                             "Invalid PKCE challenge method",
                                             new LocalizableMessage(context.getService(),
                                                                    OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                             XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                             "invalid_grant",
                                             "pkceinvm");
               }
               hashAlgorithm = challengeMethod.getAlgorithm();
            }
            String newChallenge = suppliedVerifier;
            if (hashAlgorithm != HashAlgorithm.NONE) {
               newChallenge = PKCEUtil.createChallenge(newChallenge, hashAlgorithm);
            }
            if (!newChallenge.equals(storedChallenge)) {
               requestContext.putServiceObject(KEY_AUDIT_EVENT_LEVEL, Level.SEVERE);
               requestContext.putServiceObject(KEY_AUDIT_DESC, DENY_FROM_CODE_DESCRIPTION);
               throw new HandlerException(context,
                                          "Invalid PKCE verifier",
                                          new LocalizableMessage(context.getService(),
                                                                 OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                          XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                          "invalid_grant",
                                          "pkceinvv");
            }
         }
      }
   }

   @Override
   public boolean isUserRequest(OAuth2RequestContext context) {
      // Token exchange is a back-channel client call, not a browser request from the user.
      return false;
   }

   @Override
   protected String getProfileName(OAuth2RequestContext context) {
      return "Authorization Code";
   }

   @Override
   protected boolean isProfileSupported(OAuth2HandlerContext context) {
      // The profile is supported only when the application enables the authorization code grant.
      return context.getApplication().getSupportsAuthorizationCode();
   }

   @Override
   protected String getAuditEventName(OAuth2RequestContext context) {
      return "IssueOAuthToken";
   }

   /**
    * Returns the description stored by a rejection path; with no request context or no stored
    * description it falls back to the issue description.
    */
   @Override
   protected String getAuditEventDescription(OAuth2RequestContext context) {
      String description = null;
      OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
      if (requestContext != null) {
         description = requestContext.getServiceObject(KEY_AUDIT_DESC, String.class);
      }
      if (!StringUtil.isDefined(description)) {
         description = ISSUE_FROM_CODE_DESCRIPTION;
      }
      return description;
   }

   /**
    * Wraps the base context with the temporary session and principal data built from the code, and
    * answers application, scope and OpenID Connect data from the code rather than from the token
    * request. The response type is "id_token token" for OpenID Connect and "token" otherwise.
    */
   private static class CodeContext extends TokenRequestHandlerBase.TempSessionContext {
      private final CFGOAuth2Application m_application;
      private final Collection<? extends String> m_scope;
      private final String m_responseType;
      private final OpenIdConnectData m_oicData;

      CodeContext(OAuth2HandlerContext baseContext, NIDPSession session, NIDPPrincipal principal,
                  OAuth2AuthorizationCode code)
            throws CoreExceptionWithOutcome {
         // The principal data pairs the principal with its stored encoding, the authority's
         // decoding of that encoding, and the code's cached attributes.
         super(baseContext, session,
               new PrincipalDataImpl(principal, code.getPrincipalEncoding(),
                                     principal.getAuthority().fromPrincipalEncoding(code.getPrincipalEncoding()),
                                     code.getAttrCache()));
         m_application = code.getApplication();
         m_scope = code.getEffectiveScope();
         // The nonce and both claim sets come from the code, so the tokens reflect the original
         // authorization request.
         m_oicData =
               new OpenIdConnectData()
               .setNonce(code.getIdTokenNonce())
               .setUserInfoClaims(code.getUserInfoClaims())
               .setIdTokenClaims(code.getIdTokenClaims());
         // Attributes cached in the code are applied to the principal only when one is present.
         if (getPrincipalData().getPrincipal() != null) {
            getPrincipalData().getPrincipal().applyCachedAttributes(code.getAttrCache());
         }
         // Computed once in the constructor, after the other fields are assigned, because
         // isOpenIdConnect passes this context to OAuth2Handler.
         m_responseType = isOpenIdConnect() ? "id_token token" : "token";
      }

      @Override
      public String getResponseType() {
         return m_responseType;
      }

      @Override
      public boolean isOpenIdConnect() {
         return OAuth2Handler.isOpenIdConnect(this);
      }

      @Override
      public Collection<? extends String> getScope() {
         return m_scope;
      }

      @Override
      public CFGOAuth2Application getApplication() {
         return m_application;
      }

      @Override
      public OpenIdConnectData getOpenIdConnectData() {
         return m_oicData;
      }
   }
}
