package internal.osp.oidp.service.authentication.classes.oauth2.oidc;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.oauth2.client.OAuth2ErrorException;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.NameValuePair;
import internal.osp.framework.util.NameValuePairsEncoded;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.oauth2.oidc.CFGOpenIdAuthentication;
import internal.osp.oidp.configuration.protocol.oauth2.OAuth2Constants;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.oauth2.AuthCodeObjectIdentifier;
import internal.osp.oidp.service.source.oauth2.AuthCodeRequestData;
import internal.osp.oidp.service.source.oauth2.oidc.IOpenIdAuthenticationSource;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Authentication class based on the OpenID Connect specification.
 */
public class OpenIdAuthenticationClass extends ContractExecutableBase<CFGOpenIdAuthentication, AuthClassContext>
{
    /** Used for storing the step in the state. */
    private static final String  PARAM_STEP        = "sp";

    /** Used for storing the nonce in the state. */
    private static final String  PARAM_STATE_NONCE   = "nc";

    /** Identifies the crypto algorithm used for the state nonce. */
    private static final HashAlgorithm NONCE_ALG = HashAlgorithm.SHA_256;

    /**
     * Defines the steps in the profile flow for this contract class.
     */
    private static enum Step
    {
        /**
         * INVALID is returned for unknown stored values and is never written to state.
         */
        INVALID(-1),

        /** Initial stage of the flow. */
        AUTHORIZE(0),

        /** Stage of the flow after the user's browser is redirected back from the provider, and the authorization code is exchanged for tokens. */
        EXCHANGE(1);

        private Step(int value)
        {
            m_intValue = value;
        }

        /**
         * Returns the enum value associated with the specified value.
         *
         * @param value The value whose enum constant is to be returned.
         * @return The enum value associated with the specified value, or the value
         * {@link #INVALID} if there is no value with the specified value.
         */
        public Step fromIntValueXml(int value)
        {
            // This is an instance method, so callers invoke it through a constant, as in
            // Step.INVALID.fromIntValueXml(n).
            for (Step step : values())
            {
                if (step.intValue() == value)
                    return (step);
            }

            return (INVALID);
        }

        /**
         * Returns the int value associated with this enum constant.
         *
         * @return The int value associated with this enum constant.
         */
        public int intValue()
        {
            return (m_intValue);
        }

        private final int m_intValue;
    }
    /**
     * Selects the contact/email attributes used as the default login_hint source.
     */
    private static final IdentityDataClassifier EMAIL_CLASSIFIER = new IdentityDataClassifier(IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL);

    /** Synchronization of the map. */
    private final ReadWriteLock m_loginHintMapLock = new ReadWriteLock();

    /** The authentication source. */
    private final IOpenIdAuthenticationSource m_authSource;

    /**
     * A per-configuration session key that holds the serialized State between the redirect and the
     * callback.
     */
    private final String m_stateKey;

    /** Maps authentication source identifier to the set of attribute names for the login_hint parameter. */
    private Map<String,Collection<? extends String>> m_loginHintAttrMap;

    /**
     * Constructs an instance of this class.
     *
     * @param config The contract configuration.
     * @param service The NIDP service object.
     * @param props The configuration properties.
     * @param authSourceRefs References to the authentication sources dedicated to this
     * class.
     *
     * @throws CoreInitializationException Thrown if a resource, such as an authentication
     * source, cannot be identified.
     */
    public OpenIdAuthenticationClass(
      CFGOpenIdAuthentication config, NIDPAuthenticationService service, Properties props,
      Collection<? extends AuthenticationSourceReference> authSourceRefs)
    throws CoreInitializationException
    {
        super(config, service, props, authSourceRefs);

        IOpenIdAuthenticationSource authSource = null;
        // Only the first referenced authentication source is used. It must implement
        // IOpenIdAuthenticationSource, or construction fails.
        AuthenticationSourceReference ref = getFirstAuthenticationSource();
        if (ref != null)
        {
            try { authSource = (IOpenIdAuthenticationSource)service.getConfigurationManager().
                    getAuthSource(ref.getId()); }
            catch (ClassCastException e)
            { throw (new CoreInitializationException("Unsupported authentication " +
                    "source implementation", e)); }
        }
        if (authSource == null)
        {
            throw (new CoreInitializationException(
                    "Unable to resolve authentication source reference"));
        }

        m_authSource = authSource;
        // The key depends only on the configuration, so the static existsAuthnRequest can
        // recompute it without an instance.
        m_stateKey = constructStateKey(getConfig());
    }

    private static String constructStateKey(CFGOpenIdAuthentication config)
    throws CoreInitializationException
    {
        // Key input is the configuration ID followed by the simple name of the configuration
        // class. Instances and the static check must build it identically.
        StringBuilder sb = new StringBuilder();
        sb.append(config.getId());
        sb.append(config.getClass().getSimpleName());
        String data = sb.toString();

        String hash;
        try { hash = HashDigests.hashDigest(data, HashAlgorithm.MD5); }
        catch (NoSuchAlgorithmException e)
        {
            // SHA-256 is used if MD5 is unavailable. Both paths must pick the same algorithm on a
            // given runtime for keys to match.
            try { hash = HashDigests.hashDigest(data, HashAlgorithm.SHA_256); }
            catch (NoSuchAlgorithmException e2)
            { throw (new CoreInitializationException("Unexpected error creating " +
                    "state key", e2)); }
        }

        return (hash);
    }

    /**
     * Indicates if the specified session contains authentication request data for any
     * instance of this class.
     *
     * @param session The session to be evaluated.
     * @param service The NIDP service object.
     *
     * @return {@code true} if the session is found to contain authentication request
     * data for this class, {@code false} otherwise.
     *
     * @throws CoreInitializationException Thrown if an error occurs examining the
     * configuration.
     */
    public static boolean existsAuthnRequest(NIDPSession session, NIDPAuthenticationService service)
      throws CoreInitializationException
    {
        // A missing configuration manager, configuration or authentication section means no
        // request can exist.
        if ((service.getConfigurationManager() == null) ||
            (service.getConfigurationManager().getConfiguration() == null) ||
            (service.getConfigurationManager().getConfiguration().getAuthentication() == null))
        { return (false); }

        for (CFGContractExecutable executable : service.getConfigurationManager().
                getConfiguration().getAuthentication().getContractExecutables())
        {
            // Only enabled OpenID configurations are checked.
            if (executable.isEnabled() && (executable instanceof CFGOpenIdAuthentication))
            {
                if (existsAuthnRequest(session, (CFGOpenIdAuthentication)executable))
                    return (true);
            }
        }

        return (false);
    }

    /**
     * Indicates if the specified session contains authentication request data for the
     * specified instance of this class.
     *
     * @param session The session to be evaluated.
     * @param config The configuration for the authentication class.
     *
     * @return {@code true} if the session is found to contain authentication request
     * data for the specified configuration, {@code false} otherwise.
     *
     * @throws CoreInitializationException Thrown if an error occurs examining the
     * state map.
     */
    public static boolean existsAuthnRequest(NIDPSession session, CFGOpenIdAuthentication config)
      throws CoreInitializationException
    {
        String stateKey = constructStateKey(config);

        // Every session data entry is searched, not just the current one.
        for (NIDPSessionData sessionData : session.getSessionData())
        {
            if (StringUtil.isDefined(sessionData.getGeneralData(stateKey)))
                return (true);
        }

        return (false);
    }

    protected IOpenIdAuthenticationSource getAuthSource()
    {
        return (m_authSource);
    }

    protected String getStateKey()
    {
        return (m_stateKey);
    }

    /**
     * Returns the authentication class type associated with this class.
     *
     * @return The authentication class type associated with this class.
     */
    public static AuthClassType getType()
    {
        return (AuthClassType.PASSWORD);
    }

    /**
     * Creates a new context for use in the initial call to
     * {@link #authenticate}. The caller provided context object is returned.
     *
     * @param context The existing authentication class context.
     *
     * @return An authentication class context suitable for the first call to
     * {@link #authenticate}.
     */
    protected AuthClassContext createClassContext(AuthClassContext context)
    {
        return (context);
    }

    /**
     * Performs authentication.
     *
     * @param authClassContext The authentication class context returned by
     * {@link #createClassContext()}, if this is the initial invocation of this method for
     * the specified request, or the authentication class context from the prior
     * {@code doAuthentication()} call for subsequent invocations.
     *
     * @return The authentication state.
     */
    protected AuthState doAuthenticate(AuthClassContext authClassContext)
    {
        // Any failure, whether CoreException or another Throwable, is recorded on the context and
        // ends in SHOW_PAGE_TERMINATE rather than propagating.
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();

        try
        {
            // The state is removed, not read, so a callback can be processed only once. After any
            // failure nothing is left in the session, and the next call starts again at AUTHORIZE.
            String stateStr = authClassContext.getSessionData().removeGeneralData(getStateKey());

            State state;
            // With no stored state the flow begins at AUTHORIZE. A stored state always
            // deserializes as EXCHANGE.
            if (!StringUtil.isDefined(stateStr))
                state = new State();
            else
                state = new State(stateStr);

            if (state.getStep() == Step.AUTHORIZE)
            {
                UriConstructor continueUrl = authClassContext.getContractContinueUrl();
                // Clears any earlier redirect, so that if building the request throws, no stale
                // redirect is left on the context.
                authClassContext.setRedirect(null);
                NameValuePairsEncoded stateData = new NameValuePairsEncoded(
                        OAuth2Constants.ENCODING_OUTER, OAuth2Constants.ENCODING_INNER, "&");
                // The raw nonce is twice the digest length, which is 64 random bytes for SHA-256.
                // It stays only in the session state.
                byte[] nonce = RandomUtil.generateRandomByteArray(NONCE_ALG.getDigestLength() * 2);
                stateData.add(PARAM_STEP, Integer.toString(state.getStep().intValue()));
                // Only the digest of the nonce travels in the state parameter. The callback
                // re-hashes the session copy and compares the two.
                stateData.add(PARAM_STATE_NONCE, Base64Url.encode(HashDigests.digest(nonce, NONCE_ALG)));
                state.setNonce(nonce);

                // In landing-page mode, the real continue URL goes inside the state as
                // redirect_uri. The provider is given this server's landing pad URL instead.
                if (getConfig().isUseLandingPage())
                {
                    stateData.add(new NameValuePair("redirect_uri", continueUrl.toString()));
                    continueUrl = ctx.getRequestInterfaceBaseUrl(1595);
                    continueUrl.appendPathComponent(OAuth2Protocol.getProtocolId()).appendPathComponent("landingpad");
                }

                // Returns null extra parameters when nothing applies.
                AuthCodeRequestData reqData = getAuthSource().getAuthCodeRequestData(continueUrl.toString(),
                        stateData.toString(), null, getAdditionalRequestParameters(authClassContext));

                authClassContext.setRedirect(reqData.getUri());
                // The source's request state must be set before serializing below, so that it is
                // available again for the code exchange.
                state.setAuthSourceData(reqData.getRequestState());

                // The state is stored only once the request has been built. A failure above leaves
                // the session without state.
                authClassContext.getSessionData().putGeneralData(getStateKey(), state.serialize());

                // The browser is sent to the provider. The next call for this request comes back
                // with step EXCHANGE.
                return (AuthState.SHOW_PAGE);
            }

            // Any provider 'error' parameter throws here, before the state or code is examined.
            handleErrorResponse(authClassContext);

            String stateParam = ctx.getParameter("state");
            NameValuePairsEncoded nvps = new NameValuePairsEncoded(OAuth2Constants.ENCODING_OUTER,
                    OAuth2Constants.ENCODING_INNER, "&", stateParam);
            byte[] nonce = null;
            // A missing nonce in the returned state leaves the value null, which fails the
            // comparison below.
            if (StringUtil.isDefined(nvps.getValue(PARAM_STATE_NONCE)))
            {
                try { nonce = Base64Url.decode(nvps.getValue(PARAM_STATE_NONCE)); }
                catch (IllegalArgumentException e)
                { throw (new CoreInvalidDataException("Invalid nonce in returned state")); }
            }
            // Binds the callback to the session that started the request. The returned value must
            // equal SHA-256 of the stored nonce.
            if (!Arrays.equals(HashDigests.digest(state.getNonce(), NONCE_ALG), nonce))
                throw (new CoreInvalidDataException("Returned state has incorrect nonce value"));

            String authCode = ctx.getParameter("code");
            if (!StringUtil.isDefined(authCode))
                throw (new CoreInvalidDataException("Missing authorization code in provider response"));

            // The 'iss' parameter is mandatory only when the provider metadata declares support
            // for it. When present, it must always equal the configured issuer.
            String iss = ctx.getParameter("iss");
            if (!StringUtil.isDefined(iss))
            {
                if (getAuthSource().getProviderMd().isAuthorizationResponseIssParameterSupported())
                    throw (new CoreInvalidDataException("Missing 'iss' parameter in provider response"));
            }
            else
            {
                if (!iss.equals(getAuthSource().getIssuer()))
                { throw (new CoreInvalidDataException("Issuer identified by 'iss' response parameter " +
                        "is not the expected value")); }
            }

            NIDPPrincipal principal;
            try
            {
                principal = getAuthSource().getPrincipal(
                  authClassContext.getSession(), new AuthCodeObjectIdentifier(
                  authCode, state.getAuthSourceData()));
            }
            catch (CoreException e)
            {
                // OAuth2 errors from the token exchange are turned into the provider-error
                // message. That handler always throws, so the rethrow below is reached only for
                // other causes.
                if (e.getCause() instanceof OAuth2ErrorException)
                    handleErrorResponse(authClassContext, (OAuth2ErrorException)e.getCause());
                throw (e);
            }
            authClassContext.setPrincipal(principal);

            // The configured target, if any, is pushed so the session continues there after
            // authentication.
            if (StringUtil.isDefined(getConfig().getTarget()))
                authClassContext.getSessionData().pushTarget(getConfig().getTarget());

            HasLogoutRedirect logoutRedirect = getAuthSource().getEndSessionEndpoint();
            if (logoutRedirect != null)
            {
                // In landing-page mode, logout also goes through the landing pad, keeping it
                // consistent with how login was routed.
                if (getConfig().isUseLandingPage())
                {
                    // create an OIDC logout redirect that directs the user to the NIDP landing pad.
                    OpenIdLogoutRedirect oidcLogoutRedirect = new OpenIdLogoutRedirect(logoutRedirect);
                    oidcLogoutRedirect.setUseLandingPad(true);
                    logoutRedirect = oidcLogoutRedirect;
                }

                authClassContext.putLogoutRedirect(logoutRedirect);
            }

            return (AuthState.AUTHENTICATED);
        }
        catch (CoreException e)
        {
            StackUtil.logThrowable("Error processing OpenID authentication", e,
                    authClassContext.getService().getLogging());

            ArrayList<LocalizableMessage> messages = new ArrayList<>();
            e.getLocalizableMessages(messages);
            // A CoreException that carries no end-user message gets the generic SSO-failure
            // message, wrapping the original as its cause.
            if (CollectionUtil.getFirst(messages) == null)
            {
                LocalizableMessage lm = new LocalizableMessage(authClassContext.getService(),
                        OIDPEndUserResDesc.SEND_SSO_FAILURE, OSPRequestContext.getThreadLocal().getLocale());
                e = new CoreException(lm, e);
            }
            authClassContext.setException(e);
        }
        catch (Throwable t)
        {
            StackUtil.logThrowable("Error processing OpenID authentication", t,
                    authClassContext.getService().getLogging());
            // Non-Core errors always show the fixed end-user message and are logged at SEVERE.
            authClassContext.setException(new CoreException(
                    new LocalizableMessage(authClassContext.getService(), "OSPENDUSER.114", 
                    OSPRequestContext.getThreadLocal().getLocale()),
                    new LoggableMessageBuilder("Unexpected error processing OpenID authentication").
                    level(Level.SEVERE).build(), t));
        }

        return (setErrorState(authClassContext, AuthState.SHOW_PAGE_TERMINATE, Collections.emptyList()));
    }

    /**
     * Returns a hash map of {@code String} names to {@code String} values that are to
     * be included as additional parameters in the authorization request.
     *
     * @param authClassContext The authentication class context for the current request.
     *
     * @return A hash map of {@code String} names to {@code String} values that are to
     * be included as additional parameters in the authorization request.
     *
     * @throws CoreExceptionWithOutcome Thrown if an unexpected error occurs generating
     * parameters.
     */
    protected Collection<? extends Map.Entry<? extends String, ? extends String>> getAdditionalRequestParameters(
      AuthClassContext authClassContext)
    throws CoreExceptionWithOutcome
    {
        Map<String,String> options = null;

        // A forced authentication asks the provider to re-authenticate with prompt=login.
        if (authClassContext.isForceAuth())
        {
            options = new HashMap<>();
            options.put("prompt", "login");
        }

        String loginHintAttr = getConfig().getLoginHintAttrName();
        // The attribute name "none", in any case, turns off attribute-based login_hint. An empty
        // or undefined name means the email attributes are searched instead.
        if (!"none".equalsIgnoreCase(loginHintAttr))
        {
            // The principal from the previous method takes precedence over the session principal.
            NIDPPrincipal loginHintPrinc = authClassContext.getPrincipalFromPreviousMethod();
            if (loginHintPrinc == null)
                loginHintPrinc = authClassContext.getSession().getPrincipal();

            if (loginHintPrinc == null)
            {
                // do nothing, as there is no user.
            }
            else
            {
                AttributeSourceValue attribute = null;

                if (StringUtil.isDefined(loginHintAttr))
                {
                    attribute = loginHintPrinc.getAttribute(authClassContext.getSession(), loginHintAttr);
                    if ((attribute == null) || attribute.isValueEmpty())
                    {
                        authClassContext.getService().getLogging().logFinest(
                                "Principal '" + loginHintPrinc.getUserIdentifier() +
                                "' has no value for the configured login_hint attribute '" + loginHintAttr + "'.");
                    }
                }
                else
                {
                    // Stops at the first email attribute the principal has. A found attribute with
                    // an empty value still stops the search, and no hint is added.
                    for (Iterator<? extends String> it = getEmailAttrNames(
                            authClassContext, loginHintPrinc).iterator();
                            it.hasNext() && (attribute == null); )
                    {
                        String attributeId = it.next();
                        attribute = loginHintPrinc.getAttribute(authClassContext.getSession(), attributeId);
                    }

                    if (attribute == null)
                    {
                        authClassContext.getService().getLogging().logFinest(
                                "Principal '" + loginHintPrinc.getUserIdentifier() +
                                "' has no email attribute value to be used for " +
                                "the login_hint parameter.");
                    }
                }

                if ((attribute != null) && !attribute.isValueEmpty())
                {
                    if (options == null)
                        options = new HashMap<>();
                    options.put("login_hint", attribute.getDataItemValue());
                }
            }
        }

        // The user ID typed into the login form is used only when no attribute-based login_hint
        // was set.
        if (getConfig().isPassThroughLoginHint() &&
            ((options == null) || !options.containsKey("login_hint")))
        {
            String loginId = OSPRequestContext.getThreadLocal().
                getParameter("Ecom_User_ID");
            if (StringUtil.isDefined(loginId))
            {
                if (options == null)
                    options = new HashMap<>();
                options.put("login_hint", loginId);
            }
        }

        // Configured request parameters override everything above, except prompt, whose values are
        // merged.
        if (!CollectionUtil.isEmpty(getConfig().getRequestParameters()))
        {
            if (options == null)
                options = new HashMap<>();

            for (Map.Entry<String, String> p : getConfig().getRequestParameters())
            {
                if ("prompt".equals(p.getKey()))
                {
                    // prompt can be multi-valued.
                    handlePrompt(options, p);
                }
                else
                {
                    // any others overwrite existing values.
                    options.put(p.getKey(), p.getValue());
                }
            }
        }

        // Returns null rather than an empty collection when no parameter applies.
        return ((options != null) ? options.entrySet() : null);
    }

    /**
     * Handles the prompt configuration. Since this parameter can be specified multiple
     * times, we need to handle concatenation and a deduplication as needed.
     *
     * @param promptValues The map of request parameter name-value pairs, which can be
     * updated to include the new prompt values.
     * @param newPrompts The new prompt parameter values which must be merged
     * to the request parameters.
     */
    protected void handlePrompt(Map<String, String> promptValues, Map.Entry<? extends String, ? extends String> newPrompts)
    {
        // The prompt request parameter is a space delimited, case sensitive list
        // of ASCII string values that specifies whether the Authorization Server
        // prompts the End-User for reauthentication and consent.
        //
        // We need to provide the mechanism to allow maintaining existing prompt
        // values from other prompt configurations, the auth request generator
        // and other classes.
        String prompt = promptValues.get(newPrompts.getKey());
        // An empty or absent existing prompt is replaced as is, including an empty new value.
        if (!StringUtil.isDefined(prompt))
        {
            promptValues.put(newPrompts.getKey(), newPrompts.getValue());
        }
        else
        {
            // LinkedHashSet drops duplicates while keeping first-seen order. For example, "login"
            // merged with "consent login" gives "login consent".
            Collection<String> merged = new LinkedHashSet<>(
                    CollectionUtil.getHashInitialCapacity(4));
            // Existing values are split on single spaces, while new values split on runs of
            // spaces.
            merged.addAll(Arrays.asList(prompt.split(" ")));
            if (StringUtil.isDefined(newPrompts.getValue()))
                merged.addAll(Arrays.asList(newPrompts.getValue().split(" +")));
            promptValues.put(newPrompts.getKey(), StringUtil.toSingleString(merged, " "));
        }
    }

    /**
     * Returns the collection of attribute names that will be used to find an email value
     * for a particular principal. The email value will be used to populate the login_hint
     * request parameter, which is optionally provided to the provider.
     *
     * @param authClassContext The authentication context.
     * @param loginHintPrinc The principal, whose authority and schema is to be used as
     * part of identifying the email attributes.
     * @return The attribute names, or an empty collection.
     *
     * @throws CoreExceptionWithOutcome Thrown if an unexpected error occurs retrieving
     * the attribute information.
     */
    protected Collection<? extends String> getEmailAttrNames(
      AuthClassContext authClassContext, NIDPPrincipal loginHintPrinc)
    throws CoreExceptionWithOutcome
    {
        // see if there is already a collection in the map
        try (ReadWriteLock.LockState lock = m_loginHintMapLock.lockForRead())
        {
            // Fast path under the read lock. The map is created lazily and keyed by the
            // principal's authority ID.
            if (m_loginHintAttrMap != null)
            {
                Collection<? extends String> attrNames =
                  m_loginHintAttrMap.get(loginHintPrinc.getAuthId());
                if (attrNames != null)
                    return (attrNames);
            }
        }

        // no collection, so need to go get one and add it to the map
        try (ReadWriteLock.LockState lock = m_loginHintMapLock.lockForWrite())
        {
            Collection<? extends String> attrNames = null;
            // The map is checked again under the write lock because another thread may have filled
            // the entry between the two locks.
            if (m_loginHintAttrMap == null)
                m_loginHintAttrMap = new HashMap<>(CollectionUtil.getHashInitialCapacity(4));
            else
                attrNames = m_loginHintAttrMap.get(loginHintPrinc.getAuthId());

            if (attrNames == null)
            {
                IAuthenticationSource loginHintAuthSrc = loginHintPrinc.getAuthority();
                // A principal with no authority caches an empty list, so the lookup is not
                // repeated. The login_hint then falls through to pass-through, if that is enabled.
                if (loginHintAuthSrc != null)
                    attrNames = loginHintAuthSrc.getSchema().getAttributes(EMAIL_CLASSIFIER);
                else
                    attrNames = Collections.emptyList();
                m_loginHintAttrMap.put(loginHintPrinc.getAuthId(), attrNames);
            }

            return (attrNames);
        }
    }

    /*========================================================================*/
    /* Error handling methods.                                               */
    /*========================================================================*/

    private void handleErrorResponse(AuthClassContext authClassContext)
    throws CoreException
    {
        // Does nothing when no 'error' parameter is present. Otherwise it always throws.
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        String error = ctx.getParameter("error");
        if (StringUtil.isDefined(error))
        {
            handleErrorResponse(authClassContext, error,
                    ctx.getParameter("error_description"),
                    ctx.getParameter("error_uri"));
        }
    }

    private void handleErrorResponse(AuthClassContext authClassContext, OAuth2ErrorException error)
    throws CoreException
    {
        String errorCode = error.getError();
        // A missing error code is logged as "unknown".
        if (!StringUtil.isDefined(errorCode))
            errorCode = "unknown";

        handleErrorResponse(authClassContext, errorCode,
                error.getErrorDescription(), error.getErrorUri());
    }

    /**
     * Always throws. Provider details go only to the log message, while the end user sees the
     * generic invalid-response message.
     */
    private void handleErrorResponse(AuthClassContext authClassContext,
      String error, String errorDescription, String errorUri)
    throws CoreException
    {
        StringBuilder buf = new StringBuilder(512);

        StringUtil.label(buf, "Error reported by remote OpenID Connect provider", 0);
        StringUtil.toString(buf, "Error", error, 1);
        StringUtil.toString(buf, "Description", errorDescription, 1);
        StringUtil.toString(buf, "URI", errorUri, 1);

        LoggableMessageBuilder builder = new LoggableMessageBuilder(buf.toString());

        LocalizableMessage message = new LocalizableMessage(authClassContext.getService(),
                OIDPEndUserResDesc.ERR_OAUTH2_INVALID_RESPONSE, OSPRequestContext.
                getThreadLocal().getLocale());

        throw (new CoreException(message, builder.build()));
    }

    /*========================================================================*/
    /* State                                                                 */
    /*========================================================================*/

    /**
     * Represents the state information for the session. Note that this
     * class assumes that the protection of the state data is managed
     * at the NIDP session level.
     */
    private static class State
    {
        /**
         * m_step is final: AUTHORIZE for a new state, EXCHANGE for a deserialized one.
         */
        private final Step                 m_step;
        private       String               m_authSourceData;
        private       byte[]               m_nonce;

        /** Create a new instance. */
        private State()
        {
            m_step = Step.AUTHORIZE;
        }

        /**
         * Create a new instance from the specified String.
         *
         * @param data  The String containing the state fields.
         *
         * @throws CoreInvalidDataException If the specified data is invalid.
         */
        private State(String data) throws CoreInvalidDataException
        {
            try
            {
                try (MemoryInputStream in = new MemoryInputStream(Base64Url.decode(data));
                     BinaryInputStream input = new BinaryInputStream(in))
                {
                    // The field order here must match serialize(): version, step, source data,
                    // nonce.
                    int version = input.read();
                    if (version != VERSION)
                    {
                        throw (new IllegalArgumentException(
                                "Unsupported version '" + version + '\''));
                    }

                    Step step = Step.INVALID.fromIntValueXml(input.read());
                    // Only a state saved at AUTHORIZE is accepted. A state already marked EXCHANGE
                    // is rejected, so it cannot be advanced twice.
                    if ((step == Step.INVALID) || (step == Step.EXCHANGE))
                        throw (new IllegalArgumentException("Invalid step value"));
                    m_step = Step.EXCHANGE;

                    setAuthSourceData(input.readString());
                    setNonce(input.readOctetString());
                }
            }
            catch (IOException | IllegalArgumentException e)
            {
                // Bad Base64, a short stream, or a wrong version or step all surface as
                // CoreInvalidDataException.
                throw (new CoreInvalidDataException("Error de-serializing state", e));
            }
        }

        /**
         * Returns the current step for this state.
         *
         * @return The current step for this state.
         */
        public Step getStep()
        {
            return (m_step);
        }

        /**
         * Returns the data associated with the authentication source.
         *
         * @return The data associated with the authentication source.
         */
        public String getAuthSourceData()
        {
            return (m_authSourceData);
        }

        /**
         * Sets the data associated with the authentication source.
         *
         * @param authSourceData the authentication data.
         */
        public void setAuthSourceData(String authSourceData)
        {
            m_authSourceData = authSourceData;
        }

        public byte[] getNonce()
        {
            return m_nonce;
        }

        public void setNonce(byte[] nonce)
        {
            m_nonce = nonce;
        }

        /**
         * Serializes the state data, BASE64 URL encoded.
         *
         * @return The serialized state data.
         *
         * @throws CoreException If an error occurs serializing the data.
         */
        public String serialize() throws CoreException
        {
            try (MemoryOutputStream out = new MemoryOutputStream())
            {
                try (BinaryOutputStream output = new BinaryOutputStream(out))
                {
                    // Version and step are each written as a single byte. Changing the layout
                    // requires a new VERSION.
                    output.write(VERSION);
                    output.write(getStep().intValue());
                    output.writeString(getAuthSourceData());
                    output.writeOctetString(getNonce());
                }
                catch (IOException e)
                {
                    throw (new CoreException(new LoggableMessageBuilder(
                            "Unexpected error serializing state").build(), e));
                }

                // The stored form is Base64URL text so that it fits in string session data.
                return (Base64Url.encode(out.toByteArray()));
            }
        }

        /**
         * Stored states whose version differs from this value are rejected on read.
         */
        private static final int VERSION = 1;
    }
}
