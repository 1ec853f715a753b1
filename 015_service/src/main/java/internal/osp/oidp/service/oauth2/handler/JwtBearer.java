/*
 * Handles an OAuth2 token request whose grant is a signed, optionally encrypted, JWT. handle
 * checks the grant_type and assertion parameters, then validateJwtBearer parses the token, uses
 * validateIssuer to find the configured application that trusts its issuer, verifies the signature
 * with that application's or trusted issuer's key, and enforces the audience, lifetime, jti and
 * single-use rules. The verified claims and application then drive a resource-owner login. handle
 * swaps the thread-local request for a JwtBearerRequest that carries the subject as a login
 * parameter, runs the contract chosen by findContract against a temporary session, and issues
 * tokens on success. The original request is restored in a finally block, and every failure
 * reaches handleError as a HandlerException.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JOSEType;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jwe.JWEHeader;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.JWTExpiredException;
import internal.atlaslite.jcce.jwt.JWTIsBeforeException;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.oidp.configuration.protocol.oauth2.CFGJwtProfile;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.profile.authentication.ContractExecutionProfile;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletRequestWrapper;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * <strong>JWT Bearer handler</strong>
 */
class JwtBearer extends ResourceOwnerHandlerBase
{
  /**
   * Grant identifier written in form-body style; it is used only to build the audit description
   * below.
   */
  private static final String JWT_BEARER_TYPE = "grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer";
  /**
   * MessageFormat fills placeholders by index, so {0} is "OAuth2", {1} is the token wording and
   * {2} is the grant string: "Issue access token and refresh token in response to OAuth2 request
   * (grant_type=...)". It is built once, when the class loads.
   */
  private static final String ISSUE_RESOURCE_OWNER_DESCRIPTION = MessageFormat.format(
    "Issue {1} in response to {0} request ({2})", "OAuth2", 
    "access token and refresh token", JWT_BEARER_TYPE);
    
  @Override
  protected boolean isProfileSupported(OAuth2HandlerContext ctx)
  {
    // Each application enables or disables the profile through its own JWT bearer flag.
    return ctx.getApplication().isSupportsJwtBearer();
  }

  @Override
  protected String getProfileName(OAuth2RequestContext ctx)
  {
    return "JWT Bearer";
  }

  @Override
  protected String getAuditEventDescription(OAuth2RequestContext ctx)
  {
    return ISSUE_RESOURCE_OWNER_DESCRIPTION;
  }

  @Override
  protected String getEndpointName()
  {
    return "token";
  }

  @Override
  protected boolean requiresClientAuthorization(OAuth2RequestContext ctx)
  { 
    // Returning false lets requests without client credentials reach handle. Client authentication
    // is demanded later, and only when the application resolved from the token requires it.
    return false;
  }

  /**
   * Main entry point for the handler.
   */
  @SuppressWarnings({"unused"})
  @Override
  void handle(OAuth2HandlerContext ctx) throws CoreException
  {
    // Parameters are read from the thread-local request context rather than from ctx. This same
    // context has its request replaced and restored further down.
    OSPRequestContext rawContext = OSPRequestContext.getThreadLocal();
    // Placeholder value that stays in place until the JWT subject has been mapped to a login name.
    String username = "<missing>";
    
    try
    {
      String grantType = rawContext.getParameter("grant_type");
      
      // A missing grant_type gives sub-error "nogranttype". Any value other than the jwt-bearer
      // URN gives "invgranttype".
      if (!StringUtil.isDefined(grantType) || (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grantType)))
      {
        String subError = !StringUtil.isDefined(grantType) ? "nogranttype" : "invgranttype";
        ctx.getService().getLogging().logFinest("OAuth JWT Bearer Profile failure; grant_type is missing or invalid.");
        throw new HandlerException(ctx, "Missing or invalid grant_type.", new LocalizableMessage(ctx.getService(), 
          OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), XdasOutcome.XDAS_OUT_INVALID_INPUT, 
          "invalid_request", subError);
      } 
       
      String assertion = rawContext.getParameter("assertion");
      
      if (!StringUtil.isDefined(assertion))
      {
        ctx.getService().getLogging().logFinest("OAuth JWT Bearer Profile failure; missing JWT bearer assertion");
        throw new HandlerException(ctx, "Missing assertion.", new LocalizableMessage(ctx.getService(), 
          OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), XdasOutcome.XDAS_OUT_INVALID_INPUT, 
          "invalid_request", "notoken");
      }
        
      // Logs only when finest logging and debug mode are both on. For a token "h.p.s", lastIndexOf
      // returns the last dot, so the logged text is "h.p.". For a five-part encrypted token, only
      // its final segment is dropped.
      if (ctx.getService().getLogging().isLoggableFinest() && ctx.getService().getLogging().isDebugMode())
      {
        // the last segment is left out so the logged token cannot be replayed
        ctx.getService().getLogging().logFinest("JWT bearer (signature omitted): "
          + assertion.substring(0, assertion.lastIndexOf('.') + 1));
      }
       
      // The client counts as authenticated only when the incoming context already has an
      // application and that application is not a public client. This is computed before ctx is
      // replaced below.
      boolean clientAuthenticated = (ctx.getApplication() != null) 
        && (ctx.getApplication().getClientType() != CFGOAuth2Client.ClientType.PUBLIC);
         
      // Any token problem throws a HandlerException here, which falls to the catch at the end of
      // the method.
      JwtBearerResult jwtBearerResult = validateJwtBearer(ctx, assertion);
      CFGOAuth2Application jwtBearerApp = jwtBearerResult.getApplication();
       
      // The require-client-auth setting is read from the application resolved from the token, not
      // from the incoming context.
      if (jwtBearerApp.getJwtProfile().getBearerJwt().isRequireClientAuth()
       && !clientAuthenticated)
      {
        throw new HandlerException(ctx, "Client authentication required.", 
          new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_UNSPECIFIED_APPLICATION),
          XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT, "invalid_client", "noclient");
      }
      
      // Runs the DPoP requirement check before any session or login state is created.
      checkDPoPRequired(ctx);

      // proceed with the normal resource owner flow using a temporary session
      NIDPSession session = new NIDPSession(ctx.getService(), NIDPSession.SessionType.TEMPORARY);
      // Rebinding ctx makes getApplication return the token's application. This applies to
      // validateProfile, the username mapping, the missing-contract message, the refresh-token
      // decision and the error handlers from here on.
      ctx = new JwtBearerHandlerContext(ctx, jwtBearerApp, session);
      validateProfile(ctx);
        
      // The JWT sub claim becomes the login name, and that name is later fed to the contract
      // through the request wrapper.
      username = OAuth2Handler.jwtSubToUsername(ctx, jwtBearerResult.getClaims().getSubject(), false);
        
      HttpServletRequest originalRequest = OSPRequestContext.getThreadLocal().getRequest();
      // From here on, the contract sees cexid and Ecom_User_ID parameters. The finally at the end
      // puts the original request back even when login fails, so later code on this thread never
      // sees the injected values.
      OSPRequestContext.getThreadLocal().setRequest(new JwtBearerRequest(originalRequest, username));

      try
      {
        AuthState authState = AuthState.NOT_AUTHENTICATED;
        // A null contract is turned into an IllegalStateException, which the Throwable catch wraps
        // into a HandlerException.
        AuthenticationContract contract = findContract(ctx, jwtBearerApp);
        
        if (contract == null)
        {
          throw new IllegalStateException("No contract found for " +
            ctx.getApplication().getLoggableName());
        }
        
        ContractExecutionProfile cep = new ContractExecutionProfile(ctx.getService(), 
          contract, null, LoginProfile.ForceAuth.LOCAL, false);
        // The session data is looked up with the wrapped request, because the thread-local context
        // now returns the JwtBearerRequest.
        NIDPSessionData sessionData = session.getData(OSPRequestContext.getThreadLocal().getRequest(), null);
        // Account-authentication audit events are filtered out while the contract runs. The inner
        // finally undoes both this suppression and the auto-authentication flag, even if execute
        // throws, so neither leaks into later work on the service.
        ctx.getService().getLogging().suppressAudit(AuditEventFilterFactory.newExcludeFilter(
           new XdasTaxonomy[] {XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT}));
        addLoginParameters(ctx, sessionData);
  
        try
        {
          ctx.getService().setAutoAuthentication();
          
          // Any state other than AUTHENTICATED is treated as a failed login below.
          authState = cep.execute(session, sessionData, ctx.getSecurityProperties(), true); 
        }
        finally
        {
          ctx.getService().getLogging().unsuppressAudit();
          ctx.getService().resetAutoAuthentication();
        }
  
        if (authState != AuthState.AUTHENTICATED)
        {
          String logMsg = null;
          String errDescr = null;
          String subError = null;
          XdasOutcome auditOutcome = XdasOutcome.XDAS_OUT_FAILURE;
          
          // mapToSubErr supplies the sub-error and description. The switch only sets the log text
          // and audit outcome, so for any other reason logMsg stays null and the block below
          // replaces the mapped values with "invcreds" and "Reason not supplied.".
          if (sessionData.getAuthFailureReason() != null)
          {
            java.util.Map.Entry<? extends String,? extends String> mapping = mapToSubErr(sessionData.getAuthFailureReason());
            subError = mapping.getKey();
            errDescr = mapping.getValue();
        
            switch (sessionData.getAuthFailureReason())
            {
              case NO_PRINCIPAL_FOUND :
                logMsg = "JWT Bearer authentication failure because no principal was found for subject";
                auditOutcome = XdasOutcome.XDAS_OUT_INVALID_IDENTITY;
                break;
                
              case MULTIPLE_PRINCIPALS_FOUND :
                logMsg = "JWT Bearer authentication failure because multiple principals were found for subject";
                auditOutcome = XdasOutcome.XDAS_OUT_INVALID_IDENTITY;
                break;
                
              case INVALID_PRINCIPAL_NAME:
                logMsg = "JWT Bearer authentication failure because because the subject was invalid";
                auditOutcome = XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS;
                break;
                
            }
          }
          
          // Also covers the case where no failure reason was recorded at all.
          if (logMsg == null)
          {
            logMsg = "JWT Bearer authentication failure: reason unknown.";
            errDescr = "Reason not supplied.";
            subError = "invcreds";
          }
          
          ctx.getService().getLogging().log(Level.WARNING, logMsg + username);
          // The service's security delay runs on each failed login here, before the invalid_grant
          // error is thrown.
          ctx.getService().securityDelay();
            
          throw new HandlerException(ctx
            , errDescr
            , new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST)
            , auditOutcome
            , "invalid_grant"
            , subError);
        }
  
        // Reached only after AUTHENTICATED. A refresh token is issued only if the bearer settings
        // of the token's application allow it.
        setClientAuthenticated(ctx);
        issueROToken(ctx, ctx.getApplication().getJwtProfile().getBearerJwt().isIssueRefreshToken());
      }
      finally
      {
        OSPRequestContext.getThreadLocal().setRequest(originalRequest);
      }
    }
    catch (HandlerException ex)
    {
      // HandlerExceptions raised anywhere above, including those from validateJwtBearer, go
      // straight to handleError.
      handleError(ctx, ex);
    }
    catch (Throwable ex)
    {
      // Any other throwable, such as the missing-contract IllegalStateException, is wrapped so
      // handleError always receives a HandlerException.
      handleError(ctx, new HandlerException(ctx, ex));
    }
  }

  /**
   * Looks up the contract reference configured for the
   * urn:ietf:params:oauth:grant-type:jwt-bearer grant type and looks it up in the configuration.
   * If no contract reference is specified, then fall back to the configured RO grant contract.
   * Neither is defined, then we fall back to the auto RO grant contract.
   * 
   * @param ctx    the context for the current operation
   * @param app    the client application
   * 
   * @return the authentication contract, or null if none is found.
   */
  protected AuthenticationContract findContract(OAuth2HandlerContext ctx, CFGOAuth2Application app)
  {
    // Tries three sources in order: an extension-grant reference decorated with the jwt-bearer
    // URN, then the RO grant contract id, then the auto RO grant id.
    AuthenticationContract contract = null;
    String contractRefId = null;
    
    // Only the first reference with the matching decorator is used, because of the break.
    for (CFGOReference ref : app.getExtGrantContractReferences())
    {
      if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(ref.getDecorator()))
      {
        contractRefId = ref.getRefId();
        break;
      }
    }
    
    // This fallback checks only that an id was found. An extension reference whose id names no
    // configured contract therefore skips the RO grant contract and goes straight to the auto RO
    // grant lookup.
    if (!StringUtil.isDefined(contractRefId))
    {
      contractRefId = app.getROGrantContractRefId();
    }
    
    if (StringUtil.isDefined(contractRefId))
    {
      contract = (AuthenticationContract)CollectionUtil.findById(contractRefId,
        ctx.getService().getConfigurationManager().getAuthenticationContracts());
    }
    
    // Also reached when the RO grant id matches no configured contract. The method returns null if
    // the auto id matches nothing either.
    if (contract == null)
    {
      contract = (AuthenticationContract)CollectionUtil.findById(
        app.getAutoROGrantRefId(), 
        ctx.getService().getConfigurationManager().getAuthenticationContracts());
    }
    
    return contract;
  }
  
  /**
   * Validates the supplied JWT bearer and returns the JWT claims to the caller so it can
   * successfully authenticate.
   */
  protected JwtBearerResult validateJwtBearer(OAuth2HandlerContext ctx, String jwtBearer) 
    throws HandlerException
  {
    JOSEType joseType = null;
       
    try
    {
      // Classifies the compact serialization, for example as encrypted or not. Anything
      // unparseable is rejected as "invtoken" with HTTP 400.
      joseType = JOSEType.fromCompactSerialization(jwtBearer);
    }
    catch (JWValidationException ex)
    {
      throw new HandlerException(ctx, "Invalid JWT bearer token (not a compact serialization)",
        new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID)
        , XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invtoken", 400);
    }
    
    CFGOAuth2Application app = ctx.getApplication();
     
    // With no client on the context, an optional client_id parameter narrows the search. It must
    // name an application that supports the grant, or the request fails as invalid_client. Without
    // client_id, app stays null and validateIssuer searches every application.
    if (app == null)
    {
      String clientId = OSPRequestContext.getThreadLocal().getParameter("client_id");
      
      if (StringUtil.isDefined(clientId))
      {
        app = ctx.getProtocol().getApplication(clientId);
        
        if (app == null || !app.isSupportsJwtBearer())
        {
          throw new HandlerException(ctx, "Client identifier invalid or client does not" + 
            " support urn:ietf:params:oauth:grant-type:jwt-bearer"
            , new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST)
            , XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_client", "invcreds", 400);
        }
      }
    }
    
    // Protocol-wide validators and key selectors. The signature key selector serves only the
    // unverified parse; the verifying parse below uses a client-specific selector instead.
    JOSEAlgValidator jwsAlgValidator = ctx.getProtocol().getJWTSigAlgValidator();
    JOSEKeySelector jwsKeySelector = ctx.getProtocol().getJWTSigKeySelector();
    JOSEAlgValidator jweAlgValidator = ctx.getProtocol().getJWTEncAlgValidator();
    JOSEKeySelector jweKeySelector = ctx.getProtocol().getJWTEncKeySelector();
    CFGOAuth2Application resolvedApp;
    SignedJWT token;
    String unwrappedToken = jwtBearer;
    
    try
    {
      // Only encrypted tokens are decrypted first. The inner payload is then parsed as the signed
      // JWT.
      if (joseType == JOSEType.ENCRYPTED)
      {
        unwrappedToken = unwrapJwtBearer(ctx, jwtBearer, jweAlgValidator, jweKeySelector);
      }
      
      // unvalidated factory gets the claims from the unencrypted token without any
      // signature verification.
      SignedJWT sjwt = ctx.getUnvalidatingJWTFactory().newInstance(unwrappedToken, jwsAlgValidator, jwsKeySelector);
      // The issuer is read from claims that have not been verified yet. Its only role here is to
      // pick the application and the key used by the verifying parse below.
      java.util.Map.Entry<? extends CFGOAuth2Application,? extends CFGJwtProfile.CFGTrustedIssuer> issuerResult = 
        validateIssuer(ctx, app, sjwt.getClaims().getIssuer());
      JOSEKeySelector clientKeySelector;
      
      resolvedApp = issuerResult.getKey();
      
      // A null trusted issuer means the issuer matched the application itself, by issuer URI or
      // client id, so that client's own signing keys are used. Otherwise, the keys registered for
      // the matched trusted issuer of that client are used.
      if (issuerResult.getValue() == null)
      {
        clientKeySelector = ctx.getProtocol().getClientJWTSigKeySelector(resolvedApp.getClientId());
      }
      else
      {
        clientKeySelector = ctx.getProtocol().getTrustedIssuerKeySelector(resolvedApp.getClientId(), 
          issuerResult.getValue().getIssuer());
      }
      
      // validate against the bearer factory to enforce signature verification.  the above checks enforce
      // that we are using the correct client key so that the well-known signature checking succeeds.
      token = ctx.getJWTBearerFactory().newInstance(unwrappedToken, jwsAlgValidator, clientKeySelector);
    }
    catch (JWTIsBeforeException ex)
    {
      // The not-yet-valid and expired cases get their own sub-errors, "tknnbf" and "exptoken". All
      // token failures here become invalid_request with HTTP 400.
      throw new HandlerException(ctx, "JWT bearer token is not yet valid",
        new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
        XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "tknnbf", 400, ex);
    }
    catch (JWTExpiredException ex)
    {
      throw new HandlerException(ctx, "JWT bearer token is expired",
        new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
        XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "exptoken", 400, ex);
    }
    catch (JWValidationException | JSONParseException ex)
    {
      throw new HandlerException(ctx, "Invalid JWT bearer token",
        new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
        XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invtoken", 400, ex);
    }
    
    // At least one audience value must equal one of this provider's own audience values.
    if (!CollectionUtil.isAnyObjectIn(token.getClaims().getAudience(), 
      JWTIssuer.getAllSelfAudienceValues()))
    {
      throw new HandlerException(ctx, "Provider issuer not found in JWT bearer token audience",
        new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID), 
          XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invtoken", 
          400);
    }
    
    // now is moved forward by the maximum cluster skew. Example: a 300 s lifetime gives
    // maxExpiration 300000 ms. With a skew of 5000 ms and exp 360000 ms ahead of the current time,
    // exp - now is 355000, which exceeds 300000, so the token is rejected.
    long now = System.currentTimeMillis() + ctx.getService().getClusterMaxSkew();
    long maxExpiration = 1000L * resolvedApp.getJwtProfile().getBearerJwt().getMaxTokenLifetime();
     
    if ((token.getClaims().getExpiration() - now) > maxExpiration)
    {
      throw new HandlerException(ctx, "Remaining Bearer JWT lifetime exceeds configured maximum allowable",
        new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID), 
          XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invtoken", 
          400);
    }
    
    // When jti is required but absent, the error carries a JWMissingFieldsException naming the
    // field.
    if (resolvedApp.getJwtProfile().getBearerJwt().isRequireJti() &&
      !token.getClaims().hasValue("jti"))
    {
      throw new HandlerException(ctx, "Invalid JWT bearer token",
        new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
        XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invtoken", 
        400, new JWMissingFieldsException("jti"));
    }
    
    // The replay key is the jti if present, otherwise the third segment of the unwrapped token;
    // for "h.p.s" that is "s". The key is recorded only after the replay check passes, together
    // with the token's expiration.
    if (resolvedApp.getJwtProfile().getBearerJwt().isSingleUseOnly())
    {
      // use jti if it exists; otherwise use the signature.
      String jtiValue = token.getClaims().getJWTId();
      
      if (!StringUtil.isDefined(jtiValue))
      {
        jtiValue = unwrappedToken.split("\\.")[2];
      }
      
      if (ctx.getService().getCache().isReplay(jtiValue))
      {
        throw new HandlerException(ctx, "Bearer JWT was previously used",
          new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID), 
            XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "tknreplay", 
            400);
      }
      
      ctx.getService().getCache().addForAntiReplay(jtiValue, token.getClaims().getExpiration());
    }
    
    // The resolved application can differ from the context's application when no client was on the
    // context.
    return new JwtBearerResult(token.getClaims(), resolvedApp);
  }
  
  /**
   * Assumes the JWT is encrypted, and attempts to decrypt it.
   * 
   * @param ctx  the handler context for the operation
   * 
   * @return the serialized inner token (e.g. JWS or unsecured JWT)
   */
  @SuppressWarnings("null")
  protected String unwrapJwtBearer(OAuth2HandlerContext ctx, String jwtBearer
    , JOSEAlgValidator algValidator, JOSEKeySelector keySelector)
    throws HandlerException, JWValidationException, JSONParseException
  {
    // For a compact JWE, parts[0] is the protected header, which may name the client whose
    // decryption keys apply.
    String[] parts = jwtBearer.split("\\.");
    
    try
    {
      JWEHeader jweHeader = GenericJWEFactory.getInstance().getHeaderFactory().newInstance(parts[0]);
      String clientId = null;
      
      // An iss header goes through validateIssuer with the context application, and any
      // HandlerException it throws propagates out. Otherwise sub is used, falling back to the key
      // id when sub is empty.
      if (jweHeader.hasValue("iss"))
      {
        clientId = validateIssuer(ctx, ctx.getApplication(), 
          jweHeader.getStringValue("iss")).getKey().getClientId();
      }
      else if (jweHeader.hasValue("sub"))
      {
        clientId = jweHeader.getStringValue("sub");
        
        if (!StringUtil.isDefined(clientId))
        {
          clientId = jweHeader.getKeyId();
        }
      }
        
      // The key selector is switched only when the id names a known application. Otherwise the
      // protocol-wide selector passed in stays in use.
      if (StringUtil.isDefined(clientId) && (ctx.getProtocol().getApplication(clientId) != null))
      {
        keySelector = ctx.getProtocol().getClientJWTEncKeySelector(clientId);
      }
    }
    catch (JWValidationException ex)
    {
      // keep the supplied key selector
    }
    
    // unvalidated factory simply does the decode, decrypt, and nested token parsing without any 
    // signature/mac verification.
    return StringUtil.toUTF8String(ctx.getUnvalidatingJWTFactory().unwrap(jwtBearer, 
      algValidator, keySelector).getRawPayload());
  }
  
  
  /**
   * Ensures the JWT for bearer token is from a provider we trust.
   * 
   * @param app      a client application, which may be already authenticated; may be null.
   * @param issuer   the issuerId to validate
   * 
   * @return Map.Entry with the application and trusted issuer (if applicable)
   * 
   * @throws HandlerException    thrown if we have mulitple trusted issuer matches, or if
   *                             issuer is not matched
   */
  protected Map.Entry<? extends CFGOAuth2Application, ? extends CFGJwtProfile.CFGTrustedIssuer> validateIssuer(
    OAuth2HandlerContext ctx, CFGOAuth2Application app, String issuer)
    throws HandlerException
  {
    Collection<CFGOAuth2Application> candidateApps;
    CFGOAuth2Application resolvedApp = null;
    CFGJwtProfile.CFGTrustedIssuer resolvedIssuer = null;
    
    // A known application is the only candidate. Otherwise every application of the protocol is
    // searched.
    if (app == null)
    {
      candidateApps = ctx.getProtocol().getApplications();
    }
    else
    {
      candidateApps = Collections.singleton(app);
    }
    
    for (CFGOAuth2Application candidateApp : candidateApps)
    {
      // A direct match on issuer URI or client id ends the search at once.
      if (issuer.equals(candidateApp.getIssuerUri()) ||
          issuer.equals(candidateApp.getClientId()))
      {
        resolvedApp = candidateApp;
        break;
      }
      else
      {
        // Trusted-issuer matches are collected across all candidates. A second match, in the same
        // application or another, throws the "noclient" ambiguity error. Example: two applications
        // that both trust issuer X make any token from X fail here.
        for (CFGJwtProfile.CFGTrustedIssuer tIssuer : candidateApp.getJwtProfile().getBearerJwt().getEnabledTrustedIssuers())
        {
          if (issuer.equals(tIssuer.getIssuer()))
          {
            if (resolvedApp != null)
            {
              throw new HandlerException(ctx, "Invalid JWT bearer token request (client is ambigous" + 
                " - multiple matching trusted issuer definitions)"
                , new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR)
                , XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "noclient"
                , 400);
            }
            
            resolvedApp = candidateApp;
            resolvedIssuer = tIssuer;
          }
        }
      }
    }
    
    // No direct or trusted-issuer match means the issuer is untrusted.
    if (resolvedApp == null)
    {
      throw new HandlerException(ctx, "Invalid JWT bearer token (untrusted issuer)",
        new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
        XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invtoken", 400);
    }
    
    // The key is the application. The value is the matched trusted issuer, or null for a direct
    // match.
    return CollectionUtil.newEntry(resolvedApp, resolvedIssuer);
  }
  
  
  /**
   * Represents a parsed JWT Bearer token.
   */
  protected static class JwtBearerResult
  { 
    /**
     * Immutable pair of the verified claims and the application resolved for them.
     */
    private final JWTClaims m_claims;
    private final CFGOAuth2Application m_application;
    
    public JwtBearerResult(JWTClaims claims, CFGOAuth2Application app)
    {
      m_claims = claims;
      m_application = app;
    }

    public JWTClaims getClaims()
    {
      return m_claims;
    }

    public CFGOAuth2Application getApplication()
    {
      return m_application;
    }
    
  }
  
  
  /**
   * Context for the JWT Bearer Handler.
   */
  protected static class JwtBearerHandlerContext extends TokenRequestHandlerBase.TempSessionContext
  {
    /**
     * The token's application replaces the one on the base context for every caller of
     * getApplication. Session handling comes from TempSessionContext.
     */
    private final CFGOAuth2Application m_application;
    
    public JwtBearerHandlerContext(OAuth2HandlerContext baseCtx
      , CFGOAuth2Application app, NIDPSession session) throws HandlerException
    {
      super(baseCtx, session);
     
      m_application = app;
    }

    @Override
    public CFGOAuth2Application getApplication()
    {
      return m_application;
    }
  }
  
  /**
   * Supplies the username and external id parameters to the login contract.
   */
  protected static class JwtBearerRequest extends HttpServletRequestWrapper
  {
    private final String m_username;
    /**
     * Built lazily on the first getParameterMap call and then cached for the life of the wrapper.
     */
    private Map<String, String []> m_parameterMap;
    
    JwtBearerRequest(HttpServletRequest req, String username)
    {
      super(req);
      m_username = username;
    }

    
    protected String getUsername()
    {
      return m_username;
    }
    
    @Override
    public String getParameter(String name)
    {
      // Only these two names are answered by the wrapper, and cexid always gets the fixed literal.
      // All other names go to the wrapped request.
      if ("cexid".equals(name))
      {
        return "{$exid*}";
      }
      else if ("Ecom_User_ID".equals(name))
      {
        return getUsername();
      }
      else
      {
        return super.getParameter(name);
      }
    }

    
    @Override
    public Map<String, String[]> getParameterMap()
    {
      if (m_parameterMap == null)
      {
        // Copies the wrapped map and overwrites both injected names using getParameterValues, so
        // map lookups and single-value lookups agree. The map is then made unmodifiable.
        m_parameterMap = new HashMap<String, String[]>(super.getParameterMap());
        m_parameterMap.put("cexid", 
          getParameterValues("cexid"));
        m_parameterMap.put("Ecom_User_ID", 
          getParameterValues("Ecom_User_ID"));
        m_parameterMap = Collections.unmodifiableMap(m_parameterMap);
      }
      
      return m_parameterMap;
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
      // Derived from the map, so the two injected names are listed even when the original request
      // lacks them.
      return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public String[] getParameterValues(String name)
    {
      if ("cexid".equals(name))
      {
        return new String[] {"{$exid*}"};
      }
      else if ("Ecom_User_ID".equals(name))
      {
        // Single-element array holding the mapped username, matching what getParameter returns.
        return new String[] {getUsername()};
      }
      else
      {
        return super.getParameterValues(name);
      }
    }
  }
}
