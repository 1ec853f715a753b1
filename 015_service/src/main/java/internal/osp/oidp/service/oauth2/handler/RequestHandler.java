package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JOSEType;
import internal.atlaslite.jcce.jose.NullKeySelector;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jwe.JWEHeader;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.jwt.JWTExpiredException;
import internal.atlaslite.jcce.jwt.JWTIsBeforeException;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.FormQuery;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.oidp.configuration.protocol.oauth2.CFGJwtProfile;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2TlsClientAuthBase;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2TokenSharing;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthFailureReason;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.idtoken.OSPIdToken;
import internal.osp.oidp.service.oauth2.token.OAuth2AccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2RefreshToken;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntry;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Level;

/** Abstract parent of endpoint handlers. */
abstract class RequestHandler
  {
  static final protected String NAME_HAVE_AUTHENTICATED_CLIENT = RequestHandler.class.getName () + ".have-auth-client";
  static final protected String NAME_CLIENT_AUTH_BEARER_TOKEN = RequestHandler.class.getName () + ".client-auth-token";

  /** Request service object key for the audit level of the final result event */
  static final protected String KEY_AUDIT_EVENT_LEVEL = RequestHandler.class.getName () + ".audit-event-level";

  /** Request key for the audit description */
  static final protected String KEY_AUDIT_DESC = RequestHandler.class.getName () + ".audit-desc";

  /** Handles the request. */
  abstract void handle (OAuth2HandlerContext ctx)
    throws CoreException;

  /** Indicates whether the specified context requires an authenticated principal. */
  abstract boolean requiresAuthenticatedPrincipal (OAuth2RequestContext ctx);

  /** Obtains the endpoint data for the specified context. */
  abstract EndpointData getEndpointData (OAuth2RequestContext ctx)
    throws CoreRequestException;

  /** Indicates whether the redirect URI of the request must be validated. */
  boolean requiresRedirectUriValidation (OAuth2RequestContext ctx)
    {
    return false;
    }

  /** Indicates whether an inter-request package is required. */
  boolean requiresInterRequestPackage (OAuth2RequestContext ctx)
    {
    return false;
    }

  /** Identifies whether the request type involves possibly requesting scopes to be approved. Default handling is to require
   *  scope validation. */
  boolean requiresScopeValidation (OAuth2RequestContext ctx)
    {
    return true;
    }

  /** Obtains the OAuth 2.0 application associated with the current request.
   *
   * @param ctx Current context.
   *
   * @return The application associated with the current client request, if one is applicable in the handler's context. Returns
   *         <code>null</code> if the handler does not utilize an OAuth/OIDC application.
   * @throws HandlerException If the client can't be resolved.
   */
  abstract CFGOAuth2Application getApplication (OAuth2RequestContext ctx)
    throws HandlerException;

  /** @return OAuth 2.0 profile name associated with the specified OAuth 2.0 request. */
  protected abstract String getProfileName (OAuth2RequestContext ctx);

  /** Identifies whether the current request is user-related (i.e., involves grant of user tokens). */
  abstract boolean isUserRequest (OAuth2RequestContext ctx);

  /** Handles an error. */
  abstract void handleError (OAuth2HandlerContext ctx,
                             HandlerException e);

  /** By default, a client must authenticate. */
  protected boolean isAllowUnauthenticatedClient (OAuth2RequestContext ctx,
                                                  CFGOAuth2Application app)
    {
    return false;
    }

  /** By default, a 'request' object is rejected. */
  protected boolean isRequestObjectAllowed (OAuth2RequestContext ctx)
    {
    return false;
    }

  /** Authenticates a client request, allowing Bearer tokens, or throws if there is a problem with the incoming request. */
  protected CFGOAuth2Application authenticateClient (OAuth2RequestContext ctx)
    throws HandlerException
    {
    return authenticateClient (ctx,true);
    }

  /** Authenticates a client request, or throws if there is a problem with the incoming request. This version takes a flag
   * indicating whether Bearer tokens are allowed.  <br> <br>
   * @return The authenticated client's application.
   */
  protected CFGOAuth2Application authenticateClient (OAuth2RequestContext ctx,
                                                     boolean bAllowBearer)
    throws HandlerException
    {
    boolean bBasicAuthScheme = false; // if true, use subsequent to determine URL decode approach
    CFGOAuth2Application app = null;
    PasswordHolder secret = null; // Needs to be PasswordHolder to retain URL encoding member

    try
      {
      boolean bHaveClientAuth = false;

      String strClientId = OSPRequestContext.getThreadLocal ().getParameter ("client_id");

      // Client auth based on JWT assertion has final, definitive say on client ID
      CFGOAuth2Application jwtApp = this.getClientFromJWT (ctx);
      if (jwtApp != null)
        {
        app = jwtApp;

        if (StringUtil.isDefined (strClientId) && !(app.getClientId ().equals (strClientId)))
          {
          throw new HandlerException(ctx,"Client identifier mismatch between JWT and parameter",new LocalizableMessage (
              ctx.getService (),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_client",
              "invcreds",400);
          }

        // A client set up for TLS client authentication may not authenticate with a JWT assertion.
        if (app.getTlsClientAuth ().getType () != CFGOAuth2TlsClientAuthBase.TlsClientAuthType.NONE)
          {
          throw new HandlerException(ctx,"Client is configured to require TLS client authentication",new LocalizableMessage (
              ctx.getService (),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_client",
              "invcreds",401);
          }

        bHaveClientAuth = true;
        }
      // No client assertion, but a client ID: try TLS client authentication
      else if (StringUtil.isDefined (strClientId))
        {
        // TLS client authentication is tried only when a client_id is given and there is no
        // assertion. A null result leaves app unset, so a secret is required next.
        app = ClientTlsAuth.handle (ctx,strClientId);
        bHaveClientAuth = (app != null);
        }

      String strClientSecret = OSPRequestContext.getThreadLocal ().getParameter ("client_secret");
      if (strClientSecret != null)
        {
        secret = new PasswordHolder (strClientSecret.toCharArray ());
        }

      // Only try the Authorization header if secret is not presented via params
      if (secret == null)
        {
        HttpUtil.HttpAuthorization auth = ServletHttpUtil.getAuthorization (ctx.getRequest ());
        Map.Entry<?,?> parsed = auth.parseCredentials ();

        if (parsed != null)
          {
          // Only one client authentication method may be used
          if (app != null)
            {
            throw new HandlerException(ctx,"Multiple client authentication methods used",new LocalizableMessage (ctx.getService (),
                OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_client",
                "multclauth",400);
            }

          if ("Basic".equalsIgnoreCase ((String)parsed.getKey ()))
            {
            // Basic authentication
            bBasicAuthScheme = true;
            HttpUtil.SecureBasicCredentials token = null;

            try
              {
              token = HttpUtil.getSecureBasicAuthorization (auth);
              }
            catch (ParseException e)
              {
              throw new HandlerException(ctx,"Authorization Header credentials not valid for HTTP Basic auth.",
                  new LocalizableMessage (ctx.getService (),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                  XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request","invauthhdr",
                  401,e);
              }

            if (token != null)
              {
              // The Basic username replaces client_id. A client_id parameter, when given, must be
              // exactly equal to it.
              String strOldClient = strClientId;
              strClientId = token.getUsername ();
              secret = token.getSecret ();
              // The secret was copied out above, so only the credentials object is closed here.
              // The secret itself is closed in the finally block.
              token.close (); // Done with auth collateral

              // Compared against prior value
              if (StringUtil.isDefined (strOldClient) && !(strOldClient.equals (strClientId)))
                {
                throw new HandlerException(ctx,"Different client identifiers specified in request parameter and Basic "
                    + "authentication.",new LocalizableMessage (ctx.getService (),
                    OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),XdasOutcome.XDAS_OUT_INVALID_INPUT,
                    "invalid_request","invclient",401);
                }
              }
            else
              {
              throw new HandlerException(ctx,"Missing Basic Authorization Header.",new LocalizableMessage (ctx.getService (),
                  OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request",
                  "noauthhdr",401);
              }
            }
          else if (bAllowBearer && "Bearer".equalsIgnoreCase ((String)parsed.getKey ()))
            {
            // Get Bearer token
            String strToken = (String)parsed.getValue ();
            OAuth2AccessToken token = null;

            try
              {
              // Load the token
              token = OAuth2AccessToken.construct (strToken,ctx.getService ().getTenant ().getCryptoProvider (),
                  new OAuth2Token.ApplicationSupplier()
                    {
                    @Override
                    public CFGOAuth2Application getApplication (String strAppClientId)
                      {
                      return ctx.getProtocol ().getApplication (strAppClientId);
                      }
                    },null,
                  0);

              // If a user and app are present and different, then this isn't a client credential grant
              String strUserId = token.getUsername (ctx.getService ());
              // A client-credentials token has no user GUID, and its username equals its own
              // client ID. Anything else is a user token and is rejected.
              if ((token.getUserGuid (ctx.getService ()) != null) || (strUserId == null)
                  || !(strUserId.equals (token.getApplication ().getClientId ())))
                {
                throw new BearerAuthenticationException(ctx,"Invalid token: not a client credentials grant token.",
                    XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,"invalid_token","invtoken");
                }
              }
            catch (Throwable x)
              {
              XdasOutcome reason = XdasOutcome.XDAS_OUT_INVALID_INPUT;
              if (x instanceof CoreExceptionWithOutcome)
                reason = ((CoreExceptionWithOutcome)x).getReason ();

              throw new BearerAuthenticationException(ctx,"Invalid client access token.",reason,"invalid_token",
                  "invtoken");
              }

            // Expiry is checked against the service clock after the token loads successfully, so
            // an expired token gets its own sub-error.
            if (ctx.getService ().isAfter (token.getNotAfterTime ()))
              {
              throw new BearerAuthenticationException(ctx,"Client access token has expired.",XdasOutcome.XDAS_OUT_EXPIRED,
                  "invalid_token","exptoken");
              }

            app = token.getApplication ();
            // The raw bearer token is kept in the session for later handlers. The method is
            // recorded with the jwt-bearer assertion URN.
            ctx.getSessionData ().putTransientData (NAME_CLIENT_AUTH_BEARER_TOKEN,strToken);
            this.putClientAuthMethod (ctx,"urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
            bHaveClientAuth = true;
            }
          }

        // Having no client from any source and no client_id means nothing identifies the client.
        // That case fails here, before the lookup.
        if ((app == null) && !StringUtil.isDefined (strClientId))
          {
          throw new HandlerException(ctx,"Missing Basic Authorization Header.",new LocalizableMessage (ctx.getService (),
              OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request",
              "noauthhdr",401);
          }
        }
      // Secret given, but the client already authenticated another way
      else if (app != null)
        {
        throw new HandlerException(ctx,"Multiple client authentication methods used",new LocalizableMessage (ctx.getService (),
            OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_client",
            "multclauth",400);
        }

      // Grab the client
      if (app == null)
        {
        boolean bUsingEncodedClient = false; // true means client ID is in URL-encoded form

        OAuth2Protocol protocol = ctx.getProtocol ();
        app = protocol.getApplication (strClientId);
        // Basic credentials are form-encoded, so an ID that is not found directly is looked up
        // again after decoding, unless the protocol disables this. When the decoded ID matches,
        // the secret is decoded as well, so both use the same form.
        if ((app == null) && bBasicAuthScheme && !(ctx.getProtocol ().isDisableEncodedBasicAuth ()))
          {
          // Let Basic auth scheme try again with the URL-decoded client ID
          app = protocol.getApplication (FormQuery.decode (strClientId));
          if ((app != null) && (secret != null))
            {
            bUsingEncodedClient = true;
            PasswordHolder decodedSecret = new PasswordHolder (FormQuery.decode (secret.getPassword ()));
            secret.close ();
            secret = decodedSecret;
            }
          }
        
        if (null == app)
          {
          throw new HandlerException(ctx,"Supplied client identifier is invalid.",new LocalizableMessage (ctx.getService (),
              OIDPEndUserResDesc.ERR_OAUTH2_UNRECOGNIZED_APPLICATION),XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT,"invalid_client",
              "invclient",401);
          }

        // Clients that require TLS client authentication can't use a shared secret
        if (app.getTlsClientAuth ().getType () != CFGOAuth2TlsClientAuthBase.TlsClientAuthType.NONE)
          {
          throw new HandlerException(ctx,"Client is configured to require TLS client authentication",
              new LocalizableMessage (ctx.getService (),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
              XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_client","invcreds",401);
          }

        // A non-public client must have a shared secret configured
        if ((app.getClientType () != CFGOAuth2Client.ClientType.PUBLIC) && !app.hasClientSecretHash ())
          {
          throw new HandlerException(ctx,"Invalid authentication: client has no shared secret.",new LocalizableMessage (
              ctx.getService (),OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
              XdasOutcome.XDAS_OUT_SERVICE_ERROR,"server_error","invconfig",
              500);
          }

        // OK, check the secret!
        bHaveClientAuth = app.authenticate (secret);

        // A Basic auth secret may still be URL-encoded; if decoding changes it, try again with the decoded secret.
        if (!bHaveClientAuth && bBasicAuthScheme && (secret != null) && !bUsingEncodedClient && !(ctx.getProtocol ().isDisableEncodedBasicAuth ()))
          {
          // Only try to authenticate again if the secrets differ
          PasswordHolder decodedSecret = new PasswordHolder (FormQuery.decode (secret.getPassword ()));
          // Decoding is retried only if it changes the secret. An unchanged copy is closed right
          // away so that no extra copy stays in memory.
          if (!(Arrays.equals (decodedSecret.getPassword (),secret.getPassword ())))
            {
            secret.close ();
            secret = decodedSecret;

            // And try again
            bHaveClientAuth = app.authenticate (secret);
            }
          else
            {
            decodedSecret.close ();
            }
          }

        // Reject unless the handler allows unauthenticated clients
        if (!bHaveClientAuth && !(this.isAllowUnauthenticatedClient (ctx,app)))
          {
          throw new HandlerException(ctx,"Shared secret mismatch.",new LocalizableMessage (ctx.getService (),
              OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
              XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,"invalid_request","invcreds",
              401);
          }

        // The method is recorded as basic or post according to where the secret came from, even
        // when the client did not authenticate.
        this.putClientAuthMethod (ctx,bBasicAuthScheme ? "client_secret_basic" : "client_secret_post");
        }

      // Finally, mark the context as having authenticated a client
      if (bHaveClientAuth)
        {
        this.setClientAuthenticated (ctx);
        }

      return app;
      }
    catch (HandlerException x)
      {
      throw x;  		// not log/redo handlerexception
      }
    catch (Throwable x)
      {
      throw new HandlerException(ctx,"Unexpected error while attempting to authenticate client.",
          new LocalizableMessage (ctx.getService (),OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
          XdasOutcome.XDAS_OUT_SERVICE_ERROR,"server_error","intdata",500,
          x);
      }
    finally
      {
      // Every secret copy, including decoded replacements, is closed on every path, whether the
      // method returns or throws.
      if (secret != null)
        secret.close ();
      }
    }

  /** Obtains the client from a client assertion JWT, if present.
   *
   * @return The asserted client, or <code>null</code> if no client assertion was given.
   */
  protected CFGOAuth2Application getClientFromJWT (OAuth2RequestContext ctx)
    throws HandlerException
    {
    CFGOAuth2Application asserted = null;
    SignedJWT clientJwt = null;

    OSPRequestContext context = OSPRequestContext.getThreadLocal ();
    // An assertion is processed only for this exact assertion type. Any other type, or none,
    // returns null with no error.
    if ("urn:ietf:params:oauth:client-assertion-type:jwt-bearer".equals (context.getParameter ("client_assertion_type")))
      {
      String strClientJwt = context.getParameter ("client_assertion");
      if (!StringUtil.isDefined (strClientJwt))
        {
        throw new HandlerException(ctx,"Missing client JWT",new LocalizableMessage (ctx.getService (),
            OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),XdasOutcome.XDAS_OUT_INVALID_INPUT,
            "invalid_request","nocreds",400);
        }

      JOSEType type;

      try
        {
        // This only reads the compact form to tell a signed JWT from an encrypted one. It
        // validates nothing.
        type = JOSEType.fromCompactSerialization (strClientJwt); // This is a quick and dirty parse       
        }
      catch (JWValidationException e)
        {
        throw new HandlerException(ctx,"Invalid client JWT (not a compact serialization)",
            new LocalizableMessage (ctx.getService (),OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
            XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request","invtoken",400);
        }

      // Provider validators and keys for signature and encryption
      JOSEAlgValidator sigValidator = ctx.getProtocol ().getJWTSigAlgValidator ();
      JOSEKeySelector ourPublicKeys = ctx.getProtocol ().getJWTSigKeySelector ();
      JOSEAlgValidator encValidator = ctx.getProtocol ().getJWTEncAlgValidator ();
      JOSEKeySelector ourPrivateKeys = ctx.getProtocol ().getJWTEncKeySelector ();

      // Ok, we have a candidate JWT. Attempt to parse/validate it, and grab the client ID for subsequent processing.
      try
        {
        // Decrypt an encrypted client assertion
        if (type == JOSEType.ENCRYPTED)
          {
          // After decryption, strClientJwt holds the inner signed JWT. All later parsing and the
          // jti fallback use that inner value.
          strClientJwt = this.unwrapClientJWT (ctx,strClientJwt,encValidator,ourPrivateKeys);
          }

        // The first parse does not check the signature, and is used only to read 'sub'. The client
        // ID taken from it is trusted only after the second parse validates the JWT with that
        // client's keys.
        clientJwt = ctx.getUnvalidatingJWTFactory ().newInstance (strClientJwt,sigValidator,ourPublicKeys);
        SignedJWTFactory clientFactory = ctx.getClientJWTFactory ();

        // Extract the client; the JWT is evaluated even for an unknown client
        String strClientId = clientJwt.getClaims ().getSubject (); // client_id client assertion
        asserted = ctx.getProtocol ().getApplication (strClientId);
        
        // A known client is validated with its keys; an unknown one is still processed to keep response times similar.
        if (asserted != null)
          {
          JOSEKeySelector asserterPublicKeys = ctx.getProtocol ().getClientJWTSigKeySelector (asserted.getClientId ());
          
          if (asserterPublicKeys == null)
            {
            // Inconsistency!
            throw new HandlerException(ctx,"Public client with no keys",new LocalizableMessage (ctx.getService (),
                OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request","invtoken",400);
            }
          
          try
            {
            clientJwt = clientFactory.newInstance (strClientJwt,sigValidator,asserterPublicKeys);
            }
          catch (JWSignatureValidationException e)
            {
            // Keys may be stale: refresh them, if possible, and try once more
            try
              {
              // The keys are refreshed at most once per request, and only when the selector
              // supports it. A second signature failure propagates as a validation error.
              if (asserterPublicKeys.canRefreshKeys () && asserterPublicKeys.refreshKeys ())
                {
                clientJwt = clientFactory.newInstance (strClientJwt,sigValidator,asserterPublicKeys);
                }
              else
                {
                // The original signature failure is rethrown, so the outer catch reports it as an
                // invalid client JWT.
                throw e;
                }
              }
            catch (HttpException | IOException x)
              {
              throw new JWValidationException("Client JWT signature failed validation and unable to update JWKS from URI",x);
              }
            }
          }
        else
          {
          ctx.getService ().getLogging ().logWarning (
              "Received client JWT that does not identify a valid, enabled client. Processing JWT anyway "
              + " to keep response time similar.");
          // An unknown client's JWT is still parsed with an empty key selector, so it goes through
          // the same work and then fails. This keeps response times from revealing which client
          // IDs exist.
          clientJwt = clientFactory.newInstance (strClientJwt,sigValidator,NullKeySelector.INSTANCE);
          }
        }
      catch (JWTIsBeforeException e)
        {
        throw new HandlerException(ctx,"Client JWT is not yet valid",new LocalizableMessage (ctx.getService (),
            OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request",
            "tknnbf",400,e);
        }
      catch (JWTExpiredException e)
        {
        throw new HandlerException(ctx,"Client JWT is expired",new LocalizableMessage (ctx.getService (),
            OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request",
            "exptoken",400,e);
        }
      catch (JWValidationException | JSONParseException e)
        {
        throw new HandlerException(ctx,"Invalid client JWT",new LocalizableMessage (ctx.getService (),
            OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request",
            "invtoken",400,e);
        }

      // The issuer must match the asserted client
      if (!(OAuth2Handler.matchClientIssuer (clientJwt.getClaims ().getIssuer (),asserted)))
        {
        throw new HandlerException(ctx,"Client JWT issuer mismatch",new LocalizableMessage (ctx.getService (),
            OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request",
            "invtoken",400);
        }

      if (!CollectionUtil.isAnyObjectIn (clientJwt.getClaims ().getAudience (),JWTIssuer.getAllSelfAudienceValues ()))
        {
        throw new HandlerException(ctx,"Provider issuer not found in client JWT audience",new LocalizableMessage (
            ctx.getService (),OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request",
            "invtoken",400);
        }

      // The client's JWT restrictions depend on whether the assertion is MAC-signed
      String strClientAuthProfile = JWA.isMacAlgorithm (clientJwt.getHeader ().getAlgorithm ()) ? "client_secret_jwt" : "private_key_jwt";
      CFGJwtProfile.HasJwtProfileRestrictions restrictions = asserted.getJwtProfile ().getClientAuthRestrictions (
          strClientAuthProfile);

      // Validate remaining lifetime, allowing for cluster max skew
      long lTimeMs = System.currentTimeMillis () + ctx.getService ().getClusterMaxSkew ();
      // The maximum lifetime is configured in seconds and is converted to milliseconds here to
      // match the exp claim and the clock.
      if ((clientJwt.getClaims ().getExpiration () - lTimeMs) > (restrictions.getMaxTokenLifetime () * 1000L))
        {
        throw new HandlerException(ctx,"Remaining JWT lifetime exceeds configured maximum allowable",
            new LocalizableMessage (ctx.getService (),OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
            XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request","invtoken",400);
        }

      // Without a jti, the JWT's signature segment serves as the anti-replay identifier
      String strJTI = clientJwt.getClaims ().getJWTId ();
      if (!StringUtil.isDefined (strJTI))
        {
        // Fail if required by configuration
        if (restrictions.isRequireJti ())
          {
          throw new HandlerException(ctx,"Missing configuration-required jti claim",new LocalizableMessage (
              ctx.getService (),OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
              XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request","invtoken",400);
          }

        // Else plug holed JTI with signature
        strJTI = strClientJwt.split ("\\.")[2];
        }

      // The anti-replay check comes only after the signature, issuer, audience and lifetime checks
      // pass, so a forged assertion never uses up a cache entry.
      if (ctx.getService ().getCache ().isReplay (strJTI))
        {
        throw new HandlerException(ctx,"Client JWT was previously used",new LocalizableMessage (ctx.getService (),
            OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_request",
            "tknreplay",400);
        }

      // Everything checks out! Add to anti-replay cache
      ctx.getService ().getCache ().addForAntiReplay (strJTI,clientJwt.getClaims ().getExpiration ());

      // Be sure to note the use of the assertion
      String strAuthMethod = "private_key_jwt";
      if (!JWA.isAsymmetricKeyAlgorithm (clientJwt.getHeader ().getAlgorithm ()))
        {
        strAuthMethod = "client_secret_jwt";
        }

      this.putClientAuthMethod (ctx,strAuthMethod);
      }

    return asserted;
    }

  /** Decrypts an encrypted client JWT and returns its payload. If the JWE header names a known client in 'sub' or, failing
   * that, in 'kid', that client's encryption key selector is used instead of the given one.
   */
  protected String unwrapClientJWT (OAuth2RequestContext ctx,
                                    String strClientJWT,
                                    JOSEAlgValidator algValidator,
                                    JOSEKeySelector keySelector)
    throws JWValidationException, JSONParseException
    {
    // The JWE header is the first dot-separated segment. It is read only to choose the decryption
    // keys.
    String[] asParts = strClientJWT.split ("\\.");

    try
      {
      JWEHeader jweHdr = GenericJWEFactory.getInstance ().getHeaderFactory ().newInstance (asParts[0]);

      // A client named in 'sub' or, failing that, in 'kid' supplies its own encryption key
      // selector. A name that is not a configured client leaves the provider's selector in place.
      String strAppName = jweHdr.getStringValue ("sub");
      if (!StringUtil.isDefined (strAppName))
        {
        strAppName = jweHdr.getKeyId (); // Closest match
        }

      // Use the client's selector only if it names a configured client
      if (StringUtil.isDefined (strAppName))
        {
        CFGOAuth2Application appReference = ctx.getProtocol ().getApplication (strAppName);
        if (appReference != null)
          {
          keySelector = ctx.getProtocol ().getClientJWTEncKeySelector (strAppName);
          }
        }
      }
    catch (JWValidationException x)
      {
      // No readable header: decrypt with the given selector
      }

    // Decrypt and return the payload
    return StringUtil.toUTF8String (ctx.getUnvalidatingJWTFactory ().unwrap (strClientJWT,algValidator,keySelector)
      .getRawPayload ());
    }

  /** Sets indication that a client was authenticated within this session.<br> <br> @param ctx Current context. */
  protected void setClientAuthenticated (OAuth2RequestContext ctx)
    {
    if (ctx.getSessionData () != null)
      {
      // The flag is stored as the string "true", which matches how isClientAuthenticated reads it
      // back with parseBoolean.
      ctx.getSessionData ()
        .putTransientData (NAME_HAVE_AUTHENTICATED_CLIENT,Boolean.valueOf (Boolean.TRUE).toString ());
      }
    }

  /** Clears indication that a client was authenticated within this session.<br> <br> @param ctx Current context. */
  protected void clearClientAuthenticated (OAuth2RequestContext ctx)
    {
    if (ctx.getSessionData () != null)
      {
      ctx.getSessionData ().removeTransientData (NAME_HAVE_AUTHENTICATED_CLIENT,Boolean.class);
      }
    }

  /** Obtains an indication of whether client authentication occurred within this session. <br> <br> @param ctx Current context.
   *
   * @return <code>true</code> if client authentication occurred; otherwise, <code>false</code>. */
  protected boolean isClientAuthenticated (OAuth2RequestContext ctx)
    {
    // Having no session or no flag reads as false.
    return ((ctx.getSessionData () != null) && Boolean.parseBoolean ((String)ctx.getSessionData ()
      .getTransientData (NAME_HAVE_AUTHENTICATED_CLIENT,String.class)));
    }

  /** Sets a text error condition, for return to a primarily JSON/JavaScript user agent. */
  protected void setJsonError (OAuth2RequestContext ctx,
                               HandlerException hx)
    {
    // Get all the response headers!
    hx.addResponseHeaders (ctx);

    UIResponder.jsonResponse (hx,hx.getHttpStatus ());

    // Errors below 500 are detailed at FINER/FINEST unless in debug mode; otherwise the throwable is logged
    if ((hx.getHttpStatus () < 500) && !(ctx.getService ().getLogging ().isDebugMode ()))
      {
      if (ctx.getService ().getLogging ().isLoggableFiner ())
        {
        try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER,Level.FINEST,ctx.getService ().getLogging ()))
          {
          StringUtil.label (lmb,"Error processing OAuth 2.0 request",0);
          if (ctx.getService ().getLogging ().isLoggableFinest ())
            {
            StringUtil.toStringVerbose (lmb,"Error",hx.getError (),1);
            StringUtil.toStringVerbose (lmb,"Sub-error",hx.getSubError (),1);
            StringUtil.toStringVerbose (lmb,"Description",hx.getErrorDescription (),1);
            StringUtil.toStringVerbose (lmb,"Status",Integer.valueOf (hx.getHttpStatus ()),1);
            // Only the innermost cause is logged, and only when it is not the error itself.
            Throwable x = hx;
            while (x.getCause () != null)
              {
              x = x.getCause ();
              }

            if (x != hx)
              {
              StringUtil.toStringVerbose (lmb,"Cause",x.toString (),1);
              }
            }
          else if (ctx.getService ().getLogging ().isLoggableFiner ())
            {
            StringUtil.toStringAbbreviatedTerse (lmb,Collections.singleton (hx),1);
            }
          }
        }
      }
    else
      {
      StackUtil.logThrowable ("Error processing OAuth 2.0 request.",hx,ctx.getService ().getLogging ());
      }
    }

  /** Sets a text error condition, for return to a primarily XML user agent. */
  protected void setXmlError (OAuth2RequestContext ctx,
                              HandlerException hx)
    {
    UIResponder.xmlResponse (hx,hx.getHttpStatus ());

    // Server errors are logged with the throwable; others only at trace level
    if (hx.getHttpStatus () >= 500)
      {
      StackUtil.logThrowable ("Error processing OAuth 2.0 request.",hx,ctx.getService ().getLogging ());
      }
    else
      {
      if (ctx.getService ().getLogging ().isLoggableTrace ())
        {
        ctx.getService ().getLogging ().logTrace (hx.getLoggableName ());
        }
      }
    }

  /** Places an error condition for user disposition on the error page.<br>
   * <br>
   * @param hx Non-<code>null</code> error.
   */
  protected void respondWithPageError (OAuth2HandlerContext ctx,
                                       HandlerException hx)
    {
    // Server errors are logged with the throwable
    if (hx.getHttpStatus () >= 500)
      {
      StackUtil.logThrowable ("Error processing OAuth 2.0 request.",hx,ctx.getService ().getLogging ());
      }

    // Well, it's an authentication problem, and we want to log this as well.
    ctx.getService ().getLogging ().log (ctx.getService ().getLogging ().buildAuthenticationLog (hx,ctx.getService (),Level.SEVERE));

    // Mark the supporting request attributes
    ctx.getRequest ()
      .setAttribute ("usermessage",hx.resolveLocalizableMessage (ctx.getService (),OSPRequestContext.getThreadLocal ()
        .getLocale (),"<br>"));

    // Only set when present
    String strTemp = StringUtil.toSingleString (hx.getCorrelationIds (null),"<br>");
    if (StringUtil.isDefined (strTemp))
      {
      ctx.getRequest ().setAttribute ("correlation",strTemp);
      }

    strTemp = StringUtil.toSingleString (hx.getSystemIds (null),"<br>");
    if (StringUtil.isDefined (strTemp))
      {
      ctx.getRequest ().setAttribute ("systemids",strTemp);
      }

    UIResponder.jspResponse ("err");
    }

  // Media type prefixes, to which the requested 'output' value is appended
  private static final Collection<? extends String> MEDIA_TYPE_PREFIXES = CollectionUtil.finalCollection ("application/","text/");

  /** Selects the output media type from the 'output' parameter or, failing that, the Accept header.
   *
   * @param ctx Current context.
   * @param acceptable Acceptable types.
   * @param defFormat The default format to use if nothing matches.
   *
   * @return The 'best' format to use. */
  protected MediaType getOutputType (OAuth2RequestContext ctx,
                                     Collection<? extends MediaType.Type> acceptable,
                                     MediaType defFormat)
    {
    MediaType mt = null;

    String strOutputFormat = OSPRequestContext.getThreadLocal ().getParameter ("output");
    if (StringUtil.isDefined (strOutputFormat))
      {
      // "text" is an alias for "plain", so output=text resolves to text/plain.
      if ("text".equalsIgnoreCase (strOutputFormat))
        {
        strOutputFormat = "plain";
        }

      // The prefixes are tried in order, application/ before text/. The first one whose type is
      // acceptable wins, and null means no match.
      for (Iterator<? extends String> iz = MEDIA_TYPE_PREFIXES.iterator (); iz.hasNext ();)
        {
        mt = MediaType.fromString (iz.next () + strOutputFormat);
        if (acceptable.contains (mt.getType ()))
          {
          break;
          }

        mt = null;
        }
      }
    else
      {
      // Use the first acceptable type from the Accept header
      Collection<? extends String> accepts = CollectionUtil.assignNoNull (ctx.getRequest ().getHeaders ("Accept"));
      if (!(accepts.isEmpty ()))
        {
        for (Iterator<? extends MediaType> ix = HttpUtil.getAcceptTypes (accepts).iterator (); ix.hasNext ();)
          {
          MediaType test = ix.next ();
          if (acceptable.contains (test.getType ()))
            {
            mt = test;
            break;
            }
          }
        }
      }

    return ((mt != null) ? mt : defFormat);
    }

  /** Identifies whether a client owns a token or can access a token based on policy. */
  protected boolean clientCanAccess (OAuth2HandlerContext ctx,
                                     OAuth2Token token)
    {
    return (clientCanAccess (ctx,ctx.getApplication (),token));
    }

  // Identifies whether the given client can access the token
  static boolean clientCanAccess (OAuth2RequestContext ctx,
                                  CFGOAuth2Application reqApp,
                                  OAuth2Token token)
    {
    if (token == null)
      {
      return false;
      }

    return (clientCanAct (ctx,reqApp,token.getApplication (),token.getAttrCache ()));
    }

  // Identifies whether the requesting client may act for the other client (e.g., token revocation)
  static boolean clientCanAct (OAuth2RequestContext ctx,
                               CFGOAuth2Application reqApp,
                               CFGOAuth2Application otherApp,
                               Collection<? extends AttributeSourceValue> attrs)
    {
    // Eliminate obvious cardinal sins
    if ((ctx == null) || (reqApp == null) || (otherApp == null))
      {
      return false;
      }

    // If match, we're done!
    String strClientID = reqApp.getClientId ();
    String strOwningClientID = otherApp.getClientId ();
    // A client always has access to its own tokens, whatever its sharing policy.
    if (strClientID.equals (strOwningClientID))
      {
      return true;
      }

    // Attributes may also name the client, by app id or by the aud claim
    if (!(CollectionUtil.isEmpty (attrs)))
      {
      for (Iterator<? extends AttributeSourceValue> iz = attrs.iterator (); iz.hasNext ();)
        {
        AttributeSourceValue attr = iz.next ();
        if ("{$oauth-app-id}".equals (attr.getName ()))
          {
          if (strClientID.equals (attr.getDataItemValue ()))
            {
            return true;
            }
          }
        else if ("aud".equals (attr.getName ()))
          {
          if (attr.getDataItemValues ().contains (strClientID))
            {
            return true;
            }
          }
        }
      }

    // Otherwise it depends on the other client's token sharing policy
    CFGOAuth2TokenSharing tokenSharing = otherApp.getTokenSharing ();
    CFGOAuth2TokenSharing.Scope scope = tokenSharing.getScope ();
    if (scope == CFGOAuth2TokenSharing.Scope.NONE)
      {
      return false;
      }

    if (scope == CFGOAuth2TokenSharing.Scope.ALL)
      {
      return true;
      }

    // -------------------------------------------------------
    // Non-public clients created from the same template
    if (scope == CFGOAuth2TokenSharing.Scope.TEMPLATE)
      {
      CFGOAuth2Application mine = reqApp;
      CFGOAuth2Application theirs = otherApp;

      // Can't do anything with a public client, and both have to come from templates...obvious, hopefully!
      if ((mine.getClientType () == CFGOAuth2Client.ClientType.PUBLIC) || (theirs.getClientType () == CFGOAuth2Client.ClientType.PUBLIC) || !(mine.isFromTemplate ())
        || !(theirs.isFromTemplate ()))
        {
        return false;
        }

      return mine.getTemplateRefId ().equals (theirs.getTemplateRefId ());
      }

    // -------------------------------------------------------
    // Anything other than a list is not handled
    if (!(CFGOAuth2TokenSharing.Scope.LIST == scope))
      {
      ctx.getService ().getLogging ().logFinest ("Unhandled token sharing scope: " + scope);
      return false;
      }

    // -------------------------------------------------------
    // Return status based on a client list, white or black; with neither, deny.
    if (tokenSharing.getBlackList ().isEmpty () && tokenSharing.getWhiteList ().isEmpty ())
      {
      return false;
      }

    if (!(tokenSharing.getBlackList ().isEmpty ()))
      {
      return !(tokenSharing.getBlackList ().getValues ().contains (strClientID));
      }

    return tokenSharing.getWhiteList ().getValues ().contains (strClientID);
    }

  // Sub-error and description for each authentication failure reason
  private static final Map<? extends AuthFailureReason,? extends Map.Entry<? extends String,? extends String>> REASON_TO_OAUTH = CollectionUtil.finalHashMap (CollectionUtil.newEntry (AuthFailureReason.INVALID,CollectionUtil.newEntry ("invcreds","Reason unknown")),CollectionUtil.newEntry (AuthFailureReason.INSUFFICIENT_INPUT,CollectionUtil.newEntry ("nocreds","Insufficient input")),CollectionUtil.newEntry (AuthFailureReason.NO_PRINCIPAL_FOUND,CollectionUtil.newEntry ("noprincipal","No principal found.")),CollectionUtil.newEntry (AuthFailureReason.MULTIPLE_PRINCIPALS_FOUND,CollectionUtil.newEntry ("noprincipal","Multiple principals found.")),CollectionUtil.newEntry (AuthFailureReason.INVALID_PRINCIPAL_NAME,CollectionUtil.newEntry ("invcreds","Invalid principal name")),CollectionUtil.newEntry (AuthFailureReason.INVALID_AUTH_FACTOR,CollectionUtil.newEntry ("invcreds","Invalid authentication factor")),CollectionUtil.newEntry (AuthFailureReason.INVALID_AUTH_METHOD,CollectionUtil.newEntry ("invmtd","Invalid authentication method")),CollectionUtil.newEntry (AuthFailureReason.USER_CANCELED,CollectionUtil.newEntry ("usrcan","User canceled authentication")));

  // Returns a sub-error and description for the given failure reason, falling back to those for INVALID
  static Map.Entry<? extends String,? extends String> mapToSubErr (AuthFailureReason reason)
    {
    Map.Entry<? extends String,? extends String> parm = REASON_TO_OAUTH.get (reason);
    if (parm == null)
      {
      parm = REASON_TO_OAUTH.get (AuthFailureReason.INVALID);
      }

    return (parm);
    }

  /** Effective audit level: the level set on the current request, else the given default, else INFO.
   */
  protected static Level getEffectiveAuditLevel (Level classDefault)
    {
    Level lvl = null;

    // Connect request (if present)
    OSPRequestContext context = OSPRequestContext.getThreadLocal ();
    if (context != null)
      {
      // A level stored on the request overrides the default passed in. Without a request context
      // the default or INFO is used.
      lvl = context.getServiceObject (KEY_AUDIT_EVENT_LEVEL,Level.class);
      }

    // Request value, then the given default, then INFO
    if (lvl == null)
      {
      lvl = (classDefault != null) ? classDefault : Level.INFO;
      }

    return (lvl);
    }

  /** Removes an expired refresh token from the principal's token revocation entries. Failures are logged, not thrown.
   */
  static protected void removeExpiredFromRevocation (OAuth2HandlerContext peCtx,
                                                     OAuth2RefreshToken oauthRefr)
    {
    try
      {
      // No revocation entries have been listed. Do nothing
      if (oauthRefr.getTokenRevocationIds ().isEmpty ())
        {
        return;
        }

      // Try to resolve principal based on refresh content and session
      NIDPPrincipal principal = peCtx.getPrincipalData ().getPrincipal ();
      // The principal comes from the session first. Failing that, it is decoded from the token's
      // authentication source and principal encoding. Without either, nothing is changed.
      if (principal == null)
        {
        // No principal in session: decode it from the token, if possible
        if (StringUtil.isDefined (oauthRefr.getAuthenticationSourceId ()) && !(ArrayUtil.isEmpty (oauthRefr.getPrincipalEncoding ())))
          {
          IAuthenticationSource source = peCtx.getService ()
            .getConfigurationManager ()
            .getAuthSource (oauthRefr.getAuthenticationSourceId ());
          if (source != null)
            {
            principal = source.fromPrincipalEncoding (peCtx.getSession (),oauthRefr.getPrincipalEncoding ());
            }
          }
        }

      // Get revocation entry and remove old valids
      if (principal != null)
        {
        // The session is attached to the principal before its revocation entries are read and
        // written through that session.
        principal.addSession (peCtx.getSession ());
        UTSOAuthTokenRevocationEntries utse = OAuth2Handler.readTokenRevocationEntries (peCtx.getService (),peCtx.getSession (),
            principal);

        // Go over all ids listed...tidy as we go
        String strSerial = oauthRefr.getSerialNumberString ();
        for (Iterator<? extends String> iz = oauthRefr.getTokenRevocationIds ().iterator (); iz.hasNext ();)
          {
          UTSOAuthTokenRevocationEntry utsoe = utse.getEntry (iz.next ());
          if (utsoe != null)
            {
            // An entry for a single token is removed outright. A grant-wide entry only has this
            // refresh token's serial taken off its valid list.
            if (utsoe.getType () == UTSOAuthTokenRevocationEntry.RevocationEntryType.TOKEN)
              {
              utse.removeValue (utsoe);
              }
            else
              {
              utsoe.removeValidTokenId (strSerial);
              }
            }
          }

        // Write back as needed
        if (utse.isDirty ())
          {
          OAuth2Handler.writeTokenRevocationEntries (peCtx.getService (),peCtx.getSession (),principal,utse);
          }
        }
      }
    catch (Throwable x)
      {
      // Could be various failures, such as lookup of the reference or something in usertrust/repos; these are warnings
      if (peCtx.getService ().getLogging ().isLoggableWarning ())
        {
        StackUtil.logThrowable ("Unexpected error attempting to remove expired refresh token from revocation entry",x,
            peCtx.getService ().getLogging ());
        }
      }
    }

  /** Parses an ID token, with validation (primarily signature ops). <br>
   * <br>
   * @return Non-<code>null</code> parsed token.
   */
  protected OSPIdToken parseIdToken (OAuth2HandlerContext ctx,
                                     String strIDToken)
    throws HandlerException
    {
    // Validate the signature, etc. The token may be expired, which is OK.
    OSPIdToken idToken;

    try
      {
      // The false flag allows an expired token, since an id_token_hint may be older than its
      // lifetime.
      idToken = OAuth2Handler.validateIdToken (ctx.getService (),strIDToken,false);
      }
    catch (CoreRequestException x)
      {
      // The underlying cause is attached when there is one, so logs show the real validation
      // failure.
      Throwable cause = x.getCause ();
      if (cause == null)
        {
        cause = x;
        }

      throw new HandlerException(ctx,"Invalid token used for id_token_hint.",new LocalizableMessage (ctx.getService (),
          OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_token",
          "invtoken",400,cause);
      }

    // Validate issuer is listed as an issuer, even if we don't own
    if (!(JWTIssuer.getAllIssuerValues ().contains (idToken.getClaims ().getIssuer ())))
      {
      throw new HandlerException(ctx,"Invalid token used for id_token_hint: invalid issuer.",new LocalizableMessage (
          ctx.getService (),OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_token",
          "invtoken");
      }

    // Accept only an asymmetric signature by our current or aged signing key
    if (JWA.isAsymmetricKeyAlgorithm (idToken.getHeader ().getAlgorithm ()))
      {
      String strKeyId = idToken.getHeader ().getKeyId ();
      String strAlias = ctx.getProtocol ().getAliasFromSigningKeyId (strKeyId);
      if ("internal.osp.framework.signing-cert".equals (strAlias) || "internal.osp.framework.signing-cert-aged".equals (strAlias))
        {
        return (idToken);
        }
      }

    // Fall-through
    throw new HandlerException(ctx,"Invalid token used for id_token_hint: not signed by this issuer.",
        new LocalizableMessage (ctx.getService (),OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
        XdasOutcome.XDAS_OUT_INVALID_INPUT,"invalid_token","invtoken");
    }

  /** Delivers results in JSON, or JSONP if enabled and a callback is given. The values are placed in one JSON object.
   *
   * @param ctx Current context.
   */
  protected void setJsonResponse (OAuth2HandlerContext ctx,
                                  Collection<? extends HasToJson> payload)
    {
    // Honor JSONP prefix if one is required.
    String strCallback = OSPRequestContext.getThreadLocal ().getParameter ("callback");
    JsonResult target = new JsonResult(payload);

    // JSONP is used only when the configuration enables it and a callback is given. Otherwise
    // plain JSON is sent.
    if (ctx.getProtocol ().getConfig ().isEnableJsonP () && StringUtil.isDefined (strCallback))
      {
      UIResponder.jsonpResponse (strCallback,target);
      }
    else
      {
      UIResponder.jsonResponse (target);
      }
    }

  // Writes the values into one JSON object
  protected static class JsonResult implements HasToJson
    {
    private final Collection<? extends HasToJson> m_values;

    JsonResult (Collection<? extends HasToJson> values)
      {
      m_values = values;
      }

    @Override
    public void toJson (JSONHandler h) throws IOException
      {
      h.startObject ();

      // A null payload writes an empty JSON object. Each value writes its own members into the
      // single shared object.
      if (m_values != null)
        {
        for (Iterator<? extends HasToJson> ix = m_values.iterator (); ix.hasNext ();)
          {
          ix.next ().toJson (h);
          }
        }

      h.endObject ();
      }
    }

  /** OAuth/OIDC session data token confirmation methods */
  private static final String NAME_TOKEN_CNF_METHOD = RequestHandler.class.getName () + ".cnf-method";

  // Adds confirmation to current in-session collection.
  static void putCnf (OAuth2RequestContext ctx,
                      TokenConfirmationMethod cnf)
    {
    // Get current and add (avoid adding duplicates)
    NIDPSessionData sessData = ctx.getSessionData ();
    if (sessData != null)
      {
      Collection<? extends TokenConfirmationMethod> adds = null;
      // The stored collection is never changed in place. A new set replaces it, which keeps the
      // order and leaves out duplicates.
      Collection<? extends TokenConfirmationMethod> exists = (Collection<? extends TokenConfirmationMethod>)sessData.getTransientData (NAME_TOKEN_CNF_METHOD,Collection.class);

      // No methods. Build & put just the one
      if (exists == null)
        {
        // The first method is stored as an immutable singleton. Later additions copy it into a new
        // set instead of changing it.
        adds = Collections.singleton (cnf);
        }
      // Method present, but not here
      else if (!(exists.contains (cnf)))
        {
        Collection<TokenConfirmationMethod> updated = new LinkedHashSet<> (CollectionUtil.getHashInitialCapacity (exists.size () + 1));
        updated.addAll (exists);
        updated.add (cnf);
        adds = updated;
        }

      // Put if we have something to put
      if (adds != null)
        {
        sessData.putTransientData (NAME_TOKEN_CNF_METHOD,adds);
        }
      }
    }

  // Adds confirmations to current in-session collection.
  static void putCnf (OAuth2RequestContext ctx,
                      Collection<? extends TokenConfirmationMethod> cnfs)
    {
    // Get current and add (avoid adding duplicates)
    NIDPSessionData sessData = ctx.getSessionData ();
    // A null or empty collection, or having no session, leaves the stored methods unchanged.
    if ((sessData != null) && !(CollectionUtil.isEmpty (cnfs)))
      {
      Collection<TokenConfirmationMethod> adds;

      Collection<? extends TokenConfirmationMethod> exists = (Collection<? extends TokenConfirmationMethod>)sessData.getTransientData (NAME_TOKEN_CNF_METHOD,Collection.class);

      // Start from the existing methods, if any
      if (exists != null)
        {
        adds = new LinkedHashSet<> (CollectionUtil.getHashInitialCapacity (exists.size () + cnfs.size ()));
        adds.addAll (exists);
        }
      else
        {
        adds = new LinkedHashSet<> (CollectionUtil.getHashInitialCapacity (cnfs.size ()));
        }

      adds.addAll (cnfs);

      sessData.putTransientData (NAME_TOKEN_CNF_METHOD,adds);
      }
    }

  // Used for subsequent association with a token
  static Collection<? extends TokenConfirmationMethod> getCnf (OAuth2RequestContext ctx)
    {
    Collection<? extends TokenConfirmationMethod> outcome = null;

    if (ctx.getSessionData () != null)
      {
      outcome = (Collection<? extends TokenConfirmationMethod>)ctx.getSessionData ().getTransientData (NAME_TOKEN_CNF_METHOD,Collection.class);
      }

    // The result is never null. No session or nothing stored gives an empty list.
    return ((outcome != null) ? outcome : Collections.emptyList ());
    }

  /** The authentication method used by the client */
  private static final String NAME_CLIENT_AUTH_METHOD = RequestHandler.class.getName () + ".client-auth-method";

  /** Notes the client authentication method in the session; an undefined value removes it.
   *
   * @param ctx Current context.
   * @param uri Client authentication method.
   */
  static void putClientAuthMethod (OAuth2RequestContext ctx,
                                   String uri)
    {
    if (ctx.getSessionData () != null)
      {
      // An undefined method name clears any method recorded earlier, so no stale value is left.
      if (StringUtil.isDefined (uri))
        {
        ctx.getSessionData ().putTransientData (NAME_CLIENT_AUTH_METHOD,uri);
        }
      else
        {
        ctx.getSessionData ().removeTransientData (NAME_CLIENT_AUTH_METHOD,String.class);
        }
      }
    }

  // Client authentication method noted in the session, if any
  static String getClientAuthMethod (OAuth2RequestContext ctx)
    {
    return ((ctx.getSessionData () != null) ? (String)ctx.getSessionData ().getTransientData (NAME_CLIENT_AUTH_METHOD,String.class) : null);
    }

  static final protected String OAUTH_REALM = "OAuth";

  // Sub-errors whose responses are delayed
  protected final static Collection<? extends String> DELAY_ERRORS = CollectionUtil.finalHashSet (
      "invclient",
      "invcreds");

  protected static final String JSON_INDENT = "  ";

  }
