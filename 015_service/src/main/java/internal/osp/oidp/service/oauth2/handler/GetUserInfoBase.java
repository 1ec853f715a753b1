/*
 * Answers user-info style requests that are authenticated by an OAuth2 access token instead of a
 * browser login. The framework calls getApplication first: it optionally authenticates the client,
 * reads the token from an access_token parameter or a Bearer Authorization header, parses it and
 * checks its expiry, then stores it as transient session data. handle reads that token back and
 * builds a temporary authenticated session for the token's principal. It wraps the context in
 * ContextOverride, asks the subclass's getResult for the response, then sends and audits it.
 * Subclasses choose the error style, whether parameter tokens are accepted, the result and the
 * audit text.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.oauth2.OAuth2AuthnContext;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.oic.AmrValue;
import internal.osp.oidp.service.oauth2.token.OAuth2AccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPLocalAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

abstract class GetUserInfoBase
    extends RequestHandler
{
    /**
     * Keys for the transient session data written by getApplication; KEY_ACCESS_TOKEN is read back
     * by handle, so both methods must use the same key.
     */
    protected static final String KEY_ACCESS_TOKEN = GetUserInfoBase.class.getName() + ".token";
    protected static final String KEY_TOKEN_EXTERNAL_FORM = GetUserInfoBase.class.getName() + ".token-ext-form";

    /**
     * No logged-in principal is needed because handle loads the principal named inside the access
     * token.
     */
    @Override
    boolean requiresAuthenticatedPrincipal(OAuth2RequestContext context)
    {
        return false;
    }

    @Override
    public boolean isUserRequest(OAuth2RequestContext context)
    {
        return false;
    }

    /**
     * Client authentication is only attempted; on failure app stays null and the token alone
     * decides which application the request belongs to.
     */
    @Override
    CFGOAuth2Application getApplication(OAuth2RequestContext context) throws HandlerException
    {
        CFGOAuth2Application app = null;
        try
        {
            app = authenticateClient(context, false);
        }
        catch (HandlerException ignore)
        {
            // client authentication is optional here
        }

        // load and parse token
        AccessTokenData tokenData = getToken(context, app);

        // make sure access token was issued to same client if there was one
        if (isClientAuthenticated(context) && !clientCanAccess(context, app, tokenData.getToken()))
        {
            // A client that did authenticate but may not use this token loses its authenticated
            // state instead of failing the request.
            clearClientAuthenticated(context);
        }

        // the access token authenticates the request
        setClientAuthenticated(context);

        // keep the token for handle()
        NIDPSessionData sessionData = context.getSessionData();
        // handle runs later in the same request and reads the token from here rather than parsing
        // it again, so this must happen before handle.
        sessionData.putTransientData(KEY_ACCESS_TOKEN, tokenData.getToken());
        sessionData.putTransientData(KEY_TOKEN_EXTERNAL_FORM, tokenData.getExternalForm());

        // Returns the application the token was issued to, not the one that authenticated as the
        // client.
        return tokenData.getToken().getApplication();
    }

    /**
     * Implementations must accept null: it is passed when no token was sent and when parsing
     * failed before any application was looked up.
     */
    protected abstract boolean useRFC6750Response(CFGOAuth2Application app);

    /**
     * Tells whether the access token may be passed as a request parameter.
     * @return if {@code true} the "access_token" query parameter is accepted for passing the access token
     */
    protected abstract boolean isAllowTokenAsParameter();

    @Override
    void handle(OAuth2HandlerContext context) throws CoreException
    {
        try
        {
            // we already have the token
            final OAuth2AccessToken token = (OAuth2AccessToken) context.getSessionData().getTransientData(KEY_ACCESS_TOKEN, OAuth2AccessToken.class);

            // set up a temporary session for the token's principal
            NIDPSession session = new NIDPSession(
                context.getService(), NIDPSession.SessionType.TEMPORARY, token.getTrackingId());
            // Registers the new temporary session with the service before the principal is
            // attached to it.
            context.getService().updateSessionData(session, true);

            // load the principal
            IAuthenticationSource src = context.getService().getConfigurationManager().getAuthSource(token.getAuthenticationSourceId());
            // A token whose authentication source is no longer configured is a server-side
            // problem, so this answers 500 with server_error rather than blaming the client.
            if (src == null) throw new HandlerException(context,
                "Authentication source for token principal not found.",
                new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_SERVICE_ERROR, "server_error", "noauthsrc", 500
            );
            // Rebuilds the principal from the encoding stored in the token and binds it to the
            // temporary session.
            NIDPPrincipal principal = src.fromPrincipalEncoding(session, token.getPrincipalEncoding());
            principal.addSession(session);

            // construct an authentication object
            NIDPLocalAuthentication authn = new NIDPLocalAuthentication(
                    context.getService(), principal.getGuid(), "OAuth2 User Info Authentication"
            );

            // calculate AMR
            Collection authMethods = null;
            Collection amrVals = token.getAmrValues();
            // AMR values are converted only when the token carries some; otherwise authMethods
            // stays null in the authentication context.
            if (!CollectionUtil.isEmpty(amrVals))
            {
                authMethods = AmrValue.toAuthMethods(AmrValue.fromXml(amrVals));
            }

            // Add the authentication context.
            authn.addAuthnContext(new NIDPAuthnContext(
                context.getService(),
                new OAuth2AuthnContext(token.getApplication().getClientId()),
                authMethods,
                null
            ));

            // authenticate the temporary session without auditing it
            context.getService().getLogging().suppressAudit(AuditEventFilterFactory.newExcludeFilter(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT));
            // Audit of the account-authentication event is suppressed only around this call, and
            // the finally block restores auditing even if authenticate throws.
            try
            {
                session.authenticate(authn, principal, new ArrayList<>());
            }
            finally
            {
                context.getService().getLogging().unsuppressAudit();
            }

            // copy authentication time to new session
            long authTime = token.getAuthTime();
            // Only a positive auth time is copied; a token holding 0 leaves the session with the
            // time set by authenticate.
            if (authTime > 0) session.setAuthenticatedTime(authTime);

            // copy ACR
            if (StringUtil.isDefined(token.getAcrValue())) session.putMarkup("oidc.acr", token.getAcrValue());

            // use a request context that has the temporary session for the token
            context = new ContextOverride(context, session, token);

            // the audit "initiator" will be set to this trackingID
            OSPRequestContext.getThreadLocal().setAuditDataField(
                InitiatorFields.FIELD_INITIATORUSERAUTHID, token.getTrackingId()
            );

            // get the response
            UserInfoResult result = getResult(context);

            // if all went well, send it
            if (result != null)
            {
                // A null result sends nothing and writes no success audit entry.
                result.setResponse();
                audit(context, result.getAttrNames(), XdasOutcome.XDAS_OUT_SUCCESS);
            }
        }
        catch (HandlerException ex)
        {
            // context may already be the ContextOverride here, so errors after that point are
            // audited with the token's principal data.
            handleError(context, ex);
        }
        catch (Throwable ex)
        {
            // Any other failure, including runtime errors, is wrapped so that the client still
            // gets a JSON error and an audit entry is written.
            handleError(context, new HandlerException(context, ex));
        }
    }

    /**
     * Called with the ContextOverride, so the principal data and scope it sees come from the
     * access token.
     */
    protected abstract UserInfoResult getResult(OAuth2HandlerContext context)
        throws HandlerException;

    /**
     * userName comes from the principal info map and clientSysHost is empty when no request
     * context exists on the thread.
     */
    protected abstract String getAuditMessage(String userName, String clientSysHost);

    @Override
    protected void handleError(OAuth2HandlerContext context, HandlerException ex)
    {
        // Errors raised before any attributes were chosen are audited with an empty attribute
        // list.
        handleError(context, Collections.<String>emptyList(), ex);
    }

    protected void handleError(OAuth2HandlerContext context, Collection<? extends String> attrNames, HandlerException ex)
    {
        // The JSON error is written before the audit entry, and the audit entry uses the
        // exception's outcome.
        setJsonError(context, ex);
        audit(context, attrNames, ex.getOutcome());
    }

    /**
     * Loads and validates the access token of the request.
     * @param context OAuth2RequestContext
     * @param clientApp the client's application; this is used to get the correct exception, but may be {@code null}
     * @return the external form of the token and the parsed token
     * @throws HandlerException if the token is missing, invalid or expired
     */
    private AccessTokenData getToken(OAuth2RequestContext context, CFGOAuth2Application clientApp)
        throws HandlerException
    {
        String token = null;
        // first check for access_token as query parameter
        if (isAllowTokenAsParameter())
        {
            // The query parameter is read only when the subclass allows it, and when it is present
            // it wins over any Authorization header.
            token = OSPRequestContext.getThreadLocal().getParameter("access_token");
        }

        if (!StringUtil.isDefined(token))
        {
            // RFC 6750 - section 2.1
            HttpUtil.HttpAuthorization authorization = ServletHttpUtil.getAuthorization(context.getRequest());
            // Example: the header "Bearer abc" yields the scheme "Bearer" and the token "abc";
            // other schemes such as Basic are ignored.
            if (authorization.hasCredentials())
            {
                Map.Entry<String, String> credentials = authorization.parseCredentials();
                // The scheme is compared case-insensitively, so "bearer" is accepted too.
                if (credentials != null && "Bearer".equalsIgnoreCase(credentials.getKey()))
                {
                    token = credentials.getValue();

                    context.getService().getLogging().logTrace(
                        "OAuth " + getProfileName(context) + " loaded token from an " +
                            "Authorization" + " header." //i18n: server log
                    );
                }
            }
        }

        if (!StringUtil.isDefined(token))
        {
            // missing?
            if (useRFC6750Response(null))
            {
                // With no token there is no application yet, so the error style is chosen by
                // calling useRFC6750Response with null.
                throw new BearerMissingAuthenticationException(context);
            }
            throw new HandlerException(context,
                "Missing access token.", //i18n: server log
                new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "notoken"
            );
        }

        // we have a token; deserialize it
        OAuth2AccessToken tk = null;
        // remembers the application looked up while parsing the token
        final CFGOAuth2Application[] capp = new CFGOAuth2Application[1];
        try
        {
            // Parses and verifies the token with the tenant's crypto provider, resolving the
            // application by name through the protocol; no log builder is passed here.
            tk = OAuth2AccessToken.construct(
                token, context.getService().getTenant().getCryptoProvider(),
                new OAuth2Token.ApplicationSupplier()
                {
                    @Override
                    public CFGOAuth2Application getApplication(String name)
                    {
                        OAuth2Protocol protocol = context.getProtocol();
                        capp[0] = protocol.getApplication(name);
                        return capp[0];
                    }
                }, null, 0
            );
        }
        catch (Throwable ex)
        {
            // The detailed log is built only when warnings are loggable, which avoids the cost of
            // a second parse otherwise.
            if (context.getService().getLogging().isLoggableWarning())
            {
                try (LogMessageBuilder builder = new LogMessageBuilder(Level.WARNING, Level.FINER, context.getService().getLogging()))
                {
                    StringUtil.labelTerse(builder, "Invalid access token.", 0);
                    try
                    {
                        // Repeats the parse, this time passing the builder, so the warning carries
                        // the parse detail; its own failure is expected and ignored.
                        OAuth2AccessToken.construct(
                            token, context.getService().getTenant().getCryptoProvider(),
                            new OAuth2Token.ApplicationSupplier()
                            {
                                @Override
                                public CFGOAuth2Application getApplication(String name)
                                {
                                    return context.getProtocol().getApplication(name);
                                }
                            }, builder, 1
                        );
                    }
                    catch (Throwable ignore)
                    // do nothing since this is just a repeat for the other log
                    {
                    }
                    LogEntry ev = context.getService().getLogging().buildAuthenticationLog(
                            builder.toString(), ex, Level.WARNING
                    );
                    context.getService().getLogging().log(ev);
                }
            }

            // error
            if (useRFC6750Response(capp[0]))
            {
                // When the application wants RFC 6750 behaviour, the failure becomes a Bearer
                // error with invalid_token; otherwise it is a plain JSON invalid_grant error.
                throw new BearerAuthenticationException(context,
                    "Invalid access token.", //i18n: server log
                    XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_token", "invtoken"
                );
            }
            throw new HandlerException(context,
                "Invalid access token.", //i18n: server log
                new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_grant", "invtoken"
            );
        }

        // check token expiry
        if (context.getService().isAfter(tk.getNotAfterTime()))
        {
            // expired
            if (useRFC6750Response(tk.getApplication()))
            {
                // Expiry is judged on the service's clock against the token's not-after time, and
                // the error style follows the application the token was issued to.
                throw new BearerAuthenticationException(context,
                    "Access token has expired.", //i18n: server log
                    XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_token", "exptoken"
                );
            }
            // The non-Bearer branch reports the XDAS outcome as expired, while the Bearer branch
            // reports invalid user credentials.
            throw new HandlerException(context,
                "Access token has expired.", //i18n: server log
                new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_EXPIRED, "invalid_grant", "exptoken"
            );
        }

        // return the token
        return new AccessTokenData(token, tk);
    }

    private void audit(OAuth2HandlerContext context, Collection<? extends String> attrNames, XdasOutcome outcome)
    {
        // Returns at once when neither auditing nor info logging of the query-account event is
        // enabled, so no event is built for nothing.
        if (!(context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT)) &&
            !context.getService().getLogging().isLoggableInfo()
        )
        {
            return;
        }
        String uuid = context.getPrincipalData().getInfo().get("{$PrincipalUserGUID}");
        String userName = context.getPrincipalData().getInfo().get("{$PrincipalUserId}");

        // get attribute name string
        StringBuilder names = new StringBuilder();
        // Joins the names with commas, for example ["email","name"] gives "email,name"; an empty
        // collection gives "".
        boolean first = true;
        for (String attrName : attrNames)
        {
            if (!first) names.append(',');
            names.append(attrName);
            first = false;
        }

        // Retrieve the initiator data from the request context
        OSPRequestContext reqCtx = OSPRequestContext.getThreadLocal();
        // Stays empty when there is no request context on the thread, and is passed to
        // getAuditMessage as it is.
        String clientSysHost = "";
        if (reqCtx != null)
        {
            clientSysHost = LogEntry.constructHostString(
                reqCtx.getAuditData(),
                InitiatorFields.FIELD_INITIATORSYSNAME,
                InitiatorFields.FIELD_INITIATORSYSADDR,
                InitiatorFields.FIELD_INITIATORPORT
            );
        }

        // get requester string
        String msg = getAuditMessage(userName, clientSysHost);

        AuditEvent ev = context.getService().getLogging().buildAuthenticationAudit(
            XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT, Level.INFO
        );
        try
        {
            // The endpoint's event name is optional extra data; if it cannot be found the event is
            // still written.
            ev.eventLogData(getEndpointData(context).getEventName());
        }
        catch (CoreRequestException ex1)
        {
            // the event log data is optional
        }
        ev.eventDescription(msg).xdasOutcome(outcome);
        ev.put(FrameworkFields.OSP_FIELD_SERVICEID, context.getService().getId());
        // The session id is added only when the context has a session.
        if (context.getSession() != null) ev.put(SessionFields.OIDP_FIELD_SESSIONID, context.getSession().getImmutableId());
        // The same user is both initiator and target, since a user-info request queries the
        // account of the token's own principal.
        ev.initiatorName(userName).initiatorId(uuid)
            .targetName(userName).targetId(uuid).targetAttributeName(names.toString());

        // Add browser details to audit.
        Browser trBrowser = OSPRequestContext.getThreadLocal().getBrowser();
        ev.setInitiatorAssertion("UserAgentType", trBrowser.getBrowserType().toString());
        ev.setInitiatorAssertion("UserAgentOperatingSystem", trBrowser.getOperatingSystemType().toString());
        // Concatenating with "" turns the numeric version into a string.
        ev.setInitiatorAssertion("UserAgentMajorVersion", "" + trBrowser.getBrowserMajorVersion());
        ev.setInitiatorAssertion("UserAgentMinorVersion", "" + trBrowser.getBrowserMinorVersion());

        // set custom initiator assertions
        for (Map.Entry<? extends String, ? extends String> assertPair : context.getPrincipalData().getInfo().entrySet())
        {
            String key = assertPair.getKey();
            // The GUID and user id keys are skipped because they are already used as initiator and
            // target fields.
            if (!"{$PrincipalUserGUID}".equals(key) && !"{$PrincipalUserId}".equals(key))
            {
                ev.initiatorAssertion(key, assertPair.getValue());
            }
        }

        // The same event can go to the audit channel, the log, or both, each checked on its own.
        if (context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT))
        {
            context.getService().getLogging().audit(ev);
        }

        if (context.getService().getLogging().isLoggableInfo())
        {
            context.getService().getLogging().log(ev);
        }
    }

    /**
     * Checks if source can obtain at least one of the attribute names.
     * @param context OAuth2RequestContext
     * @param source IAttributeSource
     * @param attrNames the attribute names
     * @return {@code true} if source can access an attribute name; {@code false} if it cannot access any of them
     */
    static boolean checkForTokenAttributes(OAuth2RequestContext context, IAttributeSource source, Collection<? extends String> attrNames)
    {
        // Returns true at the first attribute the source can supply; an empty name collection
        // gives false.
        for (String attrName : attrNames)
        {
            if (source.isObtainableAttribute(attrName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Contract for getResult: setResponse writes the HTTP response, and getAttrNames lists the
     * attributes that go into the audit entry.
     */
    protected interface UserInfoResult
    {
        void setResponse();

        MediaType getType();

        Collection<? extends String> getAttrNames();
    }

    /**
     * Returns just attributes as the result.
     */
    protected static class UserInfoJsonResult
        implements UserInfoResult, HasToJson
    {
        /**
         * The context is kept so that setResponse can read the protocol's JSONP setting.
         */
        private final OAuth2RequestContext m_context;
        private final Collection<? extends HasToJson> m_attrs;
        private final Collection<? extends String> m_attrNames;

        UserInfoJsonResult(OAuth2RequestContext context, Collection<? extends HasToJson> attrs)
        {
            // With no attribute names given, the audit entry lists no attributes.
            this(context, attrs, Collections.<String>emptyList());
        }

        UserInfoJsonResult(OAuth2RequestContext context, Collection<? extends HasToJson> attrs, Collection<? extends String> attrNames)
        {
            m_context = context;
            m_attrs = attrs;
            m_attrNames = attrNames;
        }

        protected OAuth2RequestContext getContext()
        {
            return m_context;
        }

        public void setResponse()
        {
            // wrap it and send it - last step
            String callback = OSPRequestContext.getThreadLocal().getParameter("callback");
            // JSONP is used only when the protocol configuration enables it and a callback
            // parameter was sent; otherwise plain JSON is returned.
            if (getContext().getProtocol().getConfig().isEnableJsonP() && StringUtil.isDefined(callback))
            {
                UIResponder.jsonpResponse(callback, this);
            }
            else
            {
                UIResponder.jsonResponse(this);
            }
        }

        public Collection<? extends HasToJson> getAttrs()
        {
            return m_attrs;
        }

        public Collection<? extends String> getAttrNames()
        {
            return m_attrNames;
        }

        /*
         * Method called by the implementation of HasToJSON interface
         * to generate JSON string.
         */
        public void toJson(JSONHandler pwriter) throws IOException
        {
            // Each attribute writes its own members into one shared JSON object; with no
            // attributes the result is an empty object.
            pwriter.startObject();
            if (!CollectionUtil.isEmpty(getAttrs()))
            {
                for (HasToJson attr : getAttrs()) attr.toJson(pwriter);
            }
            pwriter.endObject();
        }

        public MediaType getType()
        {
            return MediaType.APPLICATION_JSON;
        }
    }

    /*
     * This class is a temporary data structure used to store an access token
     * and the corresponding External Form.
     */
    private static class AccessTokenData
    {
        /**
         * Holds the token string as the client sent it together with the parsed token, because
         * getToken needs to return both.
         */
        private final String m_externalForm;
        private final OAuth2AccessToken m_token;

        AccessTokenData(String externalForm, OAuth2AccessToken token)
        {
            m_externalForm = externalForm;
            m_token = token;
        }

        public String getExternalForm()
        {
            return m_externalForm;
        }

        public OAuth2AccessToken getToken()
        {
            return m_token;
        }
    }

    protected static class ContextOverride
        extends TokenRequestHandlerBase.TempSessionContext
    {
        /**
         * Builds principal data from the token; if any step fails, m_principalData stays null and
         * getPrincipalData falls back to the wrapped context's data.
         */
        ContextOverride(OAuth2HandlerContext context, NIDPSession session, OAuth2AccessToken token) throws HandlerException
        {
            super(context, session);

            PrincipalDataImpl pd = null;
            // Tokens without a principal encoding skip this and use the default principal data.
            if (token.getPrincipalEncoding() != null)
            {
                IAuthenticationSource authSource = getService().getConfigurationManager().getAuthSource(token.getAuthenticationSourceId());
                try
                {
                    if (authSource != null)
                    {
                        NIDPPrincipal principal = authSource.fromPrincipalEncoding(getSession(), token.getPrincipalEncoding());
                        // Applies the attribute cache stored in the token to the rebuilt principal
                        // before wrapping it.
                        principal.applyCachedAttributes(token.getAttrCache());
                        pd = new PrincipalDataImpl(principal, token.getPrincipalEncoding(),
                            authSource.fromPrincipalEncoding(token.getPrincipalEncoding()), token.getAttrCache()
                        );
                    }
                }
                catch (Throwable ex)
                {
                    // fall back to the default principal data
                }
            }
            m_principalData = pd;
            // Cache the scope
            m_scope = token.getEffectiveScope();
        }

        private final OAuth2HandlerContext.PrincipalData m_principalData;
        private final Collection<? extends String> m_scope;

        @Override
        public OAuth2HandlerContext.PrincipalData getPrincipalData()
        {
            // If principal data failed to initialize, carry on with the default principal data
            return m_principalData != null ? m_principalData : super.getPrincipalData();
        }

        @Override
        public boolean isOpenIdConnect()
        {
            // Evaluated against this context, so the decision uses the token-based scope returned
            // by getScope.
            return OAuth2Handler.isOpenIdConnect(this);
        }

        @Override
        public Collection<? extends String> getScope()
        {
            return m_scope;
        }
    }

}
