package internal.osp.oidp.service.profile.authentication;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionExpiringPassword;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.uri.UriConstructorFactoryImpl;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.framework.util.messages.MessageUtil;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.internal.AuthMethodType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthRequestContext;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.message.NIDPMessage;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPAuthentication;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPLocalAuthentication;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * {@link AuthenticateSessionProfile} implementation which executes an
 * Authentication Contract. First executes any Agents in the Contract, then
 * Authenticates local Authentication Methods.
 *
 */
public class ContractExecutionProfile extends AuthenticateSessionProfile {

    /**
     * Session general-data key for the once-only step-up notice, shared by
     * isMethodAlreadyFulfilled and conditionalStepUpNotify.
     */
    public static final String KEY_STEP_UP_NOTIFIED = "cxp.su.n";
    private final static String VALUE_STEP_UP_NOTIFIED = "true";

    /**
     * These element and attribute names are written into stored session data. Renaming any of them
     * stops existing entries from being read back.
     */
    private static final QName LEGACY_TAG_NAME = new QName("CPE", Namespace.NULL);
    private static final QName TAG_NAME = new QName("cx", Namespace.NULL);
    private static final String ATTR_REQUESTID = "rqid";
    private static final String ATTR_RETURNURL = "rurl";
    private static final String ATTR_AUTHENTICATED = "athed";

    /** The request id. This will be needed later on when we answer the request. */
    private String m_RequestID;
    /** URL to return to after the Contract has run. */
    private UriConstructorFactory m_ReturnUrlFactory;
    /**
     * Set by authenticateSession or restored from session data. It is written out by both
     * serializers.
     */
    private boolean m_Authenticated;
    /** The original request. Processing of this will be completed when we are done. */
    private AuthnRequest m_AuthnRequest;

    private AuthenticationContract m_Contract;
    private NIDPAuthnContext m_Context;


    /**
     *  Creates a profile to execute an Authentication Contract. Does not
     *  involve the Authentication request, but still sends the page on which
     *  the user will be sent to the authenticator when done.
     *
     * @param service the IDP runtime
     * @param contract the Authentication Contract to run
     * @param returnUrl the URL to redirect to when done
     * @param forceAuth the ForceAuth setting
     * @param processProxy true if proxying of Authentication requests is enabled.
     */
    public ContractExecutionProfile(NIDPAuthenticationService service,
            AuthenticationContract contract,
            String returnUrl,
            LoginProfile.ForceAuth forceAuth,
            boolean processProxy) {
        // No logging, at depth 0.
        this(service, contract, returnUrl, forceAuth, processProxy, LogMessageBuilder.NULL_INSTANCE, 0);
    }


    /**
     *  Creates a profile to execute an Authentication Contract. Does not
     *  involve the Authentication request, but still sends the page on which
     *  the user will be sent to the authenticator when done.
     *
     * @param service the IDP runtime
     * @param contract the Authentication Contract to run
     * @param returnUrl the URL to redirect to when done
     * @param forceAuth the ForceAuth setting
     * @param processProxy true if proxying of Authentication requests is enabled.
     * @param logger the logging message builder
     * @param depth the indent depth for the log message
     */
    public ContractExecutionProfile(NIDPAuthenticationService service,
            AuthenticationContract contract,
            String returnUrl,
            LoginProfile.ForceAuth forceAuth,
            boolean processProxy,
            LogMessageBuilder logger,
            int depth) {
        super(service);
        init(contract, null, returnUrl, forceAuth, processProxy, logger, depth);
    }


    /**
     * To be used in the case where a controlling profile has a pending request. Creates a
     * profile to execute an Authentication Contract.
     *
     * @param service the IDP runtime
     * @param contract the Authentication Contract to run
     * @param request the pending Authentication Request
     * @param returnUrl the URL to redirect to when done
     * @param forceAuth the ForceAuth setting
     * @param processProxy true if proxying of Authentication requests is enabled.
     * @param logger the logging message builder
     * @param depth the indent depth for the log message
     */
    public ContractExecutionProfile(NIDPAuthenticationService service,
            AuthenticationContract contract,
            AuthnRequest request,
            String returnUrl,
            LoginProfile.ForceAuth forceAuth,
            boolean processProxy,
            LogMessageBuilder logger,
            int depth) {
        super(service);
        // The request must not be null here. The provider's access policy is cast to
        // SPAccessPolicy without a check. Proxying needs both the caller's flag and the provider's
        // policy.
        TrustedProvider sp = request.getProvider();
        boolean allowProxing = false;
        if (sp != null) {
            SPAccessPolicy policy = (SPAccessPolicy) sp.getAccessPolicy();
            if (policy != null) {
                allowProxing = policy.getAllowProxying();
            }
        }
        init(contract, request, returnUrl, forceAuth, processProxy && allowProxing, logger, depth);
    }


    /**
     * Deserializes the proprietary 'CPE' element in the session table.
     *
     * @param element the session table element
     * @param service the singleton IDP runtime
     * @param contractId the ID of the current authentication contract
     * @param authnRequest the pending Authentication Request, or null
     * @param props unused properties
     * @return the new execution profile
     *
     * @throws CoreReflectionException when the profile cannot be instantiated
     *   from its class name
     */
    public static ContractExecutionProfile fromXml(
            Element element,
            NIDPAuthenticationService service,
            String contractId,
            AuthnRequest authnRequest,
            Properties props) throws CoreReflectionException {
        ContractExecutionProfile result = null;
        Element child = XMLUtil.getFirstElementByTagNameNS(element, LEGACY_TAG_NAME);
        if (null != child) {
            AuthenticationContract contract = null;
            if (StringUtil.isDefined(contractId)) {
                for (AuthenticationContract item : service.getConfigurationManager().getAuthenticationContracts()) {
                    if (null != item.getCard() && contractId.equals(item.getCard().getId())) {
                        contract = item;
                        break;
                    }
                }
            }
            // Passing false means a profile restored here never proxies. The contract stays null
            // when contractId is undefined or no card has that ID.
            result = new ContractExecutionProfile(service, child, contract, authnRequest, false);
        }
        return result;
    }

    /**
     * Deserializes the concise 'cx' element in the session table.
     *
     * @param service the singleton IDP runtime
     * @param element the session table element
     * @param contractId the ID of the current authentication contract
     * @param authnRequest the pending Authentication Request, or null
     * @return the new execution profile
     *
     * @throws CoreException when the profile cannot be deserialized
     */
    public static ContractExecutionProfile fromXmlConcise(
            NIDPAuthenticationService service,
            Element element,
            String contractId,
            AuthnRequest authnRequest) throws CoreException {
        ContractExecutionProfile result = null;
        Element child = XmlConciseUtil.getFirstElementByTagNameNS(element, TAG_NAME);
        if (null != child) {
            AuthenticationContract contract = null;
            if (StringUtil.isDefined(contractId)) {
                for (AuthenticationContract item : service.getConfigurationManager().getAuthenticationContracts()) {
                    if (null != item.getCard() && contractId.equals(item.getCard().getId())) {
                        contract = item;
                        break;
                    }
                }
            }
            // As in fromXml, proxying is off and the contract may be null. Null is returned when
            // there is no cx child.
            result = new ContractExecutionProfile(service, child, contract, authnRequest, false, true);
        }
        return result;
    }


    /**
     * Creates a contract execution profile from the element specified.
     *
     * @param element the XML element
     * @param service the singleton IDP runtime
     * @throws CoreReflectionException when the profile cannot be instantiated
     *   from its class name
     */
    protected ContractExecutionProfile(NIDPAuthenticationService service,
            Element element,
            AuthenticationContract contract,
            AuthnRequest authnRequest,
            boolean processProxy) throws CoreReflectionException {
        super(service, element);
        // Proxying stays off when there is no request, no provider, or a policy of another type.
        boolean allowProxying = false;
        TrustedProvider sp = null;
        if (null != authnRequest) {
            sp = authnRequest.getProvider();
        }
        if (sp != null) {
            AccessPolicy accessPolicy = sp.getAccessPolicy();
            if (accessPolicy instanceof SPAccessPolicy) {
                SPAccessPolicy saPolicy = (SPAccessPolicy) accessPolicy;
                allowProxying = saPolicy.getAllowProxying();
            }
        }

        Element child = XMLUtil.getFirstElementByTagNameNS(element, LEGACY_TAG_NAME);
        if (null != child) {
            init(contract, authnRequest,
                    XMLUtil.getAttributeNS(child, Namespace.NULL, ATTR_RETURNURL),
                    getForce(), processProxy && allowProxying, LogMessageBuilder.NULL_INSTANCE, 0);
            m_RequestID = XMLUtil.getAttributeNS(child, Namespace.NULL, ATTR_REQUESTID);
            setAuthenticated(XMLUtil.getBooleanAttributeNS(child, Namespace.NULL, ATTR_AUTHENTICATED, false));
        }
    }

    /**
     * Creates a contract execution profile from the concise element specified.
     *
     * @param element the XML element
     * @param service the singleton IDP runtime
     * @throws CoreException when the profile cannot be deserialized
     */
    protected ContractExecutionProfile(NIDPAuthenticationService service,
            Element element,
            AuthenticationContract contract,
            AuthnRequest authnRequest,
            boolean processProxy, boolean concise) throws CoreException {
        super(service, element, concise);
        boolean allowProxying = false;
        TrustedProvider sp = null;
        if (null != authnRequest) {
            sp = authnRequest.getProvider();
        }
        if (sp != null) {
            AccessPolicy accessPolicy = sp.getAccessPolicy();
            if (accessPolicy instanceof SPAccessPolicy) {
                SPAccessPolicy saPolicy = (SPAccessPolicy) accessPolicy;
                allowProxying = saPolicy.getAllowProxying();
            }
        }

        Element child = XmlConciseUtil.getFirstElementByTagNameNS(element, TAG_NAME);
        if (null != child) {
            init(contract, authnRequest,
                    XmlConciseUtil.getUriAttributeNS(child, Namespace.NULL, ATTR_RETURNURL),
                    getForce(), processProxy && allowProxying, LogMessageBuilder.NULL_INSTANCE, 0);
            m_RequestID = XmlConciseUtil.getAttributeNS(child, Namespace.NULL, ATTR_REQUESTID);
            setAuthenticated(XmlConciseUtil.getBooleanAttributeNS(child, Namespace.NULL, ATTR_AUTHENTICATED, false));
        }
    }

    /**
     * Returns the factory that will construct instances of the return URL.
     *
     * @return the factory
     */
    protected UriConstructorFactory getReturnUrlFactory() {
        return m_ReturnUrlFactory;
    }


    private void init(final AuthenticationContract contract,
            final AuthnRequest authnRequest,
            final String returnUrl,
            LoginProfile.ForceAuth forceAuth,
            final boolean processProxy,
            final LogMessageBuilder logger, final int depth) {
        // A null setting is treated as NO.
        if (forceAuth == null) {
            forceAuth = LoginProfile.ForceAuth.NO;
        }
        StringUtil.messageTerse(logger, "Initialize contract execution profile", depth);
        setContract(contract);
        if (returnUrl != null) {
            // Without a return URL there is no factory, and getReturnURL then returns null.
            m_ReturnUrlFactory = new UriConstructorFactoryImpl(returnUrl);
        } else {
            m_ReturnUrlFactory = null;
        }
        m_AuthnRequest = null;
        m_RequestID = null;
        if (authnRequest != null) {
            m_AuthnRequest = authnRequest;
            m_RequestID = authnRequest.getRequestID();
            // A request asking for ForceAuthn overrides the passed-in setting and upgrades it to
            // ALL.
            if (authnRequest.isForceAuthn()) {
                forceAuth = LoginProfile.ForceAuth.ALL;
            }
            setPassive(authnRequest.isPassive());
        }
        setForce(forceAuth);
        if (getForce() != LoginProfile.ForceAuth.NO) {
            if (getForce() == LoginProfile.ForceAuth.ALL || getForce() == LoginProfile.ForceAuth.LOCAL) {
                StringUtil.messageTerse(logger, "Forcing authentication to occur when contract executes", depth + 1);
            } else if (getForce() == LoginProfile.ForceAuth.STEP_UP) {
                StringUtil.messageTerse(logger,
                        "Performing step-up authentication when contract executes", depth + 1);
            }
        }
        // Proxying is enabled only when no forced authentication is in effect. With no contract,
        // null executables are passed.
        setExecutables(contract != null ? contract.getExecutables() : null,
                getForce() == LoginProfile.ForceAuth.NO && processProxy, logger, depth + 1);
    }

    public boolean isAtStartOfContract() {
        // True while no executable of the contract has been run yet.
        return getCounter() == 0;
    }

    @Override
    protected String getReturnURL() {
        if (m_ReturnUrlFactory == null) {
            return null;
        }
        // A new URL is built from the factory on every call, with the session ID appended.
        return getSessionData().appendIDToUrl(m_ReturnUrlFactory.newInstance()).toString();
    }

    @Override
    protected UriConstructorFactory getContractContinueFactory() {
        // The resulting URL has this shape: base URL, then
        // /app/contractcontinue?acAuthCardId=<card id>&exid=<executable id>, an optional
        // forceAuth, and the session ID. The contract must have a card.
        return new UriConstructorFactory() {
            @Override
            public UriConstructor newInstance() {
                String executableId = getExecutableId();
                UriConstructor result = OSPRequestContext.getThreadLocal()
                        .getRequestInterfaceBaseUrl(1595);

                result.appendPathComponent("app").appendPathComponent("contractcontinue");
                result.setQueryItem("acAuthCardId", new String[] { getContract().getCard().getId() });
                result.setQueryItem("exid", new String[] {executableId });

                // forceAuth is added only when it is not NO, so the resumed contract keeps the
                // same force mode.
                if (getForce() != LoginProfile.ForceAuth.NO)
                    result.setQueryItem("forceAuth", new String[] { getForce().toXml() });

                getSessionData().appendIDToUrl(result);

                return result;

            }
        };
    }

    @Override
    protected MethodProfile.FulfillState isMethodAlreadyFulfilled(
            AuthRequestContext context,
            ContractExecutable method) {
        // UNDEFINED when the method cannot check itself. Only an explicit FALSE vetoes the
        // session-based matches below.
        TernaryValue fulfilled = TernaryValue.UNDEFINED;
        if (method.canCheckFulfilled()) {
            final AuthClassContext authClassContext =
                    constructClassContext(context, method, null, getContract());

            fulfilled = method.isMethodFulfilled(getContract(), authClassContext)
                    ? TernaryValue.TRUE
                    : TernaryValue.FALSE;
        }
        /*
         *  The following covers a previous local login, or a login associated
         *  with a provider. Or maybe getting connected via force.
         */
        if (AuthMethodType.USER_AUTHENTICATE == method.getAuthMethodType()
                && (getSession().isMethodAuthenticated(method)
                || !getSession().mapEquivalentTrustedProviderAuthentications(
                        method).isEmpty())
                && (fulfilled != TernaryValue.FALSE)) {
            return MethodProfile.FulfillState.YES;
        }
        /*
         * HOST service logins don't do any authnz dup checking, so we only want
         * to sns for 2nd factor login, in the case of stepUp. Otherwise
         * executing a host contract causes a sns over and over with every
         * second factor using the host contract
         */
        if (getForce() == LoginProfile.ForceAuth.STEP_UP) {
            // User wants step-up
            // check for a local login of correct type in the session and execute the
            // method if needed
            if (fulfilled != TernaryValue.FALSE && AuthMethodType.USER_AUTHENTICATE == method.getAuthMethodType()
                    && getSession().isAuthMethodFulfilled(method.getAuthClassType(), true)) {
                return MethodProfile.FulfillState.YES;
            }
            // make sure we haven't already done this step up and need to issue
            // a notification, but only sns 2nd factor authn, otherwise
            // with host proxy contracts.
            if ((AuthMethodType.SECONDARY_AUTH == method.getAuthMethodType() || fulfilled == TernaryValue.FALSE)
                    && getContract().getStepUpNotification().isNotify()
                    && !VALUE_STEP_UP_NOTIFIED.equals(getSessionData().getGeneralData(KEY_STEP_UP_NOTIFIED))) {
                // The marker is stored before NOTIFY is returned, so the notice is shown at most
                // once per session data. conditionalStepUpNotify uses the same key.
                getSessionData().putGeneralData(KEY_STEP_UP_NOTIFIED, VALUE_STEP_UP_NOTIFIED);
                return MethodProfile.FulfillState.NOTIFY;
            }
        }
        return MethodProfile.FulfillState.NO;
    }

    /**
     * If it is time to notify the user for step up authentication, then set the state
     * in the session and return true
     * @param context The contract execution context
     * @return true if the user needs to be notified
     */
    public boolean conditionalStepUpNotify(AuthRequestContext context) {
        // parseBoolean accepts "true" in any letter case, while isMethodAlreadyFulfilled compares
        // exactly with VALUE_STEP_UP_NOTIFIED. Both treat the value this class stores as already
        // notified. The marker is set before the page is built.
        if (getContract().getStepUpNotification().isNotify()
                && !Boolean.parseBoolean(getSessionData().getGeneralData(KEY_STEP_UP_NOTIFIED))) {
            getSessionData().putGeneralData(KEY_STEP_UP_NOTIFIED, VALUE_STEP_UP_NOTIFIED);
            stepUpNotify(context);
            return true;
        }
        return false;
    }

    @Override
    protected void stepUpNotify(AuthRequestContext context) {
        context.setPageToShow(new PageToShow("stepup_notify"));
        String message;
        Locale locale = OSPRequestContext.getThreadLocal().getLocale();
        // Message precedence: the contract's configured message, then the resource string with the
        // user's domain, then the resource string for an unknown domain, and finally the literal
        // "Unknown".
        if (getContract().getStepUpNotification().getEnabledUserMessage() != null) {
            RequestSourceObject rso =
                    new RequestSourceObject(getService(), getRequest(), getSession(),
                            getSessionData());
            LocalizableMessage lmsg =
                    MessageUtil.getLocalizableMessage(
                            getContract().getStepUpNotification().getEnabledUserMessage(),
                            (IResourceKeyResolver) getService(), locale, rso);
            message = lmsg.getMessage((IResourceKeyResolver) getService(), locale);
        } else {
            String userDomain = getSessionData().getAuthEntityName(getService(), locale);
            if (!StringUtil.isDefined(userDomain)) {
                userDomain = ResourceManager.getInstance().getString((IResourceKeyResolver) getService(),
                        OIDPEndUserResDesc.STRING_UNKNOWN, locale);
                if (!StringUtil.isDefined(userDomain)) {
                    // no user domain?
                    userDomain = "Unknown";
                }
            }
            message = ResourceManager.getInstance().getString((IResourceKeyResolver) getService(),
                    OIDPEndUserResDesc.STEPUP_NOTIFY,
                    locale, new String[] { userDomain });
        }
        context.getPageToShow().addAttribute("msg", message);
        context.getPageToShow().addAttribute("oidp.use-continue-button", Boolean.TRUE);
    }

    /**
     * Returns the ID of the pending request, or null if no request is pending.
     *
     * @return the request ID of the pending request
     */
    public String getRequestID() {
        return m_RequestID;
    }

    /**
     * Returns the Contract over which this profile runs, or null if there is none.
     *
     * @return the Contract
     */
    public AuthenticationContract getContract() {
        return m_Contract;
    }

    /**
     * Returns the Authentication Context created from the executing Contract, or null.
     * If a session has already been authenticated, this will be null.
     * If this Contract has not yet executed, this will be null.
     *
     * @return the context
     */
    public NIDPAuthnContext getContext() {
        return m_Context;
    }

    /**
     * Returns the ID of the authentication card that is currently being used,
     * or null if there is none.
     *
     * @return the authentication card ID
     */
    public String getContractID() {
        String result = null;
        if (getContract() != null && getContract().getCard() != null) {
            result = getContract().getCard().getId();
        }
        return result;
    }

    /**
     * Returns the URI of the contract that is currently being executed, or
     * null if there is none.
     *
     * @return the contract URI
     */
    public String getContractUri() {
        String result = null;
        if (getContract() != null) {
            result = getContract().getUri();
        }
        return result;
    }

    protected boolean isAuthenticated() {
        return m_Authenticated;
    }


    private void setAuthenticated(boolean authenticated) {
        m_Authenticated = authenticated;
    }

    private void setContract(AuthenticationContract contract) {
        m_Contract = contract;
    }


    protected void setContext(NIDPAuthnContext context) {
        m_Context = context;
    }

    @Override
    protected void setMethodProperties(AuthClassContext methodContext) {
        super.setMethodProperties(methodContext);
        methodContext.setAuthnRequest(m_AuthnRequest);
        // The expire check is requested only when the contract names a password servlet.
        methodContext.setIsExpireCheck(getContract().getPasswordServlet() != null);
        // Only ALL sets the method's forceAuth. LOCAL does not, and STEP_UP is passed separately.
        methodContext.setForceAuth(getForce() == LoginProfile.ForceAuth.ALL);
        methodContext.setStepUpAuth(getForce() == LoginProfile.ForceAuth.STEP_UP);
        methodContext.setContract(getContract());
        ContractExecutable currentExecutable = getCurrentExecutable();
        // With no current executable, the context's executable is left as it is.
        if (currentExecutable != null) {
            methodContext.setContractExecutable(currentExecutable);
        }
    }

    public AuthState execute(NIDPSession session, NIDPSessionData sessionData,
            Properties props, boolean firstTime) {
        // Passes -1 as the executable index.
        return execute(session, sessionData, props, firstTime, -1);
    }

    public AuthState execute(NIDPSession session, NIDPSessionData sessionData,
            Properties props, boolean firstTime, int executableIndex)
    {
        AuthState authState;
        initRequest(session, sessionData, props);
        setFirstTime(firstTime);

        authState = exec(executableIndex);
        // The auth class is dropped unless it must persist, the same test exec uses to decide
        // whether to keep the execution in the session.
        if (getAuthClass() != null && !getAuthClass().mustPersist()) {
            resetAuthClass();
        }
        return authState;
    }

    protected AuthState exec(int executableNum) {
        // Captured before any method runs. It is true when the session was already authenticated
        // on entry, and then the re-authentication below runs with account-authenticate audit
        // events suppressed.
        final boolean restoreAudit = getSession().checkAuthenticated();
        AuthState returnState = AuthState.NOT_AUTHENTICATED;
        LogMessageBuilder logger = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogging());
        try {
            // Once the profile is authenticated, a later exec skips method execution and goes
            // straight to the IDP login check.
            if (!isAuthenticated()) {
                if (getService().getLogging().isLoggableInfo()) {
                    getService().getLogging().logInfo("Executing contract "
                            + getContract().getName());
                }
                AuthRequestContext methodContext = newRequestContext();
                for (AuthContextMethod method : getSessionData().getAuthMethods()) {
                    methodContext.addAuthMethod(method);
                }
                returnState = executeMethods(methodContext, getContract(), executableNum);
                StringUtil.labelTerse(logger, "Method execution result", 0);
                StringUtil.toStringTerse(logger, "Status", returnState, 1);
                // Written back after every run, whatever the result, so methods completed on this
                // request are still known when the contract resumes on a later one.
                getSessionData().setAuthMethods(methodContext.getAuthMethods());
                getSessionData().setFulfilledContractParameters(methodContext.getFulfilledContractParameters());
                if (returnState == AuthState.AUTHENTICATED) {
                    if (m_AuthnRequest != null) {
                        // ForceAuthn is switched off once the contract succeeds, so answering or
                        // re-processing the same request does not force a second login.
                        m_AuthnRequest.setForceAuthn(false);
                    }
                    // we have an executed contract
                    // now determine the session data to set from it
                    // we will define a principal if there was not one defined already.
                    if (getPrincipal() != null) {
                        StringUtil.toStringVerbose(logger, "Authenticated principal", getPrincipal().getUserName(), 1);
                    } else {
                        setDefaultPrincipal(logger, 1);
                    }
                    try {
                        validateIdentifiedPrincipal(logger, 1);
                    } catch (Throwable ce) { /** ignore */ }

                    if (restoreAudit) {
                        getService().getLogging().suppressAudit(
                                AuditEventFilterFactory
                                        .newExcludeFilter(new XdasTaxonomy[] { XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT }));
                    }
                    // The finally block clears the stored methods and lifts the audit suppression
                    // even if authentication throws, so neither carries over into a later request.
                    try {
                        returnState = authenticateSessionByContract(
                                getSessionData().getAuthMethods(),
                                getSessionData().getFulfilledContractParameters(),
                                logger, 1);
                    } finally {
                        getSessionData().clearAuthMethods();
                        if (restoreAudit) {
                            getService().getLogging().unsuppressAudit();
                        }
                    }
                } else {
                    switch (returnState) {
                    // With a page, CONTRACT_CONTINUE becomes SHOW_PAGE and the page carries the
                    // continue URL. Without a page it stays CONTRACT_CONTINUE. Either way it falls
                    // through to the persistence step, and for the second case the
                    // CONTRACT_CONTINUE branch further down pushes the continue URL as a target.
                    case CONTRACT_CONTINUE:
                        if (methodContext.getPageToShow() != null) {
                            methodContext.getPageToShow().addAttribute(
                                    "url",
                                    getContractContinueFactory().newInstance().toString());
                            returnState = AuthState.SHOW_PAGE;
                        }
                    case HANDLED_REQUEST:
                    case SHOW_PAGE:
                        // keep this execution in the session so it can be resumed
                        if (getAuthClass() != null && getAuthClass().mustPersist()) {
                            getSessionData().setContractExecution(this);
                        }
                        break;
                    // The execution is reset and stored before the 303 to /app/login. The contract
                    // then starts again from its first executable with constraints re-checked, and
                    // the card and contract IDs of the current request are kept on the login URL.
                    case RESTART_AUTHENTICATION:
                    {
                        // save the state and re-start, methods and auth constraints will be re-run/re-checked
                        resetExecution();
                        getSessionData().setContractExecution(this);
                        UriConstructor login = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
                        login.appendPathComponent("app").appendPathComponent("login");
                        methodContext.getSessionData().appendIDToUrl(login);
                        String contractCardId = OSPRequestContext.getThreadLocal().getParameter("acAuthCardId");
                        if (StringUtil.isDefined(contractCardId)) {
                            login.setQueryItem("acAuthCardId", new String[] { contractCardId });
                        }
                        String contractId = OSPRequestContext.getThreadLocal().getParameter("contractId");
                        if (StringUtil.isDefined(contractId)) {
                            login.setQueryItem("contractId", new String[] { contractId });
                        }
                        // not a first run, so that the login keeps the failure message copied to the session
                        login.setQueryItem("first", new String[] { Boolean.FALSE.toString() });
                        UIResponder.redirectResponse(303,
                                login);
                        returnState = AuthState.HANDLED_REQUEST;
                    }
                    break;
                    default:
                    }
                    // Every page, redirect, error or top-display outcome is reported as
                    // HANDLED_REQUEST, because the response has already been chosen here.
                    if (returnState == AuthState.SHOW_PAGE || returnState == AuthState.SHOW_PAGE_TERMINATE) {
                        if (methodContext.getPageToShow() != null) {
                            getContract().applyBrandingOverride();
                            // The message the method left on the session shows on its page and is
                            // taken out here, as the session is written before the page is.
                            NIDPMessage message = getSession().getMessage();
                            getSession().setMessage(null);
                            if (message != null && methodContext.getPageToShow().getAttribute("usermessage") == null) {
                                methodContext.getPageToShow().addAttribute("usermessage", message.getUserMessage());
                            }
                            UIResponder.jspResponse(methodContext.getPageToShow());
                            StringUtil.messageTerse(logger, "UI responder set to page response", 1);
                        } else if (methodContext.getRedirect() != null) {
                            UIResponder.redirectResponse(
                                    303,
                                    methodContext.getRedirect());
                            StringUtil.toStringTerse(logger, "UI responder set to redirect",
                                    methodContext.getReturnUrl(), 1);
                        } else if (getSession().getMessage() != null) {
                            // An error the method left for the user (showError): the return URL would
                            // run the refusing method again, in a loop, so the error page shows it,
                            // its link going on to the return URL.
                            NIDPMessage message = getSession().getMessage();
                            getSession().setMessage(null);
                            PageToShow page = new PageToShow("err");
                            page.addAttribute("usermessage", message.getUserMessage());
                            page.addAttribute("url", getReturnURL());
                            UIResponder.jspResponse(page);
                        } else {
                            UIResponder.topDisplay(getReturnURL());
                        }
                        returnState = AuthState.HANDLED_REQUEST;
                        StringUtil.toStringTerse(logger, "Returned status", returnState, 1);
                    } else if (returnState == AuthState.HANDLED_REQUEST) {
                        if (getService().getLogging().isLoggableInfo()) {
                            getService().getLogging().logInfo("Contract "
                                    + getContract().getName()
                                    + " requires additional interaction.");
                        }
                    }
                    else if (returnState == AuthState.CONTRACT_CONTINUE) {
                        getSessionData().pushTarget(getContractContinueFactory().newInstance().toString());
                        returnState = AuthState.HANDLED_REQUEST;
                        StringUtil.toStringTerse(logger, "Returned status", returnState, 1);
                    } else if (returnState == AuthState.PWD_EXPIRED) {
                        returnState = AuthState.CANCEL;
                        StringUtil.toStringTerse(logger, "Returned status", returnState, 1);
                    } else {
                        CoreException authEx = null;
                        if (methodContext.getException() != null) {
                            authEx = methodContext.getException();
                        }
                        logFailure(getContract().getName(), getContract().getUri(),
                                getCurrentExecutable() != null ? getCurrentExecutable().getName() : null, authEx);
                        // Only CANCEL is answered back to the requester. Other failure states are
                        // logged and returned unchanged.
                        if (returnState == AuthState.CANCEL) {
                            StringUtil.toStringTerse(logger, "Returned status", returnState, 1);
                            returnState = returnFromAuthnRequest(returnState, logger, 1);
                        }
                    }
                    // Every outcome other than AUTHENTICATED returns here. Only a successful run,
                    // or a profile that was already authenticated, reaches the IDP login check and
                    // the reply to the pending request.
                    return returnState;
                }
            } else {
                StringUtil.messageTerse(logger, "Already authenticated", 0);
                returnState = AuthState.AUTHENTICATED;
            }
            if (isAuthenticated()) {
                // When setIDPLogin reports more work, the execution is stored in the session so
                // the next request resumes it.
                if (setIDPLogin()) {
                    // We aren't done yet.
                    if (getService().getLogging().isLoggableInfo()) {
                        getService().getLogging().logInfo("Contract "
                                + getContract().getName() + " requires additional interaction.");
                    }
                    getSessionData().setContractExecution(this);
                    returnState = AuthState.HANDLED_REQUEST;
                    StringUtil.toStringTerse(logger, "Returned status", AuthState.CANCEL, 1);
                    return returnState;
                }
            }
            // Contract parameters are cleared and the main JSP is set only while the state is
            // still AUTHENTICATED. A redirect to the requester turns the state into
            // HANDLED_REQUEST and skips both.
            returnState = returnFromAuthnRequest(returnState, logger, 1);
            if (returnState == AuthState.AUTHENTICATED) {
                getSessionData().clearContractParameters();
                if (getContract().getMainJSP() != null) {
                    getSession().setMainJSP(getContract().getMainJSP());
                }
            }
            return returnState;
        } finally {
            if (logger != null) {
                logger.close();
            }
        }
    }

    /**
     * The state is returned unchanged for a temporary session, when no request is pending, when a
     * password-expiry servlet is due, or when "notop" is true. A committed response or a redirect
     * to the requester yields HANDLED_REQUEST.
     */
    private AuthState returnFromAuthnRequest(
            AuthState returnState, LogMessageBuilder logger, final int depth) {
        if (getSession().getType() == NIDPSession.SessionType.TEMPORARY) {
            StringUtil.labelTerse(logger, "Cannot, and should not, redirect with a temporary session", depth);
            StringUtil.toStringTerse(logger, "Status", returnState, depth + 1);
        } else if (m_AuthnRequest == null
                || (getPasswordException() != null && getContract().getPasswordServlet() != null)) {
            StringUtil.labelTerse(logger, "No pending request OR going to password expired servlet", depth);
            StringUtil.toStringTerse(logger, "Status", returnState, depth + 1);
        } else if (Boolean.parseBoolean(getRequest().getParameter("notop"))) {
            StringUtil.labelTerse(logger, "Automated tests flag set, not doing redirect", depth);
            StringUtil.toStringTerse(logger, "Status", returnState, depth + 1);
        } else {
            // If the response is already committed, don't send the response
            // again; answer HANDLED_REQUEST instead.
            if (getResponse().isCommitted()) {
                StringUtil.labelTerse(logger, "The response is already committed", depth);
                StringUtil.toStringTerse(logger, "Contract status", returnState, depth + 1);
                returnState = AuthState.HANDLED_REQUEST;
                StringUtil.toStringTerse(logger, "Resulting status", returnState, depth + 1);
            } else {
                // The redirect goes to the SSO URL of the requester's me descriptor, with the
                // session ID appended.
                String meUrl = getSessionData().appendIDToUrl(
                        m_AuthnRequest.getMeDescriptor().getSSO()).toString();
                StringUtil.toStringVerbose(logger, "Me descriptor URL", meUrl, depth);
                UIResponder.topDisplay(meUrl);
                StringUtil.labelTerse(logger, "Redirecting to the original URL", depth);
                StringUtil.toStringTerse(logger, "Contract status", returnState, depth + 1);
                returnState = AuthState.HANDLED_REQUEST;
                StringUtil.toStringTerse(logger, "Resulting status", returnState, depth + 1);

            }
        }
        return returnState;
    }

    /**
     * Sets up a local authentication, and associates it with the authentication request.
     *
     * @param methods the Authentication Methods that have been executed
     * @param fulfilledAuthParams the fulfilled contract parameters
     * @param logger the logging mechanism
     * @param depth the indent depth
     * @return the result of authenticating the session, or SHOW_PAGE if
     * there is no principal.
     */
    private AuthState authenticateSessionByContract(Collection<? extends AuthContextMethod> methods,
            Map<? extends String, ? extends String> fulfilledAuthParams, LogMessageBuilder logger, int depth) {
        // With no principal, an error page is set, the OSPENDUSER.115 message is left on the
        // session, and SHOW_PAGE is returned.
        if (getPrincipal() == null) {
            StringUtil.labelTerse(logger, "Authenicate session by contract", depth);
            StringUtil.messageTerse(logger, "No principal", depth + 1);
            StringUtil.messageTerse(logger, "Cannot authenticate", depth + 1);
            getSession().setMessage(
                    new NIDPMessage(
                            new LocalizableMessage((IResourceKeyResolver) getService(), "OSPENDUSER.115",
                                    OSPRequestContext.getThreadLocal().getLocale()).getMessage(
                                    (IResourceKeyResolver) getService(), OSPRequestContext.getThreadLocal().getLocale())),
                    logger, depth + 1);
            PageToShow pageToShow = new PageToShow("err");
            UIResponder.jspResponse(pageToShow);
            return AuthState.SHOW_PAGE;
        }

        // Stays empty when the contract has no card. Otherwise it is the card's image alt text for
        // this request.
        String authCardId = "";

        if (null != getContract().getCard()) {
            authCardId = getContract().getCard().getImageAltText(getRequest());
        }

        NIDPLocalAuthentication localAuthentication = new NIDPLocalAuthentication(
                getService(), getPrincipal().getGuid(),
                authCardId, logger, depth);

        // The context is set before it is attached to the request and the local authentication, so
        // getContext is non-null from here on.
        setContext(new NIDPAuthnContext(getService(),
                    getContract(), methods, fulfilledAuthParams));
        StringUtil.toStringVerbose(logger, "Profile", getClass().getSimpleName(), depth);
        StringUtil.toStringLogDateVerbose(logger, "Authentication instant",
                getContext().getAuthnInstant(), 1);
        // Add requested types if acting as proxy
        if (getSessionData().getProxiedRequest() != null) {
            getContext().setRequestedAuthenticationTypes(
                    getSessionData().getProxiedRequest().getRequestedClasses());
        }
        if (m_AuthnRequest != null) {
            m_AuthnRequest.setAuthenticatedContext(getContext());
        }
        localAuthentication.addAuthnContext(getContext(), logger, 2);
        return authenticate(localAuthentication);
    }

    /**
     * Authenticates the session using the local authentication.
     * @param contractAuthentication the local authentication
     */
    @Override
    protected void authenticateSession(NIDPAuthentication contractAuthentication) {
        getSession().authenticate(contractAuthentication, getPrincipal(), getCredentials());
        // Marks the profile authenticated, so later exec calls skip method execution and
        // serialization records the flag.
        setAuthenticated(true);
        getSessionData().removeGeneralData("lp.fbci");
        if (getConsumedTenantAuth() != null) {
            getSession().addConsumedTenantAuthentication(getConsumedTenantAuth());
        }
    }

    /**
     * Checks for an expiring password, sending appropriate messages if the
     * password has expired. Page response is set if the password has expiring
     * in any manner.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param session the current session
     * @param returnUrl the value substituted for a &lt;RETURN_URL&gt; query item
     * @return true if password is expiring or otherwise in an exceptional case,
     *   false if normal processing can continue.
     */
    public boolean handledExpiredPwd(HttpServletRequest request, HttpServletResponse response,
            NIDPSession session, String returnUrl) {
        if (getPasswordException() != null && getContract().getPasswordServlet() != null) {

            GenericURI passwordServletUri = new GenericURI(getContract().getPasswordServlet());
            // EMPTY_LIST is used only when there are no query items, so the loop never adds to it.
            @SuppressWarnings("unchecked")
            final Collection<String[]> parameters = passwordServletUri.getQueryItems().isEmpty()
                    ? Collections.EMPTY_LIST
                    : new ArrayList<String[]>();
            for (Map.Entry<String, ? extends Iterable<String>> entry
                    : passwordServletUri.getQueryItems().entrySet()) {
                // Only the first value of each query item is used.
                String[] parameter = new String[] {
                        entry.getKey(), CollectionUtil.getFirst(entry.getValue()) };
                // Placeholders are replaced with the expiring principal's user ID, store name, or
                // the returnUrl argument. For example, "?u=<USERID>&r=<RETURN_URL>" with user ID
                // "u1" and return URL "/a" gives u=u1 and r=/a. A placeholder stays literal when
                // its source is null.
                if ("<USERID>".equals(parameter[1])) {
                    if (getExpirePrincipal() != null) {
                        parameter[1] = getExpirePrincipal().getUserIdentifier();
                    }
                } else if ("<STOREID>".equals(parameter[1])) {
                    if (getExpirePrincipal() != null) {
                        parameter[1] = getExpirePrincipal().getAuthorityName();
                    }
                } else if ("<RETURN_URL>".equals(parameter[1])) {
                    if (returnUrl != null) {
                        parameter[1] = returnUrl;
                    }
                }
                // Items whose value fails StringUtil.isDefined are dropped.
                if (StringUtil.isDefined(parameter[1])) {
                    parameters.add(parameter);
                }
            }

            PageToShow pageToShow = new PageToShow("expiredpwd");
            Throwable cause = getPasswordException().getCause();
            // An expired password takes precedence over the grace-login count.
            if (isPasswordExpired()) {
                pageToShow.addAttribute("expired", Boolean.TRUE);
            } else if (cause instanceof JNDIExceptionExpiringPassword) {
                final int grace = ((JNDIExceptionExpiringPassword) cause).getGraceLoginRemainingCount();
                pageToShow.addAttribute("graceLogins", Integer.valueOf(grace));
            }
            if (getContract().getShowPasswordServletUI()) {
                pageToShow.addAttribute("showUI", Boolean.TRUE);
            }
            pageToShow.addAttribute("parmlist", parameters);
            pageToShow.addAttribute("url", getContract().getPasswordServlet());
            // A return URL must have been given, because m_ReturnUrlFactory is used here without a
            // check.
            pageToShow.addAttribute("authUrl",
                    m_ReturnUrlFactory.newInstance().toString());
            UIResponder.jspResponse(pageToShow);
            return true;
        }
        return false;
    }

    /**
     * Serializes this execution profile.
     *
     * @param element the session table element
     * @param messages unused properties
     */
    public void toXML(Element element, Properties messages) {
        try {
            // Legacy format. The context and the superclass state are nested inside the CPE child,
            // which is where the deserializing constructor reads them.
            Element child = XMLUtil.appendChildNS(element, LEGACY_TAG_NAME);
            XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_REQUESTID, m_RequestID);
            String value = null;
            if (m_ReturnUrlFactory != null) {
                value = m_ReturnUrlFactory.newInstance().toString();
            }
            XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_RETURNURL, value);
            // false is the default, matching the default used when the attribute is read.
            XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_AUTHENTICATED, isAuthenticated(), false);
            if (null != getContext()) {
                getContext().toXML(child);
            }
            super.toXML(child);
        } catch (Exception ignore) {
        }
    }

    @Override
    public Element toXmlConcise(Element element) throws XmlTransformException, CoreException {
        // Concise format, read back by fromXmlConcise from the cx child.
        Element child = XmlConciseUtil.appendChildNS(element, TAG_NAME);
        XmlConciseUtil.setAttributeNS(child, Namespace.NULL, ATTR_REQUESTID, m_RequestID);
        String value = null;
        if (m_ReturnUrlFactory != null) {
            value = m_ReturnUrlFactory.newInstance().toString();
        }
        // Written as a URI attribute, to match getUriAttributeNS on the read side.
        XmlConciseUtil.setUriAttributeNS(child, Namespace.NULL, ATTR_RETURNURL, value);
        XmlConciseUtil.setAttributeNS(child, Namespace.NULL, ATTR_AUTHENTICATED, isAuthenticated(), false);
        if (null != getContext()) {
            getContext().toXmlConcise(child);
        }
        super.toXmlConcise(child);
        return child;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int depth) {
        StringBuilder builder = super.buildString(sb, depth);
        StringUtil.toString(builder, "Request Id", getRequestID(), depth + 1);
        if (getReturnUrlFactory() != null) {
            StringUtil.toString(builder, "Return URL", getReturnUrlFactory().newInstance().toString(), depth + 1);
        }
        StringUtil.toString(builder, "Authenticated", Boolean.valueOf(isAuthenticated()), depth + 1);
        StringUtil.toString(builder, getContract(), depth + 1);
        return builder;
    }
}
