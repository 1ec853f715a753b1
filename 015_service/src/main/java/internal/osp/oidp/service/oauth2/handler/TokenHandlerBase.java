/*
 * Serves as the base for handlers that work on a token the client presents in the "token" request
 * parameter. getToken tries to read the encoded token as an access token, a refresh token or a
 * registration access token, narrowed by token_type_hint, with one retry without the hint. The
 * parsed token is cached in the session's transient data under KEY_TOKEN. getApplication parses
 * the token, authenticates the client, and on failure adds WWW-Authenticate challenges or a
 * security delay before it rethrows. Public clients may go unauthenticated, and these requests
 * never need a user or an authenticated principal.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.service.oauth2.token.OAuth2AccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2RefreshToken;
import internal.osp.oidp.service.oauth2.token.OAuth2RegistrationAccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.IAuthenticationSource;

/**
 * A base class for Token commands.
 *
 */
abstract class TokenHandlerBase extends RequestHandler
   {
//                Construction
//------------------------------------------------------------------------------------------------
   /*******************************************************************************************
    * Constructor.<br>
    * Creates a new {@link TokenHandlerBase}.
   *******************************************************************************************/
   TokenHandlerBase() {}

//                Public
//------------------------------------------------------------------------------------------------
   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   CFGOAuth2Application getApplication(final OAuth2RequestContext context) throws HandlerException
     {
      //Get the token
      final OAuth2Token token = getToken(context);
      //Get the app the token was issued to
      token.getApplication();
      //Now authenticate
      CFGOAuth2Application result = null;
      // The token is parsed before this step, so a missing or invalid token is reported before any
      // client authentication error.
      try { result = authenticateClient(context); }
      catch (HandlerException error)
        {
         // A 401 gets both a Basic and a Bearer challenge with realm "OAuth", so a client can
         // retry with either scheme.
         if (error.getHttpStatus() == 401)
           {
            ServletHttpUtil.addBasicAuthenticate(context.getResponse(), "OAuth");
            ServletHttpUtil.addBearerAuthenticate(context.getResponse(), "OAuth");
           }
         // Only sub-errors listed in DELAY_ERRORS slow the response down. Other failures are
         // rethrown at once.
         if (DELAY_ERRORS.contains(error.getSubError()))
           context.getService().securityDelay();
         // The same exception is rethrown after the headers are added, so the caller's error
         // handling still sees its status and sub-error.
         throw error;
        }
      //Store the token so we do not have to find it again
      context.getSessionData().putTransientData(KEY_TOKEN, token);
      // The token is stored just before this return, so getToken finds it in the cache for the
      // rest of the session's transient data.
      return result;
     }

     /*****************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   protected boolean isAllowUnauthenticatedClient(final OAuth2RequestContext context,
                                                  final CFGOAuth2Application                 application)
      {
       // Only the PUBLIC client type may skip client authentication. Every other type must
       // authenticate.
       return (application.getClientType() == CFGOAuth2Client.ClientType.PUBLIC);
      }

   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   boolean requiresAuthenticatedPrincipal(OAuth2RequestContext context)
     {
      // These requests act on a presented token, so no logged-in principal is required.
      return false;
     }

   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   boolean isUserRequest(OAuth2RequestContext context)
     {
      // These requests come from a client, not from a user.
      return false;
     }

   /*******************************************************************************************
    * Retrieves the OAuth2Token from the context.
    * @param context Context.
    * @return Token.
   *******************************************************************************************/
   protected OAuth2Token getToken(final OAuth2RequestContext context) throws HandlerException
     {
      // When getApplication has already run, this returns the token it stored, without parsing
      // again.
      OAuth2Token result = context.getSessionData().getTransientData(KEY_TOKEN, OAuth2Token.class);
      //Will have already parsed
      if (result != null)
        return result;

      //Retrieve the token
      String encodeToken = OSPRequestContext.getThreadLocal().getParameter("token");
      // A missing or undefined token parameter fails as invalid_request, with sub-error "notoken".
      if (!StringUtil.isDefined(encodeToken))
        throw new HandlerException(context, "Missing token.",
                                   new LocalizableMessage(context.getService(),
                                                          OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                   XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                   "invalid_request", "notoken");
  
      // The hint is optional, and only the three values checked in the private getToken narrow the
      // parse.
      String tokenType = OSPRequestContext.getThreadLocal().getParameter("token_type_hint");
      //Determine what we are trying to parse to optimize the parsing
      result = getToken(context, encodeToken, tokenType);
      //It is allowed to fail, trying again
      if ((result == null) && StringUtil.isDefined(tokenType))
        result = getToken(context, encodeToken, null);
      // If no kind of token could be parsed, even without the hint, the request fails as
      // invalid_request with sub-error "invtoken".
      if (result == null)
        throw new HandlerException(context, "Invalid token.",
                                   new LocalizableMessage(context.getService(),
                                                          OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                   XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                   "invalid_request", "invtoken");
      // The token is not cached here. Only getApplication stores it.
      return result;
     }
   
   /*******************************************************************************************
    * Parses the encoded token as each token kind the hint allows.
    * @param context      Context.
    * @param encodedToken Encoded token.
    * @param tokenType    Token type hint, may be null to try all kinds.
    * @return Token, null if it could not be parsed.
   *******************************************************************************************/
   private OAuth2Token getToken(final OAuth2RequestContext context, final String encodedToken, final String tokenType)
     throws HandlerException
    {
     // A hint that is absent or unknown leaves all three flags true. For example, the hint "foo"
     // tries all three kinds on the first pass, and since the hint is defined, tries them all
     // again on the retry.
     boolean parseAsAccess= true;
     boolean parseAsRefresh = true;
     boolean parseAsReg = true;
     
     // A known hint leaves one kind to try. For example, "refresh_token" with an access token
     // fails here, and then the retry without the hint parses it as an access token.
     if ("access_token".equals(tokenType))
       parseAsRefresh = parseAsReg = false;
     else if ("refresh_token".equals(tokenType))
       parseAsAccess = parseAsReg = false;
     else if ("registration_access_token".equals(tokenType))
       parseAsAccess = parseAsRefresh = false;
     
     // Any Throwable from construct counts as "not this kind", and parsing moves on to the next
     // enabled kind.
     if (parseAsAccess)
       try
         {
          // The tenant's crypto provider is used to decode the token. The supplier resolves the
          // token's client id through the protocol's application configuration.
          return OAuth2AccessToken.construct(encodedToken, context.getService().getTenant().getCryptoProvider(),
                                             new OAuth2Token.ApplicationSupplier()
            {
            @Override
            public CFGOAuth2Application getApplication(String clientId)
              {
               return context.getProtocol().getApplication(clientId);
              }  
            }, null, 0);
         } 
       catch (Throwable t) {}
     
     // This kind is reached only when access token parsing was skipped or failed.
     if (parseAsRefresh)
       try
         {
          // The arguments match the access token attempt, so only the token type differs.
          return OAuth2RefreshToken.construct(encodedToken, context.getService().getTenant().getCryptoProvider(),
                                              new OAuth2Token.ApplicationSupplier()
            {
             @Override
             public CFGOAuth2Application getApplication(String clientId)
               {
                return context.getProtocol().getApplication(clientId);
               }  
            }, null, 0);
         } 
       catch (Throwable t) {}     

     // This is tried last, after both the access and refresh attempts.
     if (parseAsReg)
       try
         {
          // This uses the same crypto provider and application supplier as the other two attempts.
          return OAuth2RegistrationAccessToken.construct(encodedToken, context.getService().getTenant().getCryptoProvider(),
                                                         new OAuth2Token.ApplicationSupplier()
            {
             @Override
             public CFGOAuth2Application getApplication(String clientId)
               {
                return context.getProtocol().getApplication(clientId);
               }  
            }, null, 0);
         } 
       catch (Throwable t) {}     
    
     // A null result here lets the public getToken decide whether to retry without the hint or to
     // report an invalid token.
     return null;
    }

   /*******************************************************************************************
    * Gets the principal associated with the token.
    * @param context Context.
    * @param token   Token.
    * @return Principal
   *******************************************************************************************/
   protected NIDPPrincipal getPrincipal(final OAuth2HandlerContext context, final OAuth2Token token)
      throws CoreExceptionWithOutcome
     {
      // A token without an authentication source id or a principal encoding, such as one issued
      // without a user, gives null instead of an error.
      if (!StringUtil.isDefined(token.getAuthenticationSourceId()) || (token.getPrincipalEncoding() == null))
        return null;
      IAuthenticationSource source =
        context.getService().getConfigurationManager().getAuthSource(token.getAuthenticationSourceId());
      // A source id that the configuration manager does not know also gives null. Otherwise the
      // source rebuilds the principal from its encoding within the current session.
      return (source != null) ? source.fromPrincipalEncoding(context.getSession(), token.getPrincipalEncoding()) : null;
     }

//                Private
//------------------------------------------------------------------------------------------------
/** Key to store off parsed token.
*******************************************************************************************/
private final static String KEY_TOKEN = TokenHandlerBase.class+".token";
   }
