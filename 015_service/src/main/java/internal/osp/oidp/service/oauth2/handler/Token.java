/*
 * Picks the handler for an OAuth 2.0 token request from the grant_type parameter and passes every
 * RequestHandler call on to it. Each delegating method calls parseRequest, which runs getCommand
 * and then looks up the handler, so the grant_type parameter is parsed again on every call.
 * Nothing caches the chosen handler. The request context's service objects carry one flag across
 * these calls, so only the first parse in a request writes its log output. When no handler is
 * registered for the command, including the -1 returned when grant_type is missing, the service's
 * generic handler is used.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;

import java.util.Map;
import java.util.logging.Level;

/**
 * Handles generic token requests.<br>
 * Specific token behaviour to handle different token requests.
 *
 */
class Token extends RequestHandler
   {
//                Public
//------------------------------------------------------------------------------------------------

   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   public void handle(OAuth2HandlerContext context) throws CoreException
     {
      // The grant handler is chosen again here rather than reused from earlier calls, so it must
      // resolve to the same handler that answered getEndpointData and getApplication for this
      // request.
      parseRequest(context).handle(context);
     }

   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   EndpointData getEndpointData(OAuth2RequestContext context) throws CoreRequestException
     {
      //Endpoint data of the grant handler, restricted to POST on the token endpoint
      return new EndpointData(new EndpointDataSpecifier(parseRequest(context).getEndpointData(context))
         .setName("token")
         .setAllowedMethods(HttpUtil.HttpMethod.POST));
     }

   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   boolean isUserRequest(OAuth2RequestContext context)
     {
      // The result depends only on the chosen grant handler, because Token has no user-request
      // rule of its own.
      return parseRequest(context).isUserRequest(context);
     }

   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   boolean requiresAuthenticatedPrincipal(OAuth2RequestContext context)
     {
      // Whether a principal must already be authenticated is decided per grant, so a password
      // grant and a client credentials grant can answer differently.
      return parseRequest(context).requiresAuthenticatedPrincipal(context);
     }

   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   boolean requiresInterRequestPackage(OAuth2RequestContext context)
     {
      // Parsing again is cheap here, because the log output of every parse after the first is
      // discarded in getCommand's finally block.
      return parseRequest(context).requiresInterRequestPackage(context);
     }

   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   CFGOAuth2Application getApplication(OAuth2RequestContext context) throws HandlerException
     {
      // Client authentication and application lookup are left to the grant handler, which also
      // reports its own HandlerException.
      return parseRequest(context).getApplication(context);
     }
     
   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   protected String getProfileName(OAuth2RequestContext context)
     {
      // The profile name comes from the grant handler, so it changes with grant_type, not with
      // this endpoint.
      return parseRequest(context).getProfileName(context);
     }
     
   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   boolean requiresRedirectUriValidation(OAuth2RequestContext context)
     {
      // Redirect URI validation applies to some grants only, so the chosen grant handler decides
      // it.
      return parseRequest(context).requiresRedirectUriValidation(context);
     }
     
   /*******************************************************************************************
    * {@inheritDoc}
   *******************************************************************************************/
   @Override
   void handleError(OAuth2HandlerContext context, HandlerException error)
     {
      // Errors are reported in the grant handler's own format, so a failure in any earlier phase
      // is answered the way that grant expects.
      parseRequest(context).handleError(context, error);
     }
//                Static
//------------------------------------------------------------------------------------------------
   /**
    * Parses input to return the command for the grant.<br>
    * Log message will include the mapping from grant_type to value.<br>
    * Note that calling this may cause log messages to be written; only the first call in a
    * request keeps its log output, later calls discard theirs.
    * @param context Context.
    * @return       Command, -1 if it could not be determined.
   *******************************************************************************************/
   static int getCommand(final OAuth2RequestContext context)
     {
      // The flag lives in the thread's request context, so it is shared by every getCommand call
      // made while this thread serves the request.
      final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
      // The flag is null before the first call in a request, because the finally block below
      // stores FALSE after every call.
      Boolean logParsing = requestContext.getServiceObject(KEY_LOG_TOKEN_PARSING, Boolean.class);
      if (logParsing == null)
        logParsing = true;

      // Messages are first collected in this builder, so the finally block can drop them before
      // close.
      final LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST,
                                                                 context.getService().getLogging());
      try
        {
         // The label and every entry below are written at indent 0 or 1 inside the builder, and
         // close handles them together.
         StringUtil.labelTerse(logBuilder, "Parse OAuth 2.0 response_type or grant_type", 0);
         // The value stays -1 only when grant_type is absent or not defined. Any defined value is
         // mapped to some command below.
         int commandToReturn = -1;

         // The parameter is read from the thread-local request context, not from the
         // OAuth2RequestContext argument.
         final String grantType = OSPRequestContext.getThreadLocal().getParameter("grant_type");
         if (StringUtil.isDefined(grantType))
           {
            StringUtil.toStringTerse(logBuilder, "grant_type", grantType, 1);
            // Matching is exact and case-sensitive. For example, "Password" falls through to the
            // extension grant command, not the password command.
            if (grantType.equals("password"))
              commandToReturn = OAuth2Handler.URLCOMMAND_OAUTH_ROCREDENTIALS;
            else if (grantType.equals("client_credentials"))
              commandToReturn = OAuth2Handler.URLCOMMAND_OAUTH_CCREDENTIALS;
            else if (grantType.equals("authorization_code"))
              commandToReturn = OAuth2Handler.URLCOMMAND_OAUTH_AUTHCODE_RESOLVE;
            else if (grantType.equals("refresh_token"))
              commandToReturn = OAuth2Handler.URLCOMMAND_OAUTH_REFRESH;
            else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grantType))
              commandToReturn = OAuth2Handler.URL_COMMAND_JWT_BEARER;
            else if ("urn:ietf:params:oauth:grant-type:token-exchange".equals(grantType))
              commandToReturn = OAuth2Handler.URL_COMMAND_TOKEN_EXCHANGE;
            else
              commandToReturn = OAuth2Handler.URLCOMMAND_OAUTH_EXTENSION_GRANT;
           }

         // The text for the mapping is only looked up and built when the builder will actually log
         // it.
         if (logBuilder.isLoggableTerse())
           {
            if (commandToReturn == -1)
              StringUtil.messageTerse(logBuilder, "Parameter grant_type was not specified", 1);
            else
              {
               // A command that has no entry in COMMAND_TO_LOG is logged as "Unknown" instead of
               // null. One example is a command constant added to the chain above without a log
               // text.
               String logValue = COMMAND_TO_LOG.get(commandToReturn);
               if (!StringUtil.isDefined(logValue))
                 logValue = "Unknown";
               StringUtil.toStringTerse(logBuilder, "Maps to", logValue, 1);
              }
           }
         // The finally block still runs after this return, so the flag is updated even when this
         // call logged.
         return commandToReturn;
        }
      finally
        {
         // Every call after the first sees FALSE, so its collected messages are cleared before
         // close and nothing is written.
         if (!logParsing)
           logBuilder.clear();

         logBuilder.close();
         // FALSE is stored even after the first call, which logged, so each later parse in the
         // same request stays silent.
         requestContext.putServiceObject(KEY_LOG_TOKEN_PARSING, Boolean.FALSE);
        }
     }

//                Protected
//------------------------------------------------------------------------------------------------

   /*******************************************************************************************
    * Parses the request and returns the handler to process it.
    * @param context Context.
    * @return Handler to call to handle.
   *******************************************************************************************/
   protected RequestHandler parseRequest(final OAuth2RequestContext context)
     {
      // This is the point that subclasses can override to change how a request is mapped to its
      // handler.
      return getHandler(context);
     }

   /**
    * Get a handler to handle the request.
    * @param context Context.
    * @return Handler.
   *******************************************************************************************/
   protected RequestHandler getHandler(final OAuth2RequestContext context)
     {
      // A missing grant_type gives -1, which is then passed to the lookup like any other command.
      RequestHandler result = OAuth2Handler.getHandler(getCommand(context));
      // If the lookup for the command gives no handler, the service's generic handler is used
      // instead of failing the request.
      if (result == null)
        result = OAuth2Handler.getGenericHandler(context.getService());
      return result;
     }

//                Constants
//------------------------------------------------------------------------------------------------
/** Key to use to store indicator of if should log token parsing or not.
*******************************************************************************************/
private static final String KEY_LOG_TOKEN_PARSING = Token.class.getName()+".log-grant-parsing";
/** Mapping of grant command to log text.
*******************************************************************************************/
private static final Map<? extends Integer, ? extends String> COMMAND_TO_LOG =
                       CollectionUtil.finalHashMap(
                             CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_ROCREDENTIALS,
                                                     "Resource Owner Password Credentials Grant profile"),
                             CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_CCREDENTIALS,
                                                     "Client Credentials Grant profile"),
                             CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_AUTHCODE_RESOLVE,
                                                     "Access Token Request profile"),
                             CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_REFRESH,
                                                     "Refresh Access Token profile"),
                             CollectionUtil.newEntry(OAuth2Handler.URL_COMMAND_JWT_BEARER,
                                                     "JWT Bearer Token profile"),
                             CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_EXTENSION_GRANT,
                                                     "Extension Grant profile"),
                             CollectionUtil.newEntry(OAuth2Handler.URL_COMMAND_TOKEN_EXCHANGE,
                                                     "Token Exchange profile"));
   }
