/*
 * Issues access tokens for the OAuth 2.0 client credentials grant, where the authenticated client
 * itself, not a user, is the party being granted access. The handler first authenticates the
 * client through getApplication, then handle checks the profile, grant type and DPoP, works out
 * the granted scope reference IDs, and, when an OAuth2 client authentication source exists, builds
 * a temporary session whose principal is the client application. If a client credentials grant
 * contract is configured, it must end authenticated, and the request context is swapped for one
 * bound to that temporary session before tokens are built. Every outcome, success or error, is
 * written as a JSON response and audited through the base class.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.oauth2.OAuth2AuthnContext;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.profile.authentication.ContractExecutionProfile;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPLocalAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.oauth2.OAuth2ClientAuthenticationSource;
import internal.osp.oidp.service.source.oauth2.OAuth2ClientPrincipal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Handles client credentials grants, which are user-agnostic authorization grants.
 */
@SuppressWarnings("nls")
class ClientCredentials
    extends BackChannelHandlerBase
    {
    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.OAuth2Handler.RequestHandler#getEndpointName()
     */
    @Override
    protected String getEndpointName()
        {
        // Endpoint name reported to the request dispatching code for this handler.
        return "ccredentials";
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.OAuth2Handler.RequestHandler#getApplication(internal.osp.oidp.service.oauth2.handler.OAuth2RequestContext)
     */
    @Override
    CFGOAuth2Application getApplication(
        final OAuth2RequestContext i_context) throws HandlerException
        {
        // Unlike the base version, an authentication failure is always rethrown here, and only a
        // Basic challenge is added, never a Bearer one.
        try
            {
            return authenticateClient(i_context, false);
            }
        catch (final HandlerException e)
            {
            // A 401 from client authentication gets a WWW-Authenticate Basic header with the OAuth
            // realm so the client can retry with credentials.
            if (e.getHttpStatus() == 401)
                ServletHttpUtil.addBasicAuthenticate(i_context.getResponse(), "OAuth");

            // Only the sub-errors listed in DELAY_ERRORS cost a security delay before the error
            // propagates.
            if (DELAY_ERRORS.contains(e.getSubError()))
                i_context.getService().securityDelay();

            throw e;
            }
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.OAuth2Handler.RequestHandler#handle(internal.osp.oidp.service.oauth2.handler.OAuth2RequestContext)
     */
    @Override
    public void handle(
        OAuth2HandlerContext i_context)
        {
        // Each failure inside this block, including a denied contract, ends in handleError rather
        // than escaping, so the client always receives a JSON error.
        try
            {
            validateProfile(i_context);
            // The profile and grant type are validated before any scope work or session creation,
            // so a rejection here leaves nothing to clean up.
            validateGrantType(i_context, "client_credentials");

            // DPoP is enforced only if the client is configured to require it.
            checkDPoPRequired(i_context);

            // Defaults to the shared empty grant; it stays empty when no scope is requested and no
            // default scope qualifies.
            byte[] scopeRefIds = EMPTY_GRANT;
            // A non-empty requested scope is rejected for OpenID Connect and otherwise resolved
            // through the browser handler's scope logic with a null second argument.
            if (!CollectionUtil.isEmpty(i_context.getScope()))
                {
                // OpenID Connect requires a user, so a scoped client credentials request in that
                // mode fails with invalid_scope and HTTP 400.
                if (i_context.isOpenIdConnect())
                    throw new HandlerException(i_context,
                                               "Client credentials grant is not supported for OpenID Connect",
                                               new LocalizableMessage(i_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                                               XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                               "invalid_scope",
                                               "scopevalue",
                                               400);

                scopeRefIds = BrowserHandlerBase.getScopedGrantRefIds(i_context, null);
                }

            else
                {
                // No scope requested: grant the scopes that don't require owner permission.
                final Iterable<? extends HasScopeDefinition> defaultScopes = i_context.getApplication().getScopeDefinitionsThatDoNotRequireOwnerPermission(i_context.isOpenIdConnect());
                // Example: default definitions with NIds 2, -1 and 7 yield the grant bytes {2, 7},
                // because negative NIds are skipped.
                if (!CollectionUtil.isEmpty(defaultScopes))
                    {
                    // The capacity of 5 is only an initial size; the list grows if more default
                    // scopes qualify.
                    final Collection<Byte> refIds = new ArrayList<Byte>(5);
                    for (final HasScopeDefinition definition : defaultScopes)
                        if (definition.getNId() >= 0)
                            refIds.add((byte)definition.getNId());

                    // Copies the boxed Byte list into the primitive array in iteration order,
                    // which TokenMaterials expects.
                    scopeRefIds = new byte[refIds.size()];
                    int i = 0;
                    for (final Byte refId : refIds)
                        scopeRefIds[i++] = refId;
                    }
                }

            // Locate the OAuth2 client authentication source used for the temporary client principal.
            IAuthenticationSource tempPrincipalAuthSource = null;
            // The first OAuth2ClientAuthenticationSource in configuration order is used; if none
            // exists, no temporary session is built and tokens are issued directly from the
            // original context.
            for (final IAuthenticationSource source : i_context.getService().getConfigurationManager().getAuthSources())
                if (source instanceof OAuth2ClientAuthenticationSource)
                    {
                    tempPrincipalAuthSource = source;
                    break;
                    }

            // Mark a temporary request session as authenticated now.
            if (i_context.getSession().getType() == NIDPSession.SessionType.TEMPORARY)
                i_context.getSession().setAuthenticatedTime(System.currentTimeMillis());

            // Everything in this block, including the grant contract, runs only when such a source
            // was found.
            if (tempPrincipalAuthSource != null)
                {
                // Create temp session and force auth.
                final NIDPSession tempSession = new NIDPSession(i_context.getService(), NIDPSession.SessionType.TEMPORARY);
                // The session data is bound to the current thread's HTTP request, so later login
                // parameters and the contract see this request.
                final NIDPSessionData sessionData = tempSession.getData(OSPRequestContext.getThreadLocal().getRequest(), null);

                // Principal represents the client application.
                final OAuth2ClientPrincipal tempPrincipal = new OAuth2ClientPrincipal(i_context.getService(),
                                                                                      tempPrincipalAuthSource.getId(),
                                                                                      i_context.getApplication().getId());

                // The local authentication record is keyed by the client principal's GUID, which
                // ties the authentication to the client application rather than to a user.
                final NIDPLocalAuthentication authn = new NIDPLocalAuthentication(i_context.getService(),
                                                                                  tempPrincipal.getGuid(),
                                                                                  "OAuth2 Client Credentials Authentication");

                // Maps the client authentication method to an authentication class; for example,
                // private_key_jwt yields X509. An unknown method yields an empty method list
                // instead of a null entry.
                final AuthContextMethod contextMethod = CLIENT_AUTH_TO_CONTEXT_METHOD.get(RequestHandler.getClientAuthMethod(i_context));
                authn.addAuthnContext(new NIDPAuthnContext(i_context.getService(),
                                                           new OAuth2AuthnContext(i_context.getApplication().getClientId()),
                                                           contextMethod != null ? Collections.singleton(contextMethod) : Collections.<AuthContextMethod>emptyList(),
                                                           null));

                // The temporary session is authenticated before the contract runs, so the contract
                // executes against an already known client principal.
                tempSession.authenticate(authn, tempPrincipal, null, true);
                // Starts as not authenticated, so a contract that neither succeeds nor throws is
                // treated as a denial.
                AuthState authnState = AuthState.NOT_AUTHENTICATED;

                // Execute the client credentials grant contract, if one is configured.
                final AuthenticationContract contractConfig = i_context.getService().getConfigurationManager().getCCGrantAuthContract(i_context.getApplication());
                if (contractConfig != null)
                    {
                    // The contract is executed with local forced authentication for the temporary
                    // session.
                    final ContractExecutionProfile executionProfile = new ContractExecutionProfile(i_context.getService(), contractConfig, null, LoginProfile.ForceAuth.LOCAL, false);

                    // Suppress account authentication audit events while the contract executes.
                    i_context.getService().getLogging().suppressAudit(AuditEventFilterFactory.newExcludeFilter(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT));

                    // Make request login parameters available to the contract.
                    addLoginParameters(i_context, sessionData);

                    // The finally block restores auditing even when the contract throws, so
                    // account authentication events are not left suppressed for later requests.
                    try
                        {
                        authnState = executionProfile.execute(tempSession, sessionData, i_context.getSecurityProperties(), true);
                        }

                    finally
                        {
                        // Restore auditing regardless of what happened in contract.
                        i_context.getService().getLogging().unsuppressAudit();
                        }

                    // Reassigning i_context means respondWithTokens, and handleError if token
                    // building later fails, both operate on the temporary session context. Any
                    // other contract result is denied with access_denied and HTTP 403.
                    if (authnState == AuthState.AUTHENTICATED)
                        i_context = new TempSessionContext(i_context, tempSession, sessionData);
                    else
                        throw new HandlerException(i_context,
                                                   "Client credentials grant contract returned other than authenticated",
                                                   new LocalizableMessage(i_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                                                   XdasOutcome.XDAS_OUT_DENIAL,
                                                   "access_denied",
                                                   "noaccess",
                                                   403);
                    }
                }

            // Token materials combine the granted scope bytes with a Base64url-encoded fresh
            // tenant UUID. respondWithTokens logs the JSON with token values masked at FINEST,
            // sends it, then audits success.
            respondWithTokens(i_context, new TokenMaterials(i_context, scopeRefIds, Base64Url.encode(i_context.getService().getTenant().newUUID())));
            }

        catch (final HandlerException e)
            {
            // handleError writes the JSON error and, in its finally block, audits the failure with
            // the exception's outcome.
            handleError(i_context, e);
            }

        catch (final Throwable e)
            {
            // Any unexpected throwable is wrapped in a HandlerException so it takes the same JSON
            // error and audit path.
            handleError(i_context, new HandlerException(i_context, e));
            }
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.TokenRequestHandlerBase#getProfileName(internal.osp.oidp.service.oauth2.handler.OAuth2RequestContext)
     */
    @Override
    protected String getProfileName(
        final OAuth2RequestContext i_context)
        {
        // Profile name used for this grant type in the base class's profile handling.
        return "Client Credentials";
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.TokenRequestHandlerBase#isProfileSupported(internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext)
     */
    @Override
    protected boolean isProfileSupported(
        final OAuth2HandlerContext i_context)
        {
        // The grant is available only to applications configured to support client credentials.
        return i_context.getApplication().getSupportsClientCredentials();
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.BackChannelHandlerBase#getAuditEventName(internal.osp.oidp.service.oauth2.handler.OAuth2RequestContext)
     */
    @Override
    protected String getAuditEventName(
        final OAuth2RequestContext i_context)
        {
        // Audit event name shared by the success and error paths.
        return "IssueOAuthToken";
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.BackChannelHandlerBase#getAuditEventDescription(internal.osp.oidp.service.oauth2.handler.OAuth2RequestContext)
     */
    @Override
    protected String getAuditEventDescription(
        final OAuth2RequestContext i_context)
        {
        // Precomputed once, since the description never depends on the request context.
        return ISSUE_CLIENT_CREDENTIALS_DESCRIPTION;
        }


    /**
     * Shared zero-length grant, never written to, so one instance serves all requests.
     */
    private static final byte[] EMPTY_GRANT = new byte[]{};

    private static final String CLIENT_CREDENTIALS_GRANT_TYPE = "grant_type=client_credentials";
    /**
     * Example: placeholders {0}=OAuth2, {1}=access token and {2}=grant_type=client_credentials
     * give "Issue access token in response to OAuth2 request (grant_type=client_credentials)".
     */
    private static final String ISSUE_CLIENT_CREDENTIALS_DESCRIPTION = MessageFormat.format("Issue {1} in response to {0} request ({2})",
                                                                                             "OAuth2",
                                                                                             "access token",
                                                                                             CLIENT_CREDENTIALS_GRANT_TYPE);
    /**
     * Keys are client authentication method names. Values record the class of credential:
     * protected password for shared secrets, software key for client_secret_jwt, and X509 for
     * private keys and TLS client certificates.
     */
    private static final Map<? extends String, ? extends AuthContextMethod> CLIENT_AUTH_TO_CONTEXT_METHOD;
    static
        {
        // The generic array of entries can only be created raw, hence the unchecked suppression.
        @SuppressWarnings("unchecked")
        final Map.Entry<? extends String, ? extends AuthContextMethod>[] entries = new Map.Entry[]
            {
            CollectionUtil.newEntry("client_secret_basic",         new AuthContextMethod(AuthClassType.PROTECTED_PASSWORD, null, null)),
            CollectionUtil.newEntry("client_secret_post",          new AuthContextMethod(AuthClassType.PROTECTED_PASSWORD, null, null)),
            CollectionUtil.newEntry("client_secret_jwt",           new AuthContextMethod(AuthClassType.SOFTWARE_KEY, null, null)),
            CollectionUtil.newEntry("private_key_jwt",             new AuthContextMethod(AuthClassType.X509, null, null)),
            CollectionUtil.newEntry("tls_client_auth",             new AuthContextMethod(AuthClassType.X509, null, null)),
            CollectionUtil.newEntry("self_signed_tls_client_auth", new AuthContextMethod(AuthClassType.X509, null, null)),
            };
        // Built once in the static initializer, so lookups in handle only read it.
        CLIENT_AUTH_TO_CONTEXT_METHOD = CollectionUtil.finalHashMap(entries);
        }
    }
