/*
 * Base logic for OAuth2 token-endpoint handlers. Subclasses supply the endpoint name, audit event
 * name and description, and profile support, and getEndpointData combines them into endpoint
 * metadata. The shared checks cover grant_type, profile support and the client's authorization
 * policy. Each check throws a HandlerException that carries an OAuth2 error code and a short
 * reason, so a caller that runs them before issuing tokens stops at the first failure. Other
 * helpers copy login parameters into session data, read stored consent answers, mark sessions for
 * token revocation, and emit a create-session audit event. TempSessionContext lets the same
 * helpers run against a session other than the request's own.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.service.logging.ContractFields;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.policy.AuthzPolicyEvaluator;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswer;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

abstract class TokenRequestHandlerBase extends RequestHandler
{

    /**
     * Named null values, so an argument slot that gets no JWT or no refresh token reads by name
     * instead of as a bare null.
     */
    protected static final String NO_JWT = null;
    protected static final String NO_REFRESH_TOKEN = null;

    /**
     * {0} fills the request kind, {1} what is issued or denied, and {2} the trailing detail. For
     * example, ISSUE_AT_RF as {1} gives "Issue access token and refresh token in response to ...
     * request (...)".
     */
    protected static final String ISSUE_MSG_TEMPLATE =
        "Issue {1} in response to {0} request ({2})";
    protected static final String DENY_MSG_TEMPLATE =
        "Deny {1} in response to {0} request ({2})";

    protected static final String ISSUE_AT_RF =
        "access token and refresh token";
    protected static final String ISSUE_TOKEN = "access token";

    protected static final String ISSUE_TOKEN_NAME = "IssueOAuthToken";

    /**
     * Sets of OAuth2/OpenID Connect response_type values, grouped by whether the flow returns
     * tokens directly or an authorization code.
     */
    protected static final Collection<? extends String> TOKEN_RESPONSE_TYPES;
    protected static final Collection<? extends String> CODE_RESPONSE_TYPES;
    protected static final Collection<? extends String> OPENID_CONNECT_TOKEN_RESPONSE_TYPES;
    protected static final Collection<? extends String> ALL_TOKEN_RESPONSE_TYPES;

    protected static final Collection<? extends String> OPENID_CONNECT_CODE_RESPONSE_TYPES;
    protected static final Collection<? extends String> ALL_CODE_RESPONSE_TYPES;

    static
    {
        TOKEN_RESPONSE_TYPES = Collections.singleton("token");
        CODE_RESPONSE_TYPES = Collections.singleton("code");
        OPENID_CONNECT_TOKEN_RESPONSE_TYPES = new DeuceSet<String>(
                "id_token",
                "id_token token");
        // Union of TOKEN_RESPONSE_TYPES and OPENID_CONNECT_TOKEN_RESPONSE_TYPES, built as its own
        // set.
        ALL_TOKEN_RESPONSE_TYPES = CollectionUtil.finalHashSet(new String[] {"token",
                "id_token", "id_token token"});
        OPENID_CONNECT_CODE_RESPONSE_TYPES
                = CollectionUtil.finalHashSet(new String[] {"code",
                        "code id_token",
                        "code token",
                        "code id_token token"});
        // The same set instance as the OpenID Connect code types. That set already holds plain
        // "code", whereas on the token side plain "token" is kept out of the OpenID Connect set.
        ALL_CODE_RESPONSE_TYPES = OPENID_CONNECT_CODE_RESPONSE_TYPES;
    }

    protected abstract boolean isProfileSupported(OAuth2HandlerContext context);

    protected abstract String getAuditEventName(OAuth2RequestContext context);

    protected abstract String getAuditEventDescription(OAuth2RequestContext context);

    protected abstract String getEndpointName();

    /**
     * Default CORS policy for the endpoint; subclasses can override it to widen or narrow
     * cross-origin access.
     */
    protected EndpointData.CorsHandling getCorsHandling()
    {
        return EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED;
    }

    /**
     * True unless overridden. getEndpointData ORs it with requiresAuthenticatedPrincipal, so the
     * endpoint is flagged for other authorization if either hook returns true.
     */
    protected boolean requiresClientAuthorization(OAuth2RequestContext context)
    {
        return true;
    }

    /**
     * Built fresh on each call, so every subclass hook is asked with the current request context.
     * The taxonomy is always create-session, whatever the endpoint.
     */
    @Override
    protected EndpointData getEndpointData(OAuth2RequestContext context)
    {
        return new EndpointData(
                new EndpointDataSpecifier()
                .setName(getEndpointName())
                .setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_SESSION)
                .setUserRequest(isUserRequest(context))
                .setEventName(getAuditEventName(context))
                .setEventDescription(getAuditEventDescription(context))
                .setCorsHandling(getCorsHandling())
                .setOtherAuthorization(requiresClientAuthorization(context)
                || requiresAuthenticatedPrincipal(context)));
    }

    /**
     * Reads grant_type from the thread-local request, not from the handler context. Missing or
     * undefined yields reason "nogranttype". Any value not exactly equal to required, compared
     * case-sensitively, yields "invgranttype". Both are reported as invalid_request. required must
     * not be null, because equals is called on it.
     */
    protected void validateGrantType(OAuth2HandlerContext context, String required) throws HandlerException
    {
        String grantType = OSPRequestContext.getThreadLocal().getParameter("grant_type");
        if (!StringUtil.isDefined(grantType))
        {
            throw new HandlerException(context,
                "Missing grant_type.",
                new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_INPUT,
                "invalid_request",
                "nogranttype");
        }
        else if (!required.equals(grantType))
        {
            throw new HandlerException(context,
                "Invalid grant_type value.",
                new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_INPUT,
                "invalid_request",
                "invgranttype");
        }
    }

    /**
     * Fails with unauthorized_client rather than invalid_request. The log text names the profile
     * and client, e.g. "Profile X not supported for client 'abc'".
     */
    protected void validateProfile(OAuth2HandlerContext context) throws HandlerException
    {
        if (!isProfileSupported(context))
        {
            String profile = getProfileName(context);

            StringBuilder msg = new StringBuilder();
            msg.append("Profile ").append(profile).append(" not supported for client '")
                    .append(context.getApplication().getClientId()).append('\'');

            throw new HandlerException(context,
                    msg.toString(),
                    new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT,
                    "unauthorized_client",
                    "invclient");
        }
    }

    /**
     * Looks up the policy by the application's auth policy reference. When no policy is found or
     * it is disabled, the method returns without any check, so the request is allowed.
     */
    protected void executeAuthenticationPolicy(OAuth2HandlerContext context) throws HandlerException
    {
        CFGAuthorizationPolicy authPolicy
                = context.getService().getConfigurationManager().getAuthPolicy(context.getApplication().getAuthPolicyRefId());

        if (null != authPolicy && authPolicy.isEnabled())
        {
            // The FINEST log builder is closed by try-with-resources, so the trace collected below
            // is written however the block exits, including through the thrown HandlerException.
            try (LogMessageBuilder logMsgBuilder = new LogMessageBuilder(Level.FINEST, context.getService().getLogging()))
            {
                boolean isAuthorized = true;

                StringUtil.labelTerse(logMsgBuilder, "Evaluating authorization policy", 0);

                StringUtil.toStringAbbreviatedTerse(logMsgBuilder, "Policy", authPolicy, 1);

                // With no principal on the session the evaluator is never consulted; the request
                // is simply denied.
                if (context.getSession().getPrincipal() == null)
                {
                    isAuthorized = false;
                    StringUtil.messageTerse(logMsgBuilder, "Denied because session has no principal", 1);
                }
                else
                {
                    AuthzPolicyEvaluator authzPolicyEvaluator
                            = context.getProtocol().getAuthzPolicyEvaluator(context.getApplication().getClientId());
                    try
                    {
                        // A missing evaluator is turned into an exception so the catch below
                        // handles it as a denial, the same as an evaluation error.
                        if (authzPolicyEvaluator == null)
                        {
                            throw new CoreExceptionWithOutcome("Unexpected null from getAuthzPolicyEvaluator",
                                    XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                        }
                        isAuthorized = authzPolicyEvaluator.evaluate(context.getSession().getPrincipal(),
                                context.getSession(),
                                context.getSessionData(),
                                context.getRequest(),
                                logMsgBuilder,
                                1);
                    }
                    catch (CoreExceptionWithOutcome | ExpressionEvaluationException ex)
                    {
                        isAuthorized = false;
                        StackUtil.logThrowable(logMsgBuilder, "Denied due to error evaluating policy", ex, 1);
                    }
                    StringUtil.toString(logMsgBuilder, "Authorized", isAuthorized, 1);
                }

                // Every denial path ends here: no principal, a false evaluation, or an evaluation
                // error.
                if (!isAuthorized)
                {
                    StringUtil.messageTerse(logMsgBuilder,
                            "User authentication is denied to the requesting application client because authorization policy"
                            + " denied the user's access to the application", 1);
                    StringUtil.toStringAbbreviatedTerse(logMsgBuilder, "Principal", context.getSession().getPrincipal(), 2);

                    // The session message uses the request locale from the thread-local context,
                    // while the exception's message below is built without an explicit locale.
                    CoreException ce = new CoreException(
                            new LocalizableMessage(context.getService(),
                                    OIDPEndUserResDesc.ERR_SAML_ACCESSDENIED_TRUSTEDPROVIDER,
                                    OSPRequestContext.getThreadLocal().getLocale()));
                    // Stores the localized error on the session as well as in the thrown
                    // exception.
                    context.getSession().setMessage(new NIDPError(context.getService(), ce), logMsgBuilder, 1);

                    // Reported as OAuth2 access_denied with reason "noaccess" and HTTP status 403,
                    // and audited as a policy violation.
                    throw new HandlerException(context,
                            "Access denied by authorization policy.",
                            new LocalizableMessage(context.getService(),
                                    OIDPEndUserResDesc.ERR_SAML_ACCESSDENIED_TRUSTEDPROVIDER),
                            XdasOutcome.XDAS_OUT_POLICY_VIOLATION,
                            "access_denied",
                            "noaccess",
                            403);
                }
            }
        }
    }

    /**
     * Convenience overload that writes into the context's own session data.
     */
    protected void addLoginParameters(OAuth2HandlerContext context)
    {
        addLoginParameters(context, context.getSessionData());
    }

    /**
     * Copies each login parameter configured on the application into the given session data as a
     * contract parameter. Passing explicit session data lets a caller fill a session other than
     * the context's.
     */
    protected void addLoginParameters(OAuth2HandlerContext context, NIDPSessionData sessionData)
    {
        for (Map.Entry<? extends String, ? extends String> e : context.getApplication().getLoginParameters().getParameters().entrySet())
        {
            sessionData.putContractParameter(e.getKey(), e.getValue());
        }
    }

    /**
     * Returns the stored consent answer of the principal for appClientId, or null. It returns null
     * when the principal is null, no auth source matches its auth id, the source has no instance
     * data store, nothing is stored, or reading fails. Read failures are only logged as warnings,
     * never thrown.
     */
    protected UTSOAuthUserAnswer readAuthGrants(OAuth2RequestContext context, NIDPPrincipal principal, String appClientId)
    {
        UTSOAuthUserAnswer userAnswer = null;

        if (null != principal)
        {
            IAuthenticationSource authSource
                    = context.getService().getConfigurationManager().getAuthSource(principal.getAuthId());

            if (null != authSource)
            {
                InstanceDataStore trustStore = authSource.getInstanceDataStore();

                if (null != trustStore)
                {
                    try
                    {
                        UTSOAuthUserAnswers userAnswers
                                = trustStore.readData(context.getSession(),
                                        principal,
                                        UTSOAuthUserAnswers.getFactory());

                        if (null != userAnswers)
                        {
                            userAnswer = userAnswers.getAnswer(appClientId);
                        }
                    }
                    catch (Exception ex)
                    {
                        if (context.getService().getLogging().isLoggableWarning())
                        {
                            LogEntry entry = context.getService().getLogging()
                                    .buildAuthenticationLog("Client Credentials Authentication Failure for client with id ( " + appClientId + ").", ex, Level.WARNING);
                            context.getService().getLogging().log(entry);
                        }
                    }
                }
            }
        }

        return userAnswer;
    }

    /**
     * When the application enables session token revocation, the session is marked with markup "Y"
     * in legacy cookie mode and "true" otherwise. The result is then a one-element list holding
     * the session's immutable id. Otherwise the session is left untouched and an empty list is
     * returned.
     */
    protected Collection<? extends String> getSessionTokenRevocationIds(OAuth2HandlerContext context)
    {
        if (context.getApplication().getUseSessionTokenRevocation())
        {
            String val = "Y";

            if (!context.getService().getConfigurationManager().isUseLegacyCookie())
            {
                val = Boolean.TRUE.toString();
            }

            context.getSession().putMarkup("oAth2RfrshTknCrtd", val);
            return Collections.singletonList(context.getSession().getImmutableId());
        }

        return Collections.emptyList();
    }

    /**
     * Picks the refresh token when present, else the access token, as the source of revocation
     * ids. Null materials leave the event without a target attribute. Assertions come from the
     * context's principal data.
     */
    protected void auditTokenCreation(OAuth2HandlerContext context, String description, String idType, TokenMaterials materials, XdasOutcome outcome)
    {
        OAuth2Token tokenData = null;

        if (materials != null)
        {
            tokenData = materials.getRefreshToken() != null ? materials.getRefreshToken() : materials.getAccessToken();
        }

        auditTokenCreation(context, context.getPrincipalData().getInfo(), description, idType, tokenData, outcome);
    }

    /**
     * Builds the event when create-session auditing is on or the effective level is loggable, and
     * passes it to audit() only in the first case.
     */
    protected void auditTokenCreation(OAuth2HandlerContext context,
            Map<? extends String, ? extends String> assertions,
            String description,
            String idType,
            OAuth2Token tokenData,
            XdasOutcome outcome)
    {
        Level level = getEffectiveAuditLevel(Level.INFO);

        if (context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_CREATE_SESSION) ||
                context.getService().getLogging().isLoggable(level))
        {
            // These two assertions become the initiator name and id; the loop below skips them so
            // they are not recorded twice.
            String userGuid = assertions.get("{$PrincipalUserGUID}");
            String userId = assertions.get("{$PrincipalUserId}");

            AuditEvent auditEvent = context.getService().getLogging().buildAuthenticationAudit(XdasTaxonomy.XDAS_AE_CREATE_SESSION, level);
            auditEvent.eventLogData(description).eventDescription(idType).xdasOutcome(outcome);
            auditEvent.put(FrameworkFields.OSP_FIELD_SERVICEID, context.getService().getId());

            if (context.getSession() != null)
            {
                auditEvent.put(SessionFields.OIDP_FIELD_SESSIONID, context.getSession().getImmutableId());
            }
            auditEvent.put(ContractFields.OIDP_FIELD_AUTHCONTRACTURI, context.getContractUri());
            auditEvent.initiatorName(userId).initiatorId(userGuid);

            if (tokenData != null)
            {
                // Revocation ids are joined into one target value, e.g. ["s1", "s2"] becomes "s1,
                // s2". A null or empty collection sets no target.
                Collection<? extends String> tokenRevocationIds = tokenData.getTokenRevocationIds();

                if (null != tokenRevocationIds && !tokenRevocationIds.isEmpty())
                {
                    auditEvent.targetAttributeValue(StringUtil.toSingleString(tokenRevocationIds, ", "));
                }
            }

            for (Map.Entry<? extends String, ? extends String> e : assertions.entrySet())
            {
                String name = e.getKey();

                if (!"{$PrincipalUserGUID}".equals(name) &&
                        !"{$PrincipalUserId}".equals(name))
                {
                    auditEvent.initiatorAssertion(name, e.getValue());
                }
            }

            // Browser details come from the thread-local request. The major and minor versions are
            // turned into strings by concatenating with "".
            final Browser clientBrowser = OSPRequestContext.getThreadLocal().getBrowser();
            auditEvent.setInitiatorAssertion("UserAgentType", clientBrowser.getBrowserType().toString());
            auditEvent.setInitiatorAssertion("UserAgentOperatingSystem", clientBrowser.getOperatingSystemType().toString());
            auditEvent.setInitiatorAssertion("UserAgentMajorVersion", "" + clientBrowser.getBrowserMajorVersion());
            auditEvent.setInitiatorAssertion("UserAgentMinorVersion", "" + clientBrowser.getBrowserMinorVersion());

            // Each custom audit field adds two entries: the field key maps to the value, and the
            // label key maps to the label text.
            for (final NIDPSessionData.CustomAuditFieldValue value : context.getSessionData().getCustomAuditFields())
            {
                auditEvent.put(value.getField().getField(), value.getValue());
                auditEvent.put(value.getField().getLabel(), value.getLabel());
            }

            if (context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_CREATE_SESSION))
            {
                context.getService().getLogging().audit(auditEvent);
            }
        }
    }

    /**
     * Context wrapper that replaces the session, session data and principal data of the wrapped
     * context; every other call goes to the delegate. It lets token helpers act on a session other
     * than the request's.
     */
    protected static class TempSessionContext extends OAuth2HandlerContextWrapper
    {
        /**
         * Fixed at construction; m_sessionData may be null, in which case the delegate's session
         * data is used.
         */
        private final NIDPSession m_session;
        private final NIDPSessionData m_sessionData;
        /**
         * Cache pair: m_principalData was built for m_principal, and getPrincipalData rebuilds
         * both when the session's principal changes.
         */
        private NIDPPrincipal m_principal = null;
        private OAuth2HandlerContext.PrincipalData m_principalData = null;

        /**
         * Without session data the wrapper falls back to the delegate's session data.
         */
        TempSessionContext(@SuppressWarnings("hiding") OAuth2HandlerContext context, NIDPSession session)
                throws HandlerException
        {
            this(context, session, (NIDPSessionData) null);
        }

        /**
         * Builds principal data at once from the session's current principal. A HandlerException
         * from that build reaches the caller as a checked exception here, unlike in
         * getPrincipalData.
         */
        TempSessionContext(@SuppressWarnings("hiding") OAuth2HandlerContext context, NIDPSession session, NIDPSessionData sessionData)
                throws HandlerException
        {
            super(context);
            m_session = session;
            m_sessionData = sessionData;
            m_principal = session.getPrincipal();
            m_principalData = new PrincipalDataImpl(this, m_principal, getApplication(), OAuth2Handler.isOpenIdConnect(context));
        }

        TempSessionContext(@SuppressWarnings("hiding") OAuth2HandlerContext context, NIDPSession session,
                @SuppressWarnings("hiding") OAuth2HandlerContext.PrincipalData principalData)
        {
            this(context, session, null, principalData);
        }

        /**
         * Uses the supplied principal data as is and takes the cached principal from it, not from
         * the session. If the two differ, the first getPrincipalData call rebuilds from the
         * session's principal.
         */
        TempSessionContext(@SuppressWarnings("hiding") OAuth2HandlerContext context, NIDPSession session,
                NIDPSessionData sessionData, @SuppressWarnings("hiding") OAuth2HandlerContext.PrincipalData principalData)
        {
            super(context);
            m_session = session;
            m_sessionData = sessionData;
            m_principal = principalData.getPrincipal();
            m_principalData = principalData;
        }

        @Override
        public NIDPSession getSession()
        {
            return m_session;
        }

        @Override
        public NIDPSessionData getSessionData()
        {
            // A null override defers to the wrapped context on every call, not just once.
            return m_sessionData != null ? m_sessionData : getDelegate().getSessionData();
        }

        @Override
        public OAuth2HandlerContext.PrincipalData getPrincipalData()
        {
            // Rebuilds the principal data only when the session's principal is no longer the one
            // cached here, so a login on the temporary session shows up in later calls. The cached
            // principal takes the session's principal first.
            if (m_principal != getSession().getPrincipal())
            {
                m_principal = getSession().getPrincipal();
                try
                {
                    // getPrincipalData cannot throw the checked HandlerException, so a build
                    // failure surfaces as an unchecked IllegalStateException.
                    m_principalData = new PrincipalDataImpl(this, m_principal, getApplication(), OAuth2Handler.isOpenIdConnect(this));
                }
                catch (HandlerException ex)
                {
                    throw new IllegalStateException("Unexpected error", ex);
                }
            }
            return m_principalData;
        }
    }
}
