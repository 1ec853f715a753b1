/*
 * Serves an OAuth2 endpoint that creates, reads, lists, updates and deletes dynamically registered
 * clients. handle checks that a default template exists, reads the HTTP method and the path
 * element after "client-registration", and dispatches to handlePost, handleGet, handleList,
 * handlePut or handleDelete. It then writes the returned HasToJson or an empty response, and turns
 * any failure into a JSON error through handleError. A caller is admitted either as an
 * authenticated user holding one of REGISTRATION_ROLES or by a registration access token for that
 * client. The stored definition keeps the id of the newest token, so earlier tokens are refused.
 * Request data comes from the thread-local OSPRequestContext, so the handlers must run on the
 * request's own thread.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.Origin;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil.HttpMethod;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPUnauthorizedException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.roles.OSPRole;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2ApplicationTemplate;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.service.oauth2.handler.dynreg.DynamicClientDefinition;
import internal.osp.oidp.service.oauth2.handler.dynreg.DynamicJsonClient;
import internal.osp.oidp.service.oauth2.token.OAuth2RegistrationAccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 *  Performs RFC 7591 Dynamic Client Registration and RFC 7592 Client Configuration Endpoint
 */
class ClientRegistration
        extends RequestHandler
{
    /**
     * One of the three roles in REGISTRATION_ROLES. It lets a user who is not an administrator
     * register clients.
     */
    public static final OSPRole ROLE_CLIENT_REGISTRATION = new OSPRole("oauth", "ClientRegistration");

    private static final String AUDIT_EVENT_NAME = "ClientRegistration";

    /**
     * Names the endpoint "client-registration", the same string handle uses to find the path
     * element that carries the client or template id. The allowed methods listed here are the four
     * that handle's switch covers.
     */
    private static final EndpointData ENDPOINT_DATA = new EndpointData(new EndpointDataSpecifier()
            .setName("client-registration")
            .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
            .setEventName(AUDIT_EVENT_NAME)
            .setEventDescription("Manage Client Registrations")
            .setAllowedMethods(HttpMethod.GET,
                new HttpMethod[]{HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE}));

    /**
     * The roles passed to the service's authorize call in authorizeUser. Both user authorization
     * paths in this class go through that call.
     */
    private static final Collection<? extends OSPRole> REGISTRATION_ROLES = CollectionUtil.finalCollection(
            OSPConstants.ROLE_IDP_ADMINISTRATOR,
            OSPTenant.ROLE_TENANT_ADMINISTRATOR,
            ROLE_CLIENT_REGISTRATION);

    /**
     * Returned with a 403 and "access_denied" when an authenticated user lacks every registration
     * role.
     */
    private static final String ERROR_DESCRIPTION_CREATE_UNAUTHORIZED =
            "An authenticated user with a system administrator, tenant administrator, or client registration role is required.";
    private static final String ERROR_DESCRIPTION_MISSING_CLIENT_ID =
            "No client identifier specified.";
    /**
     * MessageFormat pattern where {0} becomes the requested id. For example, id "abc" gives
     * "Invalid client specifier: abc".
     */
    private static final String ERROR_DESCRIPTION_INVALID_CLIENT =
            "Invalid client specifier: {0}";
    /**
     * Used by handle before any method-specific work, so every method is refused while no default
     * dynamic template is configured.
     */
    private static final String ERROR_DESCRIPTION_UNSUPPORTED_NO_TEMPLATE =
            "Dynamic Client Registration is not supported because no OAuth2 template is marked as usable for dynamically-registered applications.";

    /**
     * Shared by POST and PUT, which both require a non-empty request body.
     */
    private static final String ERROR_DESCRIPTION_NO_JSON_PAYLOAD =
            "Request did not contain a JSON payload.";
    private static final String ERROR_DESCRIPTION_MALFORMED_JSON_PAYLOAD =
            "Request contained a malformed JSON payload.";

    /**
     * Handler context whose getApplication returns a fixed application. issueRegistrationToken
     * builds one so the new registration access token is bound to the registered client.
     */
    static class RegistrationContext
            extends OAuth2HandlerContextWrapper
    {
        /**
         * The client the token is issued for. It is set once and only read back through
         * getApplication.
         */
        private final CFGOAuth2Application m_application;

        private RegistrationContext(OAuth2HandlerContext context,
                                     CFGOAuth2Application application)
        {
            super(context);

            m_application=application;
        }

        @Override
        public CFGOAuth2Application getApplication()
        {
            return m_application;
        }
    }

    /**
     * Entry point for every request to the endpoint. Any HandlerException keeps its own status and
     * error codes. Any other Throwable, including the IllegalStateException thrown by
     * issueRegistrationToken or by the switch default, is wrapped so the caller still receives a
     * JSON error.
     */
    @Override
    void handle(OAuth2HandlerContext context)
            throws CoreException
    {
        try
        {
            // Without a default template, even GET and DELETE on existing clients are refused with
            // 403. This is checked before the method is read.
            if(context.getProtocol().getDynamicApplicationTemplateDefault()==null)
            {
                throw new HandlerException(context,
                        ERROR_DESCRIPTION_UNSUPPORTED_NO_TEMPLATE,
                        new LocalizableMessage(context.getService(),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                XdasOutcome.XDAS_OUT_POLICY_VIOLATION,
                                "invalid_request",
                                "noclient",
                                HttpURLConnection.HTTP_FORBIDDEN);
            }

            // The method decides both the handler and the status code set below.
            HttpMethod eMethod= OSPRequestContext.getThreadLocal().getRequestType();
            // First path element after "client-registration", or nothing when the URL ends there.
            // On PUT, DELETE and GET it is a client id. On POST it is handed to handlePost as a
            // template id.
            String sClientId=CollectionUtil.getFirst(
                    OSPRequestContext.getThreadLocal().getPathFollowingElement("client-registration"));

            // If there's a PUT or DELETE, must have a client identifier

            if((eMethod==HttpMethod.PUT
                ||eMethod==HttpMethod.DELETE)
            &&!StringUtil.isDefined(sClientId))
            {
                throw new HandlerException(context,
                        ERROR_DESCRIPTION_MISSING_CLIENT_ID,
                        new LocalizableMessage(context.getService(),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                        XdasOutcome.XDAS_OUT_INVALID_INPUT,
                        "invalid_request",
                        "noparam",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            //  HasToJson will describe the client unless there was a DELETE call
            HasToJson hasJson=null;

            // Assigned in every non-throwing branch of the switch, so it is always set when the
            // response is written.
            int nCode;

            switch(eMethod)
            {
                // Creation answers 201 with the new client, including its secret and registration
                // access token.
                case POST:
                    // On POST the path element selects a template. For example, POST
                    // .../client-registration/tmplA builds the client from template "tmplA", while
                    // a bare POST uses the default template.
                    hasJson = handlePost(context,sClientId);
                    nCode=HttpURLConnection.HTTP_CREATED; // 201
                break;

                // With an id, GET returns that one client. Without an id, it returns the whole
                // list, which only an authorized user may see.
                case GET:
                    if(StringUtil.isDefined(sClientId))
                    {
                        hasJson = handleGet(context, sClientId);
                    }
                    else
                    {
                        hasJson = handleList(context);
                    }
                    nCode=HttpURLConnection.HTTP_OK; // 200
                break;

                case PUT:
                    hasJson= handlePut(context,sClientId);
                    nCode=HttpURLConnection.HTTP_OK; // 200
                break;

                // The id was already checked as defined above, so handleDelete always receives a
                // non-empty id.
                case DELETE:
                    handleDelete(context,sClientId);
                    // nothing returned for a delete
                    nCode= HttpURLConnection.HTTP_NO_CONTENT; // 204
                break;

                default:
                    // The endpoint's allowed methods limit it to the ones handled above
                    throw new IllegalStateException("Unhandled HTTP method");
            }

            // Only a DELETE returns nothing

            if(hasJson!=null)
            {
                // Serializes the client description with the status chosen in the switch.
                OSPRequestContext.getThreadLocal().getUIResponder().setJSON(hasJson,nCode);
            }
            else
            {
                // Reached only on DELETE, which leaves hasJson null.
                UIResponder.noContentResponse();
            }
        }
        catch(HandlerException ex)
        {
            // HandlerException carries its own OAuth error code, audit outcome and HTTP status, so
            // it is passed through as is.
            handleError(context,ex);
        }
        catch(Throwable ex)
        {
            // Wraps any other failure so the response still goes through setJsonError.
            handleError(context, new HandlerException(context,ex));
        }
    }

    /**
     * Resolves no client from the request. Each method loads the dynamic definition by the id
     * taken from the path.
     */
    @Override
    CFGOAuth2Application getApplication(OAuth2RequestContext context)
            throws HandlerException
    {
        // The 'client' needs to be specified by identifier
        return null;
    }

    /**
     * Requests here are management calls, not end-user authorization requests.
     */
    @Override
    boolean isUserRequest(OAuth2RequestContext context)
    {
        return false;
    }

    /**
     * Issues a new registration access token for application, records its id in definition, and
     * returns the token's external form. The caller must store the definition afterwards,
     * otherwise the stored token id stays old and authorize rejects the new token as revoked. The
     * template the client was built from must still be enabled.
     */
    private String issueRegistrationToken(OAuth2HandlerContext context,
                                          CFGOAuth2Application application,
                                          DynamicClientDefinition definition)
            throws HandlerException
    {
        // A definition reaching this point was built from a template, so a missing id is treated
        // as an internal state error rather than bad input.
        String sTemplateId=definition.getTemplateId();
        if(!StringUtil.isDefined(sTemplateId))
        {
            // Because if we get this far a client that does not have a template should not have any tokens
            throw new IllegalStateException("Purported dynamically-registered client has no template reference identifier.");
        }

        CFGOAuth2ApplicationTemplate template=context.getProtocol().getConfiguration().getEnabledTemplate(sTemplateId);
        if(template==null)
        {
            throw new IllegalStateException("Template on which dynamically-registered client is based was deleted or disabled.");
        }

        // The lifetime comes from the template when it sets one, otherwise from the protocol-wide
        // configuration. Both values are in seconds.
        int nGrantTTLSeconds;
        if(template.isRegistrationAccessTokenTTLSet())
        {
            nGrantTTLSeconds = template.getRegistrationAccessTokenTTL();
        }
        else
        {
            nGrantTTLSeconds = context.getProtocol().getConfiguration().getRegistrationAccessTokenTTL();
        }

        // Issue a token of type OAuth2RegistrationAccessToken
        OAuth2RegistrationAccessToken token;
        try
        {
            // Multiplies in long arithmetic to get milliseconds. For example, 3,600 s gives
            // 3,600,000 ms, and 3,000,000 s gives 3,000,000,000 ms, which an int product would
            // overflow.
            token=new OAuth2RegistrationAccessToken(
                    new RegistrationContext(context,application),
                    nGrantTTLSeconds*1000L);
        }
        catch(Exception ex)
        {
            throw new HandlerException(context,ex);
        }

        // Set the identifier in the client so that validation will work
        try
        {
            // After this definition is stored, any earlier token for the same client fails the
            // token-id check in authorize with "revtoken".
            definition.setTokenId(token.getIdString());
            return token.toExternalForm(context);

        }
        catch(Exception ex)
        {
            throw new HandlerException(context, ex);
        }
    }

    /**
     * Requires an authenticated user holding a registration role, and maps the service's failures
     * onto OAuth errors. An unauthenticated caller who sent a Bearer header gets invalid_token. A
     * caller with any other scheme or no header gets the missing-authentication error. An
     * authenticated user without the role gets 403 access_denied. Other CoreExceptions are
     * wrapped.
     */
    private void authorizeUser(OAuth2HandlerContext context)
            throws HandlerException
    {
        try
        {
            context.getService().authorize(
                    "OAuth",
                    REGISTRATION_ROLES);
        }
        catch(OSPUnauthorizedException ex)
        {
            // The parsed header gives the scheme as the key and the credential as the value. A
            // null result is treated like a non-Bearer header.
            Map.Entry<String,String> credentials= ServletHttpUtil.getAuthorization(context.getRequest()).parseCredentials();
            if(credentials!=null
            && "Bearer".equalsIgnoreCase(credentials.getKey()))
            {
                // "Bearer <access token>" is a valid form but the token is not right
                throw new BearerAuthenticationException(
                        context,
                        "Invalid access token.",
                        XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,
                        "invalid_token",
                        "invtoken");
            }

            // If they pass an authorization header, and it's not a Bearer then the scheme is unknown
            // and if it isn't any authorization, there isn't any
            throw new BearerMissingAuthenticationException(context);
        }
        catch(OSPForbiddenException ex)
        {
            // We got all the way through, but don't have privilege
            throw new HandlerException(
                    context,
                    ERROR_DESCRIPTION_CREATE_UNAUTHORIZED,
                    new LocalizableMessage(context.getService(),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                    XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE,
                    "access_denied",
                    "invcreds",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }
        catch(CoreException ex)
        {
            // Any other core failure from authorize becomes a generic handler error.
            throw new HandlerException(context,ex);
        }
    }

    /**
     * Authorizes a request based on its headers
     *
     * @param context request context
     * @param definition definition to authorize against
     * @return true if the client registration bearer token was presented
     *
     * @throws HandlerException if there is a problem
     */
    private boolean authorize(OAuth2HandlerContext context,
                                      DynamicClientDefinition definition)
            throws HandlerException
    {
        // User authorization is tried first. Any Throwable from it, including the 403 for a user
        // who lacks the role, falls through to the token check. The token must pass these checks
        // in order: it parses and verifies, it has no user and its tracking id equals its
        // application id, it has not expired, it belongs to this definition's client, and it is
        // the token whose id the definition stores.
        try
        {
            authorizeUser(context);
        }
        catch(Throwable ex)
        {
            // No authorized user, so look for a registration access token
            Map.Entry<String,String> credentials= ServletHttpUtil.getAuthorization(context.getRequest()).parseCredentials();
            if(credentials!=null
            && "Bearer".equalsIgnoreCase(credentials.getKey()))
            {
                OAuth2RegistrationAccessToken token;
                String sAccessToken=credentials.getValue();
                try
                {
                    // The token string is parsed and checked with the tenant's crypto provider.
                    // Its application is looked up by id through the protocol.
                    token= OAuth2RegistrationAccessToken.construct(
                            sAccessToken,
                            context.getService().getTenant().getCryptoProvider(),
                            new OAuth2Token.ApplicationSupplier()
                            {
                                @Override
                                public CFGOAuth2Application getApplication(String sApplicationId)
                                {
                                    return context.getProtocol().getApplication(sApplicationId);
                                }
                            },
                            // A null defaultIssuer is okay because if there's no issuer in the token then getUserGuid()
                            // for a client id (which is what we got) will just return null.
                            null,
                            0);

                    // A registration access token carries no user, and its tracking id is its application's id
                    String sUserConverged=token.getUsername(context.getService());
                    // Refuses ordinary access tokens: any user identity, or a tracking id that
                    // differs from the application id, makes the token invalid.
                    if(token.getUserGuid(context.getService())!=null
                    ||sUserConverged!=null
                    ||!StringUtil.areReferencesEqual(token.getApplication().getId(),token.getTrackingId()))
                    {
                        throw new OAuth2Token.InvalidTokenException("Invalid");
                    }
                }
                catch(CoreExceptionWithOutcome e)
                {
                    // Parse or verification failures and the identity check above both produce the
                    // same invalid_token response.
                    throw new BearerAuthenticationException(
                            context,
                            "Invalid registration access token.",
                            XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,
                            "invalid_token",
                            "invtoken");
                }

                catch(OAuth2Token.InvalidTokenException e)
                {
                    throw new BearerAuthenticationException(
                            context,
                            "Invalid registration access token.",
                            XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,
                            "invalid_token",
                            "invtoken");
                }

                // Expiry is judged by the service clock against the token's not-after time.
                if(context.getService().isAfter(token.getNotAfterTime()))
                {
                    throw new BearerAuthenticationException(
                            context,
                            "Registration access token has expired.",
                            XdasOutcome.XDAS_OUT_EXPIRED,
                            "invalid_token",
                            "exptoken");
                }

                // This can't happen unless the client in the cache changes
                if(!StringUtil.areReferencesEqual(definition.getClient().getClientId(),token.getApplication().getId()))
                {
                        // Refuses a valid token that was issued for a different client than the
                        // one named in the path.
                        throw new BearerAuthenticationException(
                                context,
                                "Invalid registration access token.",
                                XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,
                                "invalid_token",
                                "wrongclient");
                }

                // This supports revoking a token and issuing a new one

                if(!StringUtil.areReferencesEqual(definition.getTokenId(),token.getIdString()))
                {
                    // Refuses a token whose id is no longer stored. For example, after a GET with
                    // new_registration_access_token=true stores a newer token id, the earlier
                    // token fails here.
                    throw new BearerAuthenticationException(
                            context,
                            "Registration access token has been revoked.",
                            XdasOutcome.XDAS_OUT_EXPIRED,
                            "invalid_token",
                            "revtoken");
                }

                // The caller proved control of this client by its token rather than as a user.
                return true;
            }

            // Reached when no user is authorized and the header is missing or not Bearer.
            throw new BearerMissingAuthenticationException(context);
        }
        // An authorized user is not using a registration access token
        return false;
    }

    // Tells the server to create a new registration access token

    private static boolean isNewRegistrationAccessToken()
    {
        // True only for the value "true" in any case. A missing parameter gives false, so no new
        // token is issued.
        return Boolean.parseBoolean(
            OSPRequestContext.getThreadLocal().getParameter("new_registration_access_token"));
    }

    /**
     * Returns one client, with a new registration access token when the caller authenticated by
     * token or asked for one. A token-authenticated GET therefore rotates the token each time, and
     * the token presented stops working once the new id is stored. An unknown id answers 401
     * invalid_client before any authorization is attempted.
     */
    private HasToJson handleGet(OAuth2HandlerContext context,
                                String sClientId)
            throws HandlerException
    {
        try(LogMessageBuilder bldr=new LogMessageBuilder(Level.FINER,Level.FINEST,context.getService().getLogging()))
        {
            StringUtil.labelTerse(bldr,"Handling dynamic client definition GET",0);

            DynamicClientDefinition definition;
            try
            {
                // Returns null for an unknown id, which is handled just below.
                definition=context.getProtocol().loadClientDefinition(sClientId,bldr,1);
            }
            catch(CoreInitializationException ex)
            {
                throw new HandlerException(context,ex);
            }

            if(definition==null)
            {
                throw new HandlerException(context,
                        MessageFormat.format(ERROR_DESCRIPTION_INVALID_CLIENT,sClientId),
                        new LocalizableMessage(context.getService(),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                "invalid_client",
                                "invclient",
                                HttpURLConnection.HTTP_UNAUTHORIZED);
            }

            // True when a registration access token was presented
            boolean bNewTokenAsked=authorize(context,definition);

            // The runtime application is what the new token, if any, is bound to.
            CFGOAuth2Application application=context.getProtocol().getApplication(sClientId);

            String sRegistrationToken=null;
            if(bNewTokenAsked
            ||isNewRegistrationAccessToken())
            {
                sRegistrationToken=issueRegistrationToken(context,application,definition);
                try
                {
                    // Persists the new token id. Without this, the token returned below would be
                    // refused as revoked.
                    context.getProtocol().storeClientDefinition(definition,bldr,1);
                }
                catch(CoreException e)
                {
                    throw new HandlerException(context,e);
                }
            }
            // A null token leaves the registration token out of the client description.
            return new DynamicJsonClient(definition, sRegistrationToken);
        }
    }


    /**
     * Returns every dynamic client as a JSON array. Only an authorized user may list, because
     * there is no single client a registration token could prove. When new tokens are requested,
     * each client with a runtime application gets a fresh token and is stored again, and clients
     * without one are left out of the response.
     */
    private HasToJson handleList(OAuth2HandlerContext context)
            throws HandlerException
    {
        try(LogMessageBuilder bldr=new LogMessageBuilder(Level.FINER,Level.FINEST,context.getService().getLogging()))
        {
            StringUtil.labelTerse(bldr,"Handling GET all dynamic client definitions",0);

            // Listing all clients requires an authorized user
            authorizeUser(context);

            Collection<? extends DynamicClientDefinition> defs;
            try
            {
                defs=context.getProtocol().loadAllClientDefinitions(bldr,1);
            }
            catch(CoreInitializationException ex)
            {
                throw new HandlerException(context,ex);
            }

            // Sized for the case where every definition is returned.
            final Collection<DynamicJsonClient> jsonDefs = new ArrayList<>(defs.size());

            // Registration access tokens are only issued for every client when explicitly asked for
            if(isNewRegistrationAccessToken())
            {
                StringUtil.messageTerse(bldr,"Issuing new registration_access_token for each client",1);

                for(DynamicClientDefinition definition:defs)
                {
                    CFGOAuth2Application application=context.getProtocol().getApplication(definition.getClient().getClientId());
                    // Skips definitions whose client has no runtime application, because a token
                    // cannot be bound to them.
                    if(application!=null)
                    {
                        jsonDefs.add(
                                new DynamicJsonClient(
                                        definition,
                                        issueRegistrationToken(context,application,definition)));

                        try
                        {
                            // Stored per client, so if a later store fails, the earlier clients
                            // keep their new tokens.
                            context.getProtocol().storeClientDefinition(definition,bldr,1);
                        }
                        catch(CoreException e)
                        {
                            throw new HandlerException(context,e);
                        }
                    }
                }
            }
            else
            {
                for(DynamicClientDefinition definition:defs)
                {
                    jsonDefs.add(new DynamicJsonClient(definition,null));
                }
            }

            // Writes the collected clients as one array. It writes an empty array when there are
            // no definitions.
            return new HasToJson()
            {
                @Override
                public void toJson(JSONHandler jh)
                        throws IOException
                {
                    jh.startArray();
                    for(DynamicJsonClient jm:jsonDefs)
                    {
                        jm.toJson(jh);
                    }
                    jh.endArray();
                }
            };
        }
    }

    /**
     * Builds the client configuration and application from the parsed JSON, and pairs a new
     * DynamicClientDefinition with that application. With no template id the default dynamic
     * template is used. Otherwise the named template must be usable for dynamic registration, or
     * the request fails with 400 "invparam". Nothing is stored here.
     */
    private Map.Entry<? extends DynamicClientDefinition,? extends CFGOAuth2Application> fromJson(OAuth2HandlerContext context,
                                                                                                 DynamicJsonClient jm,
                                                                                                 String sTemplateId)
        throws HandlerException
    {
        CFGOAuth2ApplicationTemplate template;

        // No template specified (POST endpoint), or templateId specified (PUT endpoint)
        if(!StringUtil.isDefined(sTemplateId))
        {
            template = context.getProtocol().getDynamicApplicationTemplateDefault();
        }
        else
        {
            template = context.getProtocol().getDynamicClientRegistrationTemplate(sTemplateId);
            if (template == null)
            {
                throw new HandlerException(context,
                        "Specified dynamic client registration template not found or not usable for dynamic client registration.",
                        new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                        XdasOutcome.XDAS_OUT_INVALID_INPUT,
                        "invalid_request",
                        "invparam",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }
        }

        CFGOAuth2Client cfgClient;
        // Uses the constructor that takes a secret only when the JSON carries a non-empty one.
        if(StringUtil.isDefined(jm.getClientSecret()))
        {
            cfgClient=new CFGOAuth2Client(
                    jm.getClientId(),
                    jm.getClientSecret(),
                    jm.getRedirectUris());
        }
        else
        {
            cfgClient=new CFGOAuth2Client(
                    jm.getClientId(),
                    jm.getRedirectUris());
        }

        // Pick up any parameters which follow mechanically
        jm.setTo(cfgClient);


        // Takes the client name for the US locale. The application needs a display name, so the
        // client id stands in when none is given.
        String sClientName=cfgClient.getClientUserInfo().getClientName(Locale.US);
        if(!StringUtil.isDefined(sClientName))
        {
            // Fall back to the client id when no name is given
            sClientName=cfgClient.getClientId();
        }

        CFGOAuth2Application application=new CFGOAuth2Application(
                cfgClient,
                template,
                sClientName,
                context.getProtocol().getConfiguration(),
                context.getProtocol());

        // Marks the application as dynamically registered.
        application.setDynamicRegistration();

        // Prune the auth grants to the requested scopes
        Collection<? extends String> cScopes=jm.getScopes();
        // An empty or missing scope list keeps all of the template's grants. A non-empty list
        // keeps only the grants for those scopes.
        if(!CollectionUtil.isEmpty(cScopes))
        {
            application.retainSpecifiedAuthGrants(cScopes);
        }

        // The template id recorded here is the one issueRegistrationToken later resolves, and the
        // one PUT reuses.
        return CollectionUtil.newEntry(
                new DynamicClientDefinition(
                        template.getId(),
                        cfgClient,
                        jm),
                application);
    }

    /**
     * Creates a client. sTemplateId comes from the path and may be empty, which selects the
     * default template. Authorization by a user is required only when the configuration demands
     * it, because no registration token can exist yet. The steps are: read and parse the body,
     * assign id and issue time, validate, generate a secret, build the application, apply the
     * public-client check, issue a token, store, and register origins.
     */
    private HasToJson handlePost(OAuth2HandlerContext context,
                                 String sTemplateId)
            throws HandlerException
    {
        // authorizes before even looking at the payload
        if(context.getProtocol().getConfiguration().isRequireDynamicRegistrationAuthorization())
        {
            authorizeUser(context);
        }

        String sJson= OSPRequestContext.getThreadLocal().getContentDataString();
        if(!StringUtil.isDefined(sJson))
        {
            throw new HandlerException(context,
                    ERROR_DESCRIPTION_NO_JSON_PAYLOAD,
                    new LocalizableMessage(context.getService(),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                    XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
                    "invalid_request",
                    "noparam",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        DynamicJsonClient jm;
        try
        {
            jm= DynamicJsonClient.fromJson(sJson);
        }
        catch(JSONParseException ex)
        {
            throw new HandlerException(context,
                    ERROR_DESCRIPTION_MALFORMED_JSON_PAYLOAD,
                    new LocalizableMessage(context.getService(),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT,
                    "invalid_request",
                    "invparam",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        // Replaces any client id in the payload with a new tenant UUID. It is set before
        // validation so validate sees the server-assigned id.
        jm.setClientId(UUIDFactory.toJava(context.getService().getTenant().newUUID()).toString());
        // Issue time in milliseconds since the epoch. PUT later copies it from the stored
        // definition.
        jm.setClientIdIssuedAt(System.currentTimeMillis());
        jm.validate(context);

        // Generated only after validation has passed.
        jm.generateClientSecret();

        Map.Entry<? extends DynamicClientDefinition,? extends CFGOAuth2Application> entry=fromJson(context,jm,sTemplateId);
        CFGOAuth2Application application=entry.getValue();
        // Rejects a public client that would get a grant not needing owner permission, unless its
        // template allows no user interaction. Whether OpenID Connect is enabled changes which
        // scope definitions are considered.
        if(application.getClientType()== CFGOAuth2Client.ClientType.PUBLIC
        &&!application.isAllowNoUserInteraction()
        &&application.doesAnyScopeDefinitionNotRequireOwnerPermission(application.getOpenIdConnect().isEnabled()))
        {
            throw new HandlerException(context,
                    "A public client may not have any non-interactive authorization grants (implicit "
                  + "or explicit) unless such grants are explicitly allowed by setting the 'allow "
                  + "no-user-interaction' flag for the template on which the client is based. Note "
                  + "that doing so is not recommended by RFC 6819 section 5.2.3.2.",
                    new LocalizableMessage(context.getService(),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                    XdasOutcome.XDAS_OUT_POLICY_VIOLATION,
                    "invalid_request",
                    "unsupported",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        try(LogMessageBuilder bldr=new LogMessageBuilder(Level.FINER,Level.FINEST,context.getService().getLogging()))
        {
            StringUtil.labelTerse(bldr, "Dynamically-registered client created from template", 0);
            StringUtil.toStringTerse(bldr, "Template", entry.getKey().getTemplateId(), 1);

            // Issued before storing so the stored definition already carries the token's id.
            String sRegistrationToken=issueRegistrationToken(context,entry.getValue(),entry.getKey());
            try
            {
                // Origins are registered only after the definition is stored, so a failed store
                // leaves the whitelist unchanged.
                context.getProtocol().storeClientDefinition(entry.getKey(),bldr,1);
            }
            catch(CoreException e)
            {
                throw new HandlerException(context,e);
            }

            // Hook up the origins
            registerClientOrigins(context,entry.getValue(),bldr,1);

            // Built from the definition, which holds the generated secret, together with the new
            // token.
            DynamicJsonClient client=new DynamicJsonClient(entry.getKey(),sRegistrationToken);

            // The client secret never expires
            client.setClientSecretExpiresAt(0L);

            return client;
        }
    }


    /**
     * Adds the origin of each enabled redirect URL to the origin whitelist. Origins the whitelist
     * refuses are collected in insertion order, with duplicates dropped, and logged as a warning.
     * They do not fail the request. The set is created only when the first failure occurs.
     */
    private void registerClientOrigins(OAuth2HandlerContext context,
                                       CFGOAuth2Application application,
                                       LogMessageBuilder bldr,
                                       int nLevel)
    {
        Collection<Origin> cMissingOrigins=null;
        for(CFGOUrl cfgRedirect:application.getRedirectUrlList().getEnabledUrls())
        {
            Origin oig=new Origin(cfgRedirect.getUrl());
            if(!context.getService().getConfigurationManager().addToOriginWhitelist(oig))
            {
                if(cMissingOrigins==null)
                {
                    cMissingOrigins=new LinkedHashSet<>();
                }
                cMissingOrigins.add(oig);
            }
        }

        if(!CollectionUtil.isEmpty(cMissingOrigins))
        {
            // Raises the log level to WARNING for this block. Closing the resource restores the
            // previous level.
            try(LogMessageBuilder.LevelState state=bldr.pushLevel(Level.WARNING))
            {
                StringUtil.labelTerse(bldr,"Failed to register redirect_uri origin(s) for dynamic client",nLevel);
                StringUtil.toStringLabeledTerse(bldr,"Origin(s)",cMissingOrigins,nLevel+1);
                StringUtil.messageTerse(bldr,
                        "This may result in any CORS requests from the client failing and any client logo image failing to display",
                        nLevel + 1);
            }
        }
    }


    /**
     * Removes the origin of every redirect URL, enabled or not, from the whitelist. The result of
     * each removal is ignored.
     */
    private void unregisterClientOrigins(OAuth2HandlerContext context,
                                         CFGOAuth2Application application)
    {
        // No need to report anything out
        for(CFGOUrl cfgRedirect:application.getRedirectUrlList().getUrls())
        {
            context.getService().getConfigurationManager().removeFromOriginWhitelist(new Origin(cfgRedirect.getUrl()));
        }
    }


    /**
     * Replaces a client's registration with the request body. The steps are: load the stored
     * definition (401 if unknown), authorize, parse, validate the body against the stored
     * definition, rebuild with the stored template, keep or renew the token, store, swap the
     * whitelisted origins, and drop the runtime application.
     */
    private HasToJson handlePut(OAuth2HandlerContext context,
                                String sClientId)
            throws HandlerException
    {
        try(LogMessageBuilder bldr=new LogMessageBuilder(Level.FINER,Level.FINEST,context.getService().getLogging()))
        {
            StringUtil.labelTerse(bldr, "Handling dynamic client definition PUT", 0);

            DynamicClientDefinition definition;
            try
            {
                definition = context.getProtocol().loadClientDefinition(sClientId, bldr, 1);
            }
            catch(CoreInitializationException ex)
            {
                throw new HandlerException(context,ex);
            }

            if(definition == null)
            {
                throw new HandlerException(context,
                        MessageFormat.format(ERROR_DESCRIPTION_INVALID_CLIENT, sClientId),
                        new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                        XdasOutcome.XDAS_OUT_INVALID_INPUT,
                        "invalid_client",
                        "invclient",
                        HttpURLConnection.HTTP_UNAUTHORIZED);
            }

            // True when a registration access token was presented
            boolean bNewTokenAsked=authorize(context,definition);
        
            // The body is read only after authorization, so an unauthorized caller gets an
            // authentication error even when the body is empty or malformed.
            String sJson= OSPRequestContext.getThreadLocal().getContentDataString();
            if(!StringUtil.isDefined(sJson))
            {
                throw new HandlerException(context,
                        ERROR_DESCRIPTION_NO_JSON_PAYLOAD,
                        new LocalizableMessage(context.getService(),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                        XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
                        "invalid_request",
                        "noparam",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            DynamicJsonClient jm;

            try
            {
                jm= DynamicJsonClient.fromJson(sJson);
            }
            catch(JSONParseException ex)
            {
                throw new HandlerException(context,
                        ERROR_DESCRIPTION_MALFORMED_JSON_PAYLOAD,
                        new LocalizableMessage(context.getService(),OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                        XdasOutcome.XDAS_OUT_INVALID_INPUT,
                        "invalid_request",
                        "invparam",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }
            // Checks the body against the stored definition before the general validation that
            // POST also runs.
            jm.validatePut(context, definition);

            jm.validate(context);

            // Keep the original issue time

            jm.setClientIdIssuedAt(definition.getClientIdIssuedAt());

            // Reuses the stored template id, so a PUT cannot move a client to another template. If
            // that template is no longer usable, fromJson fails with 400.
            Map.Entry<? extends DynamicClientDefinition, ? extends CFGOAuth2Application> entry=fromJson(context, jm,definition.getTemplateId());

            String sRegistrationToken=null;
            if(bNewTokenAsked
            ||isNewRegistrationAccessToken())
            {
                // Same rule as GET: a token-authenticated PUT, or an explicit request, rotates the
                // token.
                sRegistrationToken=issueRegistrationToken(context, entry.getValue(),entry.getKey());
            }
            else
            {
                // Without a new token, the stored token id is carried over so the existing token
                // keeps working after the definition is replaced.
                entry.getKey().setTokenId(definition.getTokenId());
            }

            try
            {
                // The replacement is stored before the origin whitelist is touched.
                context.getProtocol().storeClientDefinition(entry.getKey(),bldr,1);
            }
            catch(CoreException e)
            {
                throw new HandlerException(context,e);
            }

            // If there is an old client definition, unregister it from the origin whitelist

            CFGOAuth2Application oldClient=context.getProtocol().getApplication(sClientId);
            if(oldClient!=null)
            {
                // Uses the application as it stood before the update, read from the runtime.
                unregisterClientOrigins(context,oldClient);
            }

            // Runs after the old origins are removed. An origin shared by the old and new redirect
            // URLs is therefore whitelisted again rather than lost.
            registerClientOrigins(context,entry.getValue(),bldr,1);

            // Drops the runtime application under this id after its old origins were read from it
            // above.
            context.getProtocol().removeRuntimeApplication(sClientId);

            return new DynamicJsonClient(entry.getKey(),sRegistrationToken);
        }
    }

    /**
     * Deletes a client after checking that it exists and that the caller is an authorized user or
     * holds its current token. The runtime application is read first, then removed from the
     * runtime, then the stored definition is removed, and finally its origins are unwhitelisted.
     * handle answers 204.
     */
    private void handleDelete(OAuth2HandlerContext context,
                              String sClientId)
            throws HandlerException
    {
        try(LogMessageBuilder bldr=new LogMessageBuilder(Level.FINER,Level.FINEST,context.getService().getLogging()))
        {
            StringUtil.labelTerse(bldr, "Handling dynamic client definition DELETE", 0);

            DynamicClientDefinition definition;

            try
            {
                definition=context.getProtocol().loadClientDefinition(sClientId,bldr,1);
            }
            catch(CoreInitializationException ex)
            {
                throw new HandlerException(context,ex);
            }

            if(definition==null)
            {
                throw new HandlerException(context,MessageFormat.format(ERROR_DESCRIPTION_INVALID_CLIENT,sClientId),
                        new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                "invalid_client",
                                "invclient",
                                HttpURLConnection.HTTP_UNAUTHORIZED);
            }

            // The return value is not needed, because a token and a user may both delete.
            authorize(context,definition);

            // Read before the runtime removal below, so its redirect URLs are still available for
            // unregistering at the end.
            CFGOAuth2Application application=context.getProtocol().getApplication(sClientId);

            // The application is removed from the runtime
            context.getProtocol().removeRuntimeApplication(sClientId);

            try
            {
                // The definition is removed only after the runtime application, so a failure here
                // leaves the definition stored.
                context.getProtocol().removeClientDefinition(sClientId,bldr,1);
            }
            catch(CoreException e)
            {
                throw new HandlerException(context,e);
            }

            // Remove its redirect origins from the whitelist
            unregisterClientOrigins(context,application);
        }
    }

    /**
     * Serializes a collection of clients. It writes nothing for null or empty, a bare object for
     * one client, and an array for two or more. For example, one client gives {...}, and three
     * give [{...},{...},{...}].
     */
    static class RFCOAuth2Applications
            implements HasToJson
    {
        /**
         * Held as given. The caller's collection is not copied.
         */
        private Collection<DynamicJsonClient> m_cApplications;

        public RFCOAuth2Applications(Collection<DynamicJsonClient> cApplications)
        {
            m_cApplications=cApplications;
        }

        public Collection<DynamicJsonClient> getApplications()
        {
            return m_cApplications;
        }

        @Override
        public void toJson(JSONHandler jh)
                throws IOException
        {
            // Both a null and an empty collection produce no output at all.
            if((null!=m_cApplications) && (0 < m_cApplications.size()))
            {
                if(1 < m_cApplications.size())
                {
                    jh.startArray();
                }
                for(DynamicJsonClient jsonClient:m_cApplications)
                {
                    jsonClient.toJson(jh);
                }

                if(1 < m_cApplications.size())
                {
                    jh.endArray();
                }
            }
        }
    }

    /**
     * Every error from this endpoint is answered as a JSON body, never as a UI page.
     */
    @Override
    void handleError(OAuth2HandlerContext context,
                     HandlerException ex)
    {
        setJsonError(context,ex);
    }

    /**
     * Fixed profile name for this endpoint, whatever the request.
     */
    @Override
    protected String getProfileName(OAuth2RequestContext context)
    {
        return "clientregistration";
    }

    /**
     * Each method calls authorize or authorizeUser itself, so the framework is not asked to
     * require a principal first.
     */
    @Override
    boolean requiresAuthenticatedPrincipal(OAuth2RequestContext context)
    {
        // We'll take unauthenticated requests because the detection of authenticated happens
        // slightly differently from authorization
        return false;
    }

    /**
     * The same shared endpoint description is returned for every request.
     */
    @Override
    EndpointData getEndpointData(OAuth2RequestContext context)
            throws CoreRequestException
    {
        return ENDPOINT_DATA;
    }
}
