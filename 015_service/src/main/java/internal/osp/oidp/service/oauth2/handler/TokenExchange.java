/*
 * Handles OAuth 2.0 token exchange requests at the token endpoint. handle reads subject_token,
 * actor_token, resource and requested_token_type from the thread's request context and turns each
 * token into a PrincipalInfo through TokenExchangeSAML or TokenExchangeOAuth2, chosen by token
 * type. It then picks a resource definition and an output token definition, checks the actor and
 * the requesting client against the subject token's may_act data, and produces the output token
 * inside a temporary session. Both tokens are validated before the resource is resolved, and the
 * resource is resolved before the actor check, because that check needs the resource's claim match
 * mode. Static helpers build client definitions for token-exchange client IDs and build chained
 * Actor records from PrincipalInfo values.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.jwt.JWTDefinitions;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectDefinitions;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGTokenExchange;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.oic.ClaimDefinition;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.oauth2.token.Actor;
import internal.osp.oidp.service.oauth2.token.MayAct;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.oauth2.OAuth2ClientPrincipal;
import internal.osp.oidp.service.source.oauth2.oidc.IOpenIdAuthenticationSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;

/**
 * Implements the server-side of the OAuth 2.0 Token Exchange.
 *
 */
public class TokenExchange extends BackChannelHandlerBase {

  /**
   * Human-readable profile name, used for logging.
   */
  static final String PROFILE_NAME = "OAuth 2.0 Token Exchange";

  /**
   * Attribute specifier used to look up the actor's e-mail address.
   */
  private static final String EMAIL_SPECIFIER = "identity[contact.email]";

  /**
   * List of supported subject_token_type values.
   */
  private static final Collection<? extends String> SUPPORTED_SUBJECT_TOKEN_TYPES = CollectionUtil.finalCollection(new String[]{
      "urn:ietf:params:oauth:token-type:access_token",
      "urn:ietf:params:oauth:token-type:id_token",
      "urn:ietf:params:oauth:token-type:saml1",
      "urn:ietf:params:oauth:token-type:saml2"});

  /**
   * List of supported actor_token_type values.
   */
  private static final Collection<? extends String> SUPPORTED_ACTOR_TOKEN_TYPES = CollectionUtil.finalCollection(new String[]{
      "urn:ietf:params:oauth:token-type:access_token",
      "urn:ietf:params:oauth:token-type:id_token",
      "urn:ietf:params:oauth:token-type:saml1",
      "urn:ietf:params:oauth:token-type:saml2"});

  /**
   * Recognized non-attribute may_act claim names.
   */
  private static final Collection<? extends String> MAY_ACT_NON_ATTR_CLAIMS = CollectionUtil.finalCollection(new String[]{
      "sub",
      "iss",
      "client_id"});

  /**
   * Creates an OAuth 2.0 application definition for a token exchange client identifier.
   *
   * @param clientId    Client ID to use on the newly-created OAuth2 client.
   * @param protocol    OAuth2Protocol used to look up the {@link CFGTokenExchange.CFGResource}.
   * @return New {@link CFGOAuth2Application} created from the specified client identifier, or null if the identifier
   *         does not name a token exchange resource with a usable output token.
   */
  public static CFGOAuth2Application newClientDefinition(String clientId, OAuth2Protocol protocol) {
    // app stays null unless a resource name is extracted, the resource exists and an output token
    // definition is obtained, so a null return means the client ID cannot be used for token
    // exchange.
    CFGOAuth2Application app = null;
    CFGTokenExchange.CFGResource txResource;
    CFGTokenExchange.CFGOutputToken outputToken;
    // Starts as true and is cleared only when the client ID fails the access-token pattern but
    // matches the ID-token pattern.
    boolean isAccessToken = true;
    String name = null;

    // The access-token pattern is tried first, so a client ID matching both patterns is treated as
    // an access-token client; group 1 of whichever pattern matches is taken as the resource name.
    Matcher matcher = TokenExchangeOAuth2.ACCESS_TOKEN_CLIENT_ID_PATTERN.matcher(clientId);
    if (matcher.matches())
      name = matcher.group(1);
    else {
      matcher = TokenExchangeOAuth2.ID_TOKEN_CLIENT_ID_PATTERN.matcher(clientId);
      if (matcher.matches()) {
        name = matcher.group(1);
        isAccessToken = false;
      }
    }

    // The name is undefined when neither pattern matched or the captured group was empty; in
    // either case null is returned.
    if (StringUtil.isDefined(name)) {
      // The resource is looked up by the name captured from the client ID, not by the client ID
      // itself.
      txResource = protocol.getTxResource(name);
      if (txResource != null) {
        // An access-token client needs an explicitly configured access-token definition; without
        // one outputToken stays null and no application is built.
        if (isAccessToken)
          outputToken = txResource.getOutputToken("urn:ietf:params:oauth:token-type:access_token");
        else {
          outputToken = txResource.getOutputToken("urn:ietf:params:oauth:token-type:id_token");

          // Output token type for ID token is uniform, so its definition can be predictably built on the fly.
          if (outputToken == null)
            outputToken = new CFGTokenExchange.CFGOutputToken("urn:ietf:params:oauth:token-type:id_token");
        }

        // In the ID-token branch outputToken is non-null by this point, so only the access-token
        // branch can skip building the application.
        if (outputToken != null) {
          if (isAccessToken)
            app = TokenExchangeOAuth2.newAccessTokenApp(txResource, outputToken);
          else
            app = TokenExchangeOAuth2.newIdTokenApp(txResource, outputToken);
        }
      }
    }

    return app;
  }

  /**
   * Returns a flag that indicates whether the specified client ID is a token exchange client ID.
   *
   * @param clientId    Client ID to examine.
   * @return True if the specified client ID matches a pattern for a token exchange client ID; false otherwise.
   */
  public static boolean isTokenExchangeClientId(String clientId) {
    // Uses the same two patterns as newClientDefinition, but a true result does not mean
    // newClientDefinition returns non-null, since the resource lookup there can still fail.
    return TokenExchangeOAuth2.ACCESS_TOKEN_CLIENT_ID_PATTERN.matcher(clientId).matches() ||
        TokenExchangeOAuth2.ID_TOKEN_CLIENT_ID_PATTERN.matcher(clientId).matches();
  }

  /**
   * Returns the OpenID authentication sources of the specified service.
   *
   * @param service NIDPAuthenticationService used for lookups.
   * @return Map of OpenID authentication sources.
   */
  public static Map<? extends String, ? extends IOpenIdAuthenticationSource> getOpenIdAuthSources(NIDPAuthenticationService service) {
    // Delegates directly; the map is whatever TokenExchangeOAuth2 returns for the service.
    return TokenExchangeOAuth2.getOpenIdAuthSources(service);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isProfileSupported(OAuth2HandlerContext hctx) {
    // When this is false, handle rejects the request with invalid_request and an XDAS
    // service-unavailable outcome before reading any token.
    return hctx.getProtocol().getConfiguration().getTokenExchange().isEnabled();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getAuditEventName(@SuppressWarnings("UnusedParameters") OAuth2RequestContext rctx) {
    return "OAuthTokenExchange";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getAuditEventDescription(@SuppressWarnings("UnusedParameters") OAuth2RequestContext rctx) {
    return PROFILE_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getEndpointName() {
    // Token exchange is served at the token endpoint rather than at an endpoint of its own.
    return "token";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getProfileName(@SuppressWarnings("UnusedParameters") OAuth2RequestContext rctx) {
    return PROFILE_NAME;
  }

  /**
   * This is the core processor for the token exchange.
   *
   * @param hctx Handler context. The request parameters are obtained from the current thread's
   *             {@link OSPRequestContext}.
   * @throws CoreException               If an unrecoverable error occurs.
   */
  @SuppressWarnings("AssignmentToMethodParameter")
  @Override
  void handle(OAuth2HandlerContext hctx) throws CoreException {
    PrincipalInfo subjectInfo;
    PrincipalInfo actorInfo;
    NIDPSession session;

    // Request parameters come from the thread-local request context, not from hctx, so handle must
    // run on the thread that owns the current request.
    OSPRequestContext rctx = OSPRequestContext.getThreadLocal();

    try {
      // Checked first so that nothing is parsed or validated when token exchange is disabled in
      // the configuration.
      if (!isProfileSupported(hctx))
        throw new HandlerException(hctx, "Token exchange is not enabled.",
            new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
            XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, "invalid_request",
            "unsupported");

      // Absent parameters are passed on unchanged; each validator tests them with
      // StringUtil.isDefined, so missing and empty values are handled alike.
      String tokenExchangeParmSubjectToken = rctx.getParameter("subject_token");
      String tokenExchangeParmSubjectTokenType = rctx.getParameter("subject_token_type");
      String tokenExchangeParmActorToken = rctx.getParameter("actor_token");
      String tokenExchangeActorTokenType = rctx.getParameter("actor_token_type");
      String tokenExchangeParmResource = rctx.getParameter("resource");
      String tokenExchangeParmRequestedTokenType = rctx.getParameter("requested_token_type");

      // The try-with-resources block closes the builder, which ends this group of log lines before
      // token validation starts.
      try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, hctx.getService().getLogging())) {
        StringUtil.labelTerse(lmb, "Begin processing OAuth 2.0 Token Exchange request", 0);
        // Full token values are logged only when the builder is both verbose and in debug mode;
        // otherwise the ellipsis forms log the tokens in abbreviated form.
        if (lmb.isLoggableVerbose() && lmb.isDebugMode()) {
          StringUtil.toStringVerbose(lmb, "subject_token", tokenExchangeParmSubjectToken, 1);
          StringUtil.toStringTerse(lmb, "subject_token_type", tokenExchangeParmSubjectTokenType, 1);
          StringUtil.toStringVerbose(lmb, "actor_token", tokenExchangeParmActorToken, 1);
          StringUtil.toStringTerse(lmb, "actor_token_type", tokenExchangeActorTokenType, 1);
        } else {
          StringUtil.toStringEllipsisTerse(lmb, "subject_token", tokenExchangeParmSubjectToken, 1);
          StringUtil.toStringTerse(lmb, "subject_token_type", tokenExchangeParmSubjectTokenType, 1);
          StringUtil.toStringEllipsisTerse(lmb, "actor_token", tokenExchangeParmActorToken, 1);
          StringUtil.toStringTerse(lmb, "actor_token_type", tokenExchangeActorTokenType, 1);
        }
        StringUtil.toStringTerse(lmb, "resource", tokenExchangeParmResource, 1);
        StringUtil.toStringTerse(lmb, "requested_token_type", tokenExchangeParmRequestedTokenType, 1);

        if (StringUtil.isDefined(tokenExchangeParmSubjectToken))
          StringUtil.messageTerse(lmb, "Validate subject_token and resolve associated principal", 1);
      }

      // The subject is validated first; a missing or unsupported subject token throws here, so
      // nothing below runs on a bad subject.
      subjectInfo = validateSubjectToken(hctx, tokenExchangeParmSubjectToken, tokenExchangeParmSubjectTokenType);

      // This header is logged only when an actor token was sent, matching the case where
      // validateActorToken does real work.
      if (StringUtil.isDefined(tokenExchangeParmActorToken)) {
        try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, hctx.getService().getLogging())) {
          StringUtil.labelTerse(lmb, "Continue processing OAuth 2.0 Token Exchange request", 0);
          StringUtil.messageTerse(lmb, "Validate actor_token and resolve associated principal", 1);
        }
      }

      // actorInfo is null when neither actor_token nor actor_token_type was supplied; supplying
      // only the type throws instead.
      actorInfo = validateActorToken(hctx, tokenExchangeParmActorToken, tokenExchangeActorTokenType);

      try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, hctx.getService().getLogging())) {
        StringUtil.labelTerse(lmb, "Continue processing OAuth 2.0 Token Exchange request", 0);

        if (lmb.isLoggableVerbose()) {
          if (subjectInfo != null)
            StringUtil.toStringLabeledVerbose(lmb, "Resolved subject", subjectInfo.getPrincipal(), 1);
          if (actorInfo != null)
            StringUtil.toStringLabeledVerbose(lmb, "Resolved actor", actorInfo.getPrincipal(), 1);
        } else if (lmb.isLoggableTerse()) {
          if (subjectInfo != null)
            StringUtil.toStringAbbreviatedTerse(lmb, "Resolved subject", subjectInfo.getPrincipal(), 1);
          if (actorInfo != null)
            StringUtil.toStringAbbreviatedTerse(lmb, "Resolved actor", actorInfo.getPrincipal(), 1);
        }

        // The resource is resolved before validateActor because the may_act claim matching reads
        // the resource's actor-claims match mode; the same log builder is passed down so all
        // messages share one block.
        Map.Entry<? extends CFGTokenExchange.CFGResource, ? extends CFGTokenExchange.CFGOutputToken> resourceData = validateOutputToken(hctx, tokenExchangeParmResource,
            tokenExchangeParmRequestedTokenType, lmb, 1);
        // Throws on any may_act or client mismatch, which stops processing before a session is
        // created or a token is produced.
        validateActor(hctx, actorInfo, subjectInfo, resourceData.getKey(), lmb, 1);

        // Create a session for producing the output token.
        session = new NIDPSession(hctx.getService(), NIDPSession.SessionType.TEMPORARY, subjectInfo.getTrackingId());
        // The session takes the subject token's authentication time instead of the time of this
        // request.
        session.setAuthenticatedTime(subjectInfo.getAuthenticatedTime());
        // hctx is replaced, which is why the method-parameter warning is suppressed, so
        // produceOutputToken and its helpers see the temporary session; errors raised after this
        // point are reported through the wrapping context.
        hctx = new TokenRequestHandlerBase.TempSessionContext(hctx, session);

        produceOutputToken(hctx, resourceData.getKey(), resourceData.getValue(), subjectInfo, actorInfo, lmb, 1);

        StringUtil.messageTerse(lmb, "OAuth 2.0 Token Exchange request processing complete", 1);
      }
    } catch (HandlerException he) {
      // A HandlerException carries the OAuth error code and XDAS outcome that handleError uses to
      // build the error response.
      handleError(hctx, he);
    } catch (Throwable t) {
      // Any other throwable, including the IllegalStateException thrown by the unhandled-type
      // branches, is wrapped so the client still receives an error response instead of the
      // exception propagating.
      handleError(hctx, new HandlerException(hctx, t));
    }
  }

  /**
   * Validate the subject_token.
   *
   * @param hctx Handler context.
   * @param subjectToken Subject token value.
   * @param subjectTokenType Subject token type.
   * @return PrincipalInfo key reference for the resolved principal.
   * @throws HandlerException If an OAuth error code error must be issued.
   * @throws CoreException    If attempts to validate and obtain the principal cause an unrecoverable error.
   */
  private PrincipalInfo validateSubjectToken(
      OAuth2HandlerContext hctx,
      String subjectToken,
      String subjectTokenType)
          throws HandlerException, CoreException {
    PrincipalInfo principalData;

    // A missing token and a missing type both report invalid_request with nocreds; an unknown type
    // reports unsupported instead.
    if (!StringUtil.isDefined(subjectToken))
      throw new HandlerException(hctx, "Missing subject_token.",
          new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
          XdasOutcome.XDAS_OUT_INVALID_INPUT,
          "invalid_request", "nocreds");
    if (!StringUtil.isDefined(subjectTokenType))
      throw new HandlerException(hctx, "Missing subject_token_type.",
          new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
          XdasOutcome.XDAS_OUT_INVALID_INPUT,
          "invalid_request", "nocreds");

    // The membership test runs before the type branches, so the switch default below is reached
    // only if this list and the branches disagree.
    if (!SUPPORTED_SUBJECT_TOKEN_TYPES.contains(subjectTokenType))
      throw new HandlerException(hctx, "Unsupported subject_token_type.",
          new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
          XdasOutcome.XDAS_OUT_INVALID_INPUT,
          "invalid_request", "unsupported");

    // SAML types are listed as supported but also need the matching SAML protocol descriptor on
    // the service; without it the request is rejected as unsupported.
    if ("urn:ietf:params:oauth:token-type:saml1".equals(subjectTokenType)) {
      if (hctx.getService().getDescriptor(SAMLProtocol.getProtocolId()) == null)
        throw new HandlerException(hctx, "Unsupported subject_token_type; SAML 1.x not enabled.",
            new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
            XdasOutcome.XDAS_OUT_INVALID_INPUT,
            "invalid_request", "unsupported");

      // The final argument names the request parameter the token came from, so the SAML and OAuth
      // validators can tell subject_token from actor_token.
      principalData = TokenExchangeSAML.validateSAML1Assertion(hctx, subjectToken, "subject_token");
    } else if ("urn:ietf:params:oauth:token-type:saml2".equals(subjectTokenType)) {
      if (hctx.getService().getDescriptor(SAML2Protocol.getProtocolId()) == null)
        throw new HandlerException(hctx, "Unsupported subject_token_type; SAML 2.0 not enabled.",
            new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
            XdasOutcome.XDAS_OUT_INVALID_INPUT,
            "invalid_request", "unsupported");

      principalData = TokenExchangeSAML.validateSAML2Assertion(hctx, subjectToken, "subject_token");
    } else {
      // Only the two OAuth token types reach this switch, because the SAML types were handled
      // above and any other type was already rejected.
      switch (subjectTokenType) {
        case "urn:ietf:params:oauth:token-type:access_token":
          principalData = TokenExchangeOAuth2.validateAccessToken(hctx, subjectToken, subjectTokenType, "subject_token");
          break;

        case "urn:ietf:params:oauth:token-type:id_token":
          principalData = TokenExchangeOAuth2.validateIdToken(hctx, subjectToken, "subject_token");
          break;

        default:
          throw new IllegalStateException("Unhandled subject_token_type");
      }
    }

    // Record the requesting client's identifier as an attribute of the principal.
    principalData.getPrincipal().getAttributeSource().addAttribute("{$oauth-app-id}",
        new AttributeSourceValue("{$oauth-app-id}", Collections.singleton(hctx.getApplication().getClientId())));

    // The returned principal now carries the requesting client ID under {$oauth-app-id}, added to
    // its attribute source just above.
    return principalData;
  }

  /**
   * Works like validateSubjectToken, except that the actor is optional: it returns null when both
   * actor_token and actor_token_type are absent, and otherwise validates the token by type and
   * tags the principal with the requesting client ID.
   */
  private PrincipalInfo validateActorToken(
      OAuth2HandlerContext hctx,
      String actorToken,
      String actorTokenType)
          throws HandlerException, CoreException {
    PrincipalInfo principalData;

    // A type with no token is an error, while neither being present means there is simply no
    // actor.
    if (!StringUtil.isDefined(actorToken)) {
      if (StringUtil.isDefined(actorTokenType))
        throw new HandlerException(hctx, "actor_token_type must be omitted if no actor_token is supplied.",
            new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
            XdasOutcome.XDAS_OUT_INVALID_INPUT,
            "invalid_request", "nocreds");
      else
        return null;
    }
    // Once a token is present, its type is mandatory, just as for the subject token.
    if (!StringUtil.isDefined(actorTokenType))
      throw new HandlerException(hctx, "Missing actor_token_type.",
          new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
          XdasOutcome.XDAS_OUT_INVALID_INPUT,
          "invalid_request", "nocreds");

    if (!SUPPORTED_ACTOR_TOKEN_TYPES.contains(actorTokenType))
      throw new HandlerException(hctx, "Unsupported actor_token_type.",
          new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
          XdasOutcome.XDAS_OUT_INVALID_INPUT,
          "invalid_request", "unsupported");

    // SAML actor tokens are accepted only when the corresponding SAML protocol is configured on
    // the service.
    if ("urn:ietf:params:oauth:token-type:saml1".equals(actorTokenType)) {
      if (hctx.getService().getDescriptor(SAMLProtocol.getProtocolId()) == null)
        throw new HandlerException(hctx, "Unsupported actor_token_type; SAML 1.x not enabled.",
            new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
            XdasOutcome.XDAS_OUT_INVALID_INPUT,
            "invalid_request", "unsupported");

      principalData = TokenExchangeSAML.validateSAML1Assertion(hctx, actorToken, "actor_token");

    } else if ("urn:ietf:params:oauth:token-type:saml2".equals(actorTokenType)) {
      if (hctx.getService().getDescriptor(SAML2Protocol.getProtocolId()) == null)
        throw new HandlerException(hctx, "Unsupported actor_token_type; SAML 2.0 not enabled.",
            new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
            XdasOutcome.XDAS_OUT_INVALID_INPUT,
            "invalid_request", "unsupported");

      principalData = TokenExchangeSAML.validateSAML2Assertion(hctx, actorToken, "actor_token");
    } else {
      // Reached only for the access_token and id_token types, since the SAML types returned
      // through the branches above.
      switch (actorTokenType) {
        case "urn:ietf:params:oauth:token-type:access_token":
          principalData = TokenExchangeOAuth2.validateAccessToken(hctx, actorToken, actorTokenType, "actor_token");
          break;

        case "urn:ietf:params:oauth:token-type:id_token":
          principalData = TokenExchangeOAuth2.validateIdToken(hctx, actorToken, "actor_token");
          break;

        default:
          throw new IllegalStateException("Unhandled actor_token_type");
      }
    }

    // Record the requesting client's identifier as an attribute of the principal.
    principalData.getPrincipal().getAttributeSource().addAttribute("{$oauth-app-id}",
        new AttributeSourceValue("{$oauth-app-id}", Collections.singleton(hctx.getApplication().getClientId())));

    // Like the subject result, this principal carries the requesting client ID as {$oauth-app-id}.
    return principalData;
  }

  /**
   * Enforces the subject token's may_act data on the actor and on the requesting client. A may_act
   * subject is compared principal to principal; otherwise a may_act issuer is compared with the
   * actor's issuer, and any attribute claims are matched against the actor's attributes. The
   * client_id rule is checked last, and it applies whether or not an actor was supplied. The
   * method returns normally when every rule passes and throws HandlerException at the first
   * failure.
   */
  private void validateActor(
      OAuth2HandlerContext hctx,
      PrincipalInfo actorInfo,
      PrincipalInfo subjectInfo,
      CFGTokenExchange.CFGResource resourceDef,
      LogMessageBuilder lmb,
      int indent)
          throws HandlerException {

    // A null may_act places no limit on who may act. Past this point subjectInfo must be non-null.
    if (subjectInfo.getMayAct() == null) {
      // Nothing to see here.
      return;
    }

    // may_act is always read from the subject token. A null actorInfo here means no actor_token
    // was sent.
    if (actorInfo == null) {
      // With no actor, only a may_act subject or email forces a failure; issuer-only or claim-only
      // may_act data passes here and goes on to the client_id check.
      if (StringUtil.isDefined(subjectInfo.getMayAct().getSubject()) || StringUtil.isDefined(subjectInfo.getMayAct().getEmail())) {
        StringUtil.messageTerse(lmb, "subject_token may_act claims specify subject or email but no actor was specified", indent);
        throw new HandlerException(hctx, "subject_token specifies may_act but no actor token was supplied.",
            new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
            XdasOutcome.XDAS_OUT_INVALID_INPUT,
            "invalid_request", "nocreds");
      }
    } else {
      // From here on an actor token was supplied and validated, so actorInfo and its principal are
      // available.
      StringUtil.labelTerse(lmb, "Validate actor against may_act data", indent);

      // If subject is specified, resolve to principal and match against subject.
      if (StringUtil.isDefined(subjectInfo.getMayAct().getSubject())) {
        StringUtil.toStringTerse(lmb, "may_act specified subject", subjectInfo.getMayAct().getSubject(), indent + 1);
        StringUtil.messageTerse(lmb, "Attempt to resolve subject to principal", indent + 1);

        // Flush and reset the builder before resolving the subject.
        lmb.close();
        // After the builder is flushed and cleared, the section header is logged again at indent -
        // 1 so that the lines that follow keep their nesting.
        lmb.clear();
        // Returns null when the may_act subject cannot be resolved to a principal, and that case
        // is rejected just below.
        NIDPPrincipal maySubject = OAuth2Handler.jwtSubToPrincipal(hctx, subjectInfo.getMayAct().getSubject(), true);

        StringUtil.labelTerse(lmb, "Continue processing OAuth 2.0 Token Exchange request", indent - 1);

        if (maySubject == null) {
          StringUtil.messageTerse(lmb, "Unable to resolve may_act-specified subject to principal", indent + 1);
          throw new HandlerException(hctx, "Unable to resolve may_act-specified subject.",
              new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
              XdasOutcome.XDAS_OUT_INVALID_INPUT,
              "invalid_request", "nocreds");
        } else {
          StringUtil.labelTerse(lmb, "Validate actor against may_act data", indent);

          if (lmb.isLoggableVerbose())
            StringUtil.toStringLabeledVerbose(lmb, "may_act-specified subject", maySubject, indent + 1);
          else
            StringUtil.toStringAbbreviatedTerse(lmb, "may_act-specified subject", maySubject, indent + 1);
        }

        // May-subject and subject for actor are principals; compare them.
        if (!actorInfo.getPrincipal().isSamePrincipal(maySubject)) {
          // The match is by principal identity, not by string, so an actor token that resolves to
          // the same principal as the may_act sub is accepted.
          StringUtil.messageTerse(lmb, "Resolved may_act-specified subject is not the same as request-specified actor", indent + 1);
          throw new HandlerException(hctx, "Specified actor does not match may_act-specified subject.",
              new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
              XdasOutcome.XDAS_OUT_INVALID_INPUT,
              "access_denied", "invtoken");
        }
      } else if (StringUtil.isDefined(subjectInfo.getMayAct().getIssuer())) {
        StringUtil.toStringTerse(lmb, "may_act specified issuer", subjectInfo.getMayAct().getIssuer(), indent + 1);

        // Checked only when may_act has no subject. For example, if the local issuer values are
        // {A, B} and may_act says A, an actor issued by B is accepted; a third-party may_act
        // issuer must equal the actor's issuer exactly.
        boolean matchIssuer = false;
        // If the may_act specifies the local issuer, look to match against any local issuer.
        // If the issuer is a third-party, match issuers exactly.
        if (hctx.getProtocol().getAllIssuerValues().contains(subjectInfo.getMayAct().getIssuer()))
          matchIssuer = hctx.getProtocol().getAllIssuerValues().contains(actorInfo.getIssuer());
        else
          matchIssuer = subjectInfo.getMayAct().getIssuer().equals(actorInfo.getIssuer());
        if (!matchIssuer) {
          StringUtil.messageTerse(lmb, "Actor issuer does not match may_act-specified issuer", indent + 1);
          throw new HandlerException(hctx, "Specified actor issuer does not match may_act-specified issuer.",
              new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
              XdasOutcome.XDAS_OUT_INVALID_INPUT,
              "access_denied", "invtoken");
        }
      }

      // Claim matching runs only when may_act names no subject, and after any issuer check has
      // passed.
      if (!StringUtil.isDefined(subjectInfo.getMayAct().getSubject())) {
        // If no subject-specified may-act, need to evaluate any may-act claims.
        HashSet<String> claimNames = new HashSet<>(subjectInfo.getMayAct().getClaimNames());
        // sub, iss and client_id are handled elsewhere, so claim matching starts only if some
        // other claim name remains; for example {iss, email} leaves {email}, so matching proceeds.
        claimNames.removeAll(MAY_ACT_NON_ATTR_CLAIMS);
        if (!CollectionUtil.isEmpty(claimNames)) {
          Map<String, String> attrNameToClaimName = new HashMap<>();
          String attrName;
          // Iterates the full claim-name set, not the filtered copy, and relies on
          // isStandardJwtClaim to drop registered JWT claims.
          for (String claimName : subjectInfo.getMayAct().getClaimNames()) {
            if (!JWTDefinitions.isStandardJwtClaim(claimName)) {
              attrName = claimName;

              // Attempt to resolve classifier.
              if (OpenIdConnectDefinitions.isStandardOpenIdClaim(claimName)) {
                ClaimDefinition claimDef = ClaimDefinition.getByName(claimName);
                if ((claimDef != null) && (claimDef.getClassifier() != null))
                  attrName = AttributeManager.classifierToAttrName(claimDef.getClassifier());
              }

              // The map is keyed by attribute name, so if two claims map to the same attribute,
              // the later claim overwrites the earlier one and only one of them is matched.
              attrNameToClaimName.put(attrName, claimName);
            }
          }

          // The map can be empty even though claimNames was not, when every remaining name is a
          // standard JWT claim; then no matching is done.
          if (!CollectionUtil.isEmpty(attrNameToClaimName)) {
            if (lmb.isLoggableTerse()) {
              StringUtil.labelTerse(lmb, "Attempt to match may_act claims to actor attributes", indent + 1);
              StringUtil.toStringTerse(lmb, "may_act claim names", StringUtil.toSingleString(attrNameToClaimName.values()), indent + 2);
              StringUtil.toStringTerse(lmb, "Match mode", (XMLEnum) resourceDef.getActorClaimsMatch(), indent + 2);
            }

            // Attribute lookup is limited to the actor principal's own authority, and identity
            // values are combined before they are returned.
            AttributeManager attrMgr = new AttributeManager(hctx.getService());
            attrMgr.init(Collections.singleton(actorInfo.getPrincipal().getAuthority()), null);
            attrMgr.setCombineIdentityValues(true);
            // Only the attributes named by the map's keys are requested for the actor.
            Map<String, AttributeSourceValue> maySubjAttr =
                attrMgr.getAttributes(hctx.getSession(), actorInfo.getPrincipal(), attrNameToClaimName.keySet(), lmb, indent + 2);

            AttributeSourceValue asv;
            Collection<? extends String> mayValues;
            Collection<? extends String> actorValues;
            String claimName;
            int matchCount = 0;
            if (!CollectionUtil.isEmpty(maySubjAttr)) {
              for (Map.Entry<String, AttributeSourceValue> attrPair : maySubjAttr.entrySet()) {
                asv = attrPair.getValue();
                // Maps the returned attribute back to its may_act claim; if the returned name is
                // not a key, the attribute name itself is used as the claim name.
                claimName = attrNameToClaimName.get(asv.getName());
                if (claimName == null)
                  claimName = asv.getName();

                mayValues = subjectInfo.getMayAct().getClaimValues(claimName);
                actorValues = asv.getDataItemValues();
                // A claim counts as matched when StringUtil.isStringIn accepts the may_act values
                // against the actor's values for that attribute.
                if (StringUtil.isStringIn(mayValues, actorValues, true)) {
                  ++matchCount;

                  StringUtil.messageVerbose(lmb, "Matched " + claimName, indent + 2);

                  // In ONE mode the first match is enough, so the loop stops; in other modes every
                  // returned attribute is checked.
                  if (resourceDef.getActorClaimsMatch() == CFGTokenExchange.ActorClaimsMatch.ONE)
                    break;
                }
              }
            } else
              StringUtil.messageTerse(lmb, "No actor attribute values found", indent + 2);

            // ONE mode fails when nothing matched, including when the actor had no values for any
            // requested attribute.
            if ((resourceDef.getActorClaimsMatch() == CFGTokenExchange.ActorClaimsMatch.ONE) && (matchCount <= 0)) {
              StringUtil.messageTerse(lmb, "No actor attributes match may_act-specified claims", indent + 2);
              throw new HandlerException(hctx, "No actor attributes match may_act-specified claims.",
                  new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                  XdasOutcome.XDAS_OUT_INVALID_INPUT,
                  "access_denied", "invtoken");
            }

            // ALL mode needs one match per mapped attribute: with three mapped claims and two
            // matches, the request is rejected, and attributes the actor lacks count as unmatched.
            if ((resourceDef.getActorClaimsMatch() == CFGTokenExchange.ActorClaimsMatch.ALL) && (matchCount < attrNameToClaimName.size())) {
              StringUtil.messageTerse(lmb, "At least one may_act-specified claim was not matched by an actor attribute", indent + 2);
              throw new HandlerException(hctx, "At least one may_act-specified claim was not matched by an actor attribute.",
                  new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                  XdasOutcome.XDAS_OUT_INVALID_INPUT,
                  "access_denied", "invtoken");
            }
          }
        }
      }
    }

    // The client_id rule is evaluated for every request whose may_act carries a client_id,
    // including requests with no actor token.
    if (StringUtil.isDefined(subjectInfo.getMayAct().getClientId())) {
      StringUtil.toStringTerse(lmb, "may_act specified client_id", subjectInfo.getMayAct().getClientId(), indent + 1);
      StringUtil.toStringTerse(lmb, "Requesting client identifier", hctx.getApplication().getClientId(), indent + 1);

      // An exact match with the requesting client satisfies the rule immediately; only a mismatch
      // triggers the alternatives below.
      if (!hctx.getApplication().getClientId().equals(subjectInfo.getMayAct().getClientId())) {
        String clientMismatchMsg;

        // If the may_act specifies another client ID, the requesting client must be able to act for that client,
        // or an actor that is an OAuth client must be the specified client.
        boolean isAcceptableClient = false;
        boolean isMatchingPrincipal = false;
        // The first alternative accepts a requesting client that clientCanAct allows to act for
        // the may_act client; the second, tried only when the first fails, accepts an actor that
        // is an OAuth client whose unique identifier equals the may_act client_id.
        CFGOAuth2Application client = hctx.getApplication(subjectInfo.getMayAct().getClientId());
        if ((client != null) && clientCanAct(hctx, hctx.getApplication(), client, null))
          isAcceptableClient = true;
        else if ((actorInfo != null) && (actorInfo.getPrincipal() instanceof OAuth2ClientPrincipal)) {
          isMatchingPrincipal = true;
          isAcceptableClient = subjectInfo.getMayAct().getClientId().equals(((OAuth2ClientPrincipal) actorInfo.getPrincipal()).getUniqueIdentifier());
        }

        // The message records whether the actor-as-client comparison was attempted, so the log
        // shows which alternatives were checked.
        if (!isAcceptableClient) {
          if (!isMatchingPrincipal)
            clientMismatchMsg = "Requesting client is not specified by subject may_act data";
          else
            clientMismatchMsg = "Neither requesting client nor actor-specified client is specified by subject may_act data";

          StringUtil.messageTerse(lmb, clientMismatchMsg, indent + 1);
          throw new HandlerException(hctx, clientMismatchMsg + '.',
              new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
              XdasOutcome.XDAS_OUT_INVALID_INPUT,
              "invalid_request", "nocreds");
        }
      }
    }
  }

  /**
   * Resolves the requested resource to a resource definition and the requested token type to an
   * output token definition, returning both as one entry. An unknown resource or a type without a
   * definition throws HandlerException; only id_token falls back to a built-in definition.
   */
  private Map.Entry<? extends CFGTokenExchange.CFGResource, ? extends CFGTokenExchange.CFGOutputToken> validateOutputToken(
      OAuth2HandlerContext hctx,
      String resourceDefName,
      String outputTokenType,
      LogMessageBuilder lmb,
      int indent)
          throws HandlerException {
    StringUtil.labelTerse(lmb, "Validate output token", indent);

    if (!StringUtil.isDefined(resourceDefName)) {
      StringUtil.messageTerse(lmb, "No specified resource; using default", indent + 1);
      // When the request names no resource, this fixed name is used; it must then exist among the
      // configured resources or pass the fallback matching below, or the request fails with No
      // such resource.
      resourceDefName = "urn:uuid:4ead6b79-a39d-4847-a45c-ac97552f1686";
    } else
      StringUtil.toStringTerse(lmb, "Specified resource", resourceDefName, indent + 1);

    CFGTokenExchange.CFGResource resourceDef = hctx.getProtocol().getTxResource(resourceDefName);

    // The first round of matching follows the requested token type; a blank type is treated like
    // the OAuth types and matched against OAuth clients.
    if (resourceDef == null) {
      // Not a declared resource; try matching a provider or client for the requested token type.
      if ("urn:ietf:params:oauth:token-type:saml2".equals(outputTokenType))
        // Try matching a SAML 2.0 provider.
        resourceDef = TokenExchangeSAML.matchSAML2Provider(hctx, resourceDefName);
      else if ("urn:ietf:params:oauth:token-type:saml1".equals(outputTokenType))
        // Try matching a SAML 1.x provider.
        resourceDef = TokenExchangeSAML.matchSAML1Provider(hctx, resourceDefName);
      else if ("urn:ietf:params:oauth:token-type:access_token".equals(outputTokenType) ||
               "urn:ietf:params:oauth:token-type:id_token".equals(outputTokenType) ||
               !StringUtil.isDefined(outputTokenType))
        resourceDef = TokenExchangeOAuth2.matchOAuth2Client(hctx, resourceDefName);

      // The second round crosses families: SAML types retry as an OAuth client, and OAuth types
      // retry as a SAML 2.0 and then a SAML 1.x provider; a blank type gets no second round.
      if (resourceDef == null) {
        // Second-chance matching.
        if ("urn:ietf:params:oauth:token-type:saml2".equals(outputTokenType) ||
            "urn:ietf:params:oauth:token-type:saml1".equals(outputTokenType))
          // Match local OAuth client ID.
          resourceDef = TokenExchangeOAuth2.matchOAuth2Client(hctx, resourceDefName);
        else if ("urn:ietf:params:oauth:token-type:access_token".equals(outputTokenType) ||
                 "urn:ietf:params:oauth:token-type:id_token".equals(outputTokenType)) {
          // Match SAML 2.0 or SAML 1.x provider.
          resourceDef = TokenExchangeSAML.matchSAML2Provider(hctx, resourceDefName);
          // SAML 2.0 is tried before SAML 1.x, so a name matching both resolves to the SAML 2.0
          // provider.
          if (resourceDef == null)
            resourceDef = TokenExchangeSAML.matchSAML1Provider(hctx, resourceDefName);
        }
      }
    }

    // An unrecognized, non-blank token type matches nothing in either round and ends here as No
    // such resource rather than as an unsupported type.
    if (resourceDef == null) {
      StringUtil.messageTerse(lmb, "No such resource", indent + 2);
      throw new HandlerException(hctx, "No such resource: " + resourceDefName + '.',
          new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
          XdasOutcome.XDAS_OUT_INVALID_INPUT,
          "invalid_request", "unsupported");
    }

    // With no requested type, the type of the resource's first configured output token is used,
    // and id_token is used when the resource configures none.
    if (!StringUtil.isDefined(outputTokenType)) {
      StringUtil.messageTerse(lmb, "No requested token type", indent + 1);

      if (!CollectionUtil.isEmpty(resourceDef.getOutputTokens())) {
        outputTokenType = CollectionUtil.getFirst(resourceDef.getOutputTokens()).getTokenType();

        StringUtil.toStringTerse(lmb, "Using default from configuration", outputTokenType, indent + 1);
      } else {
        outputTokenType = "urn:ietf:params:oauth:token-type:id_token";

        StringUtil.toStringTerse(lmb, "Using built-in default", outputTokenType, indent + 1);
      }
    } else
      StringUtil.toStringTerse(lmb, "Requested token type", outputTokenType, indent + 1);

    // Access tokens are subject to the DPoP requirement check.
    if ("urn:ietf:params:oauth:token-type:access_token".equals(outputTokenType))
      checkDPoPRequired(hctx);

    // Looked up by the type after defaulting, so a default taken from the configuration always has
    // a definition here.
    CFGTokenExchange.CFGOutputToken outputToken = resourceDef.getOutputToken(outputTokenType);

    // Only ID tokens have a built-in default definition.
    if (outputToken == null) {
      // Only id_token has a built-in definition; any other requested type without a configured
      // definition is rejected as unsupported.
      if ("urn:ietf:params:oauth:token-type:id_token".equals(outputTokenType)) {
        outputToken = new CFGTokenExchange.CFGOutputToken(outputTokenType);
        StringUtil.messageTerse(lmb, "No explicitly-configured definition; using default token type definition", indent + 1);
      } else {
        StringUtil.messageTerse(lmb, "Requested token type has no configured definition and no implicit default is available", indent + 1);
        throw new HandlerException(hctx, "Requested token type unavailable: " + outputTokenType + '.',
            new LocalizableMessage(hctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
            XdasOutcome.XDAS_OUT_INVALID_INPUT,
            "invalid_request", "unsupported");
      }
    }

    // The key is the resource definition and the value is the output token definition, the order
    // handle reads them back in.
    return CollectionUtil.newEntry(resourceDef, outputToken);
  }

  /**
   * Chooses the producer from the output token definition's type, passing both principals so the
   * producer can include actor data, and sends the returned collection as the JSON response.
   */
  private void produceOutputToken(
      OAuth2HandlerContext hctx,
      CFGTokenExchange.CFGResource resourceDef,
      CFGTokenExchange.CFGOutputToken outputTokenDef,
      PrincipalInfo subjectInfo,
      PrincipalInfo actorInfo,
      LogMessageBuilder lmb,
      int indent)
      throws CoreException {
    // The raw Collection is whatever the chosen producer returns, and it is handed unchanged to
    // setJsonResponse.
    Collection response;

    StringUtil.labelTerse(lmb, "Produce output token", indent);

    if (lmb.isLoggableVerbose())
      StringUtil.toStringLabeledVerbose(lmb, "Output token definition", outputTokenDef, indent + 1);
    else
      StringUtil.toStringAbbreviatedTerse(lmb, "Output token definition", outputTokenDef, indent + 1);

    // The type comes from the definition chosen by validateOutputToken, so the
    // IllegalStateException below is reached only if a configured output token carries some other
    // type.
    if ("urn:ietf:params:oauth:token-type:id_token".equals(outputTokenDef.getTokenType()))
      response = TokenExchangeOAuth2.produceIdToken(hctx, resourceDef, outputTokenDef, subjectInfo, actorInfo, lmb, indent + 1);
    else if ("urn:ietf:params:oauth:token-type:access_token".equals(outputTokenDef.getTokenType()))
      response = TokenExchangeOAuth2.produceAccessToken(hctx, resourceDef, outputTokenDef, subjectInfo, actorInfo, lmb, indent + 1);
    else if ("urn:ietf:params:oauth:token-type:saml1".equals(outputTokenDef.getTokenType()))
      response = TokenExchangeSAML.produceSAML1Assertion(hctx, resourceDef, outputTokenDef, subjectInfo, actorInfo, lmb, indent + 1);
    else if ("urn:ietf:params:oauth:token-type:saml2".equals(outputTokenDef.getTokenType()))
      response = TokenExchangeSAML.produceSAML2Assertion(hctx, resourceDef, outputTokenDef, subjectInfo, actorInfo, lmb, indent + 1);
    else
      throw new IllegalStateException("Unhandled output token type: " + outputTokenDef.getTokenType());

    StringUtil.messageTerse(lmb, "Issue JSON response containing output token", indent + 1);
    // This is the only point where a successful response is written; every earlier failure has
    // already thrown.
    setJsonResponse(hctx, response);
  }

  /**
   * Builds an Actor record from a PrincipalInfo: subject from the principal's JWT subject, issuer
   * and tracking ID from the info, and email from the principal's identity attribute when one is
   * found. It returns null for null info, and passing an existing actor as innerActor nests it, so
   * repeated calls build a chain with the newest actor outermost.
   */
  static Actor createActor(OAuth2HandlerContext hctx, PrincipalInfo info, Actor innerActor) {
    Actor outerActor = null;

    if (info != null) {
      outerActor = new Actor();

      JWTSubject jwtSub = new JWTSubject(info.getPrincipal());
      outerActor.setSubject(jwtSub.getValue());
      outerActor.setIssuer(info.getIssuer());
      outerActor.setTrackingId(info.getTrackingId());
      AttributeManager attrMgr = new AttributeManager(hctx.getService());
      // The attribute lookup is limited to the principal's own authority and runs against the
      // session in hctx.
      attrMgr.init(Collections.singleton(info.getPrincipal().getAuthority()), null);
      AttributeSourceValue asv = attrMgr.getAttribute(hctx.getSession(), info.getPrincipal(), EMAIL_SPECIFIER);
      // A missing email attribute leaves the actor's email unset instead of failing.
      if (asv != null)
        outerActor.setEmail(asv.getDataItemValue());

      // With a null innerActor, the result is a single actor with no chain.
      if (innerActor != null)
        outerActor.setChainedActor(innerActor);
    }

    return outerActor;
  }

  /**
   * Tracks information about a principal obtained by validating a SAML or OAuth token.
   */
  static class PrincipalInfo implements HasBuildString {

    /**
     * Tracking identifier that should be used for post-authentication operations instead of the tracking
     * identifier that is associated with the principal.
     */
    private final String m_trackingId;

    /**
     * Principal associated with the token's subject.
     */
    private final NIDPPrincipal m_principal;

    /**
     * Issuer associated with the principal.
     */
    private final String m_issuer;

    /**
     * may_act data, if present.
     */
    private final MayAct m_mayAct;

    /**
     * Actor as it should be reported, if present.
     */
    private final Actor m_actor;

    /**
     * Authenticated time.
     */
    private final long m_authenticatedTime;

    /**
     * trackingId and issuer pass through StringUtil.notEmpty, while principal, mayAct and actor
     * are stored as given; a null mayAct means the token places no limit on who may act.
     */
    PrincipalInfo(String trackingId, NIDPPrincipal principal, long authenticatedTime, String issuer, MayAct mayAct, Actor actor) {
      m_trackingId = StringUtil.notEmpty(trackingId);
      m_principal = principal;
      m_authenticatedTime = authenticatedTime;
      m_issuer = StringUtil.notEmpty(issuer);

      m_mayAct = mayAct;
      m_actor = actor;
    }

    /**
     * Return the tracking identifier that should be used for processing attributes.
     *
     * @return Return the tracking identifier that should be used for processing attributes.
     */
    public String getTrackingId() {
      // handle uses this value, not the principal's own tracking ID, when it creates the temporary
      // session.
      return m_trackingId;
    }

    /**
     * Return the resolved principal for the token's subject.
     *
     * @return Return the resolved principal for the token's subject.
     */
    public NIDPPrincipal getPrincipal() {
      return m_principal;
    }

    /**
     * Copied into the temporary session by handle before the output token is produced.
     */
    public long getAuthenticatedTime() {
      return m_authenticatedTime;
    }

    /**
     * validateActor compares this value with the may_act issuer, either against the set of local
     * issuer values or by exact string equality.
     */
    public String getIssuer() {
      return m_issuer;
    }

    /**
     * Only the subject's value is consulted by validateActor; the actor's may_act data is not read
     * there.
     */
    public MayAct getMayAct() {
      return m_mayAct;
    }

    public Actor getActor() {
      return m_actor;
    }

    @Override
    public StringBuilder buildString(StringBuilder buf, int indent) {
      // The printed order is principal, issuer, may_act, actor, then tracking identifier, each
      // nested one level under the label.
      StringUtil.label(buf, "PrincipalInfo", indent);
      StringUtil.toString(buf, getPrincipal(), indent + 1);
      StringUtil.toString(buf, "Issuer", getIssuer(), indent + 1);
      StringUtil.toString(buf, getMayAct(), indent + 1);
      StringUtil.toString(buf, getActor(), indent + 1);
      StringUtil.toString(buf, "Tracking identifier", getTrackingId(), indent + 1);

      return buf;
    }

    @Override
    public final String toString() {
      // The capacity of 64 only sizes the initial buffer; longer output still grows the builder as
      // needed.
      return buildString(new StringBuilder(64), 0).toString();
    }
  }
}
