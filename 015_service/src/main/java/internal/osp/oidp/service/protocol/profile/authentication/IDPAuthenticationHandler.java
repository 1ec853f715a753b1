/*
 * Consumes an identity provider's authentication response and hands it on to a login page. execute
 * first exits on a missing response, a Cancel.ux request parameter or a pending redisplay state.
 * It verifies the response only on a pass with no recorded state, has the subclass read the
 * assertion, and gathers attributes once. Then forwardAssertion stores HMAC-keyed trusted data in
 * the session data and renders the authforward page, with the assertion as a Bearer credential.
 * Protocol-specific work lives in the abstract methods, and allDone closes each normal exit except
 * a handled refresh failure.
 */
package internal.osp.oidp.service.protocol.profile.authentication;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.uri.UriConstructorFactoryImpl;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.assertion.AssertionAttribute;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.authentication.AuthRequestContext;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.profile.authentication.AuthenticateSessionProfile;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.protocol.AuthnResponse;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedIdentityProvider;
import internal.osp.oidp.service.protocol.provider.policy.IDPAccessPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPAuthentication;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.RefreshableTrustedProviderAuthentication;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;


public abstract class IDPAuthenticationHandler<M extends MeProvider, AP extends IDPAccessPolicy, RQ extends AuthnRequest,
        RS extends AuthnResponse>
        extends AuthenticateSessionProfile
{
    /**
     * Session general-data key under which forwardAssertion stores the serialized trusted forward
     * data; the key is the simple class name plus a fixed suffix.
     */
    public static final String NAME_TRUSTED_DATA =
            IDPAuthenticationHandler.class.getSimpleName() + ".fwdtd";

    public static final String FEDERATE_IDENTITY_EVENT_NAME = "FederateIdentity";

    public static final String MSG_TEMPLATE = "Federate identity {0} using {1}";

    /**
     * Progress marker for execute: NO_STATE makes it verify the response, a state before
     * GOT_ATTRIBUTES makes it gather attributes, and allDone moves it to DONE.
     */
    protected enum ExecutionState
    {
        NO_STATE(0), GOT_ATTRIBUTES(1), DONE(7);

        private final int m_intValue;


        ExecutionState(int intValue)
        {
            m_intValue = intValue;
        }

        public int intValue()
        {
            return m_intValue;
        }

        /**
         * Compares by the integer codes, not by declaration order, so NO_STATE(0) is before
         * GOT_ATTRIBUTES(1), and DONE(7) is before neither.
         */
        public boolean isBefore(ExecutionState state)
        {
            return intValue() < state.intValue();
        }
        
        /**
         * Falls back to NO_STATE when no constant has the given code: fromInt(7) gives DONE, while
         * fromInt(3) gives NO_STATE, which makes the handler start over.
         */
        public static ExecutionState fromInt(int state)
        {
            ExecutionState match = NO_STATE;
            
            for (ExecutionState candidate: values())
            {
                if (candidate.intValue() == state)
                {
                    match = candidate;
                    break;
                }
            }
            return match;
        }
    }

    /**
     * Attributes received from the assertion, in arrival order. Only addAttribute appends to this
     * list, and others see it through the read-only view from getAttributes.
     */
    private final Collection<AssertionAttribute> m_attributes = new ArrayList<AssertionAttribute>();
    private ExecutionState m_state;
    /**
     * AuthState.INVALID means no redisplay is pending; execute returns any other value at once as
     * the final disposition.
     */
    private AuthState m_redisplayState;

    private TrustedIdentityProvider m_trustedIdp;
    
    private final M m_me;
    private final RS m_authnResponse;
    private final RQ m_authnRequest;
    private AP m_policy;
    private AuthenticationContract m_contract;


    protected abstract ProtocolDescriptor<?> getProtocolDescriptor();

    protected abstract NIDPIdentity getAssertionIdentity();

    /**
     * Called by extractIdpAuthentication with getExpiration(), and the result is serialized into
     * the idpauth page attribute.
     */
    protected abstract TrustedProviderAuthentication getTrustedProviderAuthentication(long assertionExpiration);

    protected abstract String getIdentityID();

    protected abstract String getIssuer();

    protected abstract long getExpiration();
    
    /**
     * Called on every execute pass that gets past verification, before attributes are gathered and
     * the assertion is forwarded.
     */
    protected abstract void getDataFromAssertion()
        throws CoreException;

    protected abstract String getBinding();
    
    /**
     * A false return or a CoreException both count as failure in verifyAssertion, which then tries
     * the passive-refresh recovery before failing.
     */
    protected abstract boolean verifyResponse()
        throws CoreException;
    
    public abstract String getSerializationBundle();
    
    public abstract byte[] extractAssertion()
        throws CoreException;

    /**
     * May return an empty array; forwardAssertion then leaves out the idpid page attribute.
     */
    public abstract byte[] extractIdentity()
        throws CoreException;

    /**
     * Looks up the contract for the given role from the configuration manager, and starts with no
     * execution state and no pending redisplay.
     */
    protected IDPAuthenticationHandler(NIDPAuthenticationService service, String contractRole,
            M me, RQ authnRequest, RS authnResponse)
    {
        super(service);
        m_me = me;
        m_authnRequest = authnRequest;
        m_authnResponse = authnResponse;
        setContract(getService().getConfigurationManager()
                .getAuthenticationContract(contractRole));
        setState(ExecutionState.NO_STATE);
        setRedisplayState(AuthState.INVALID);
    }

    @Override
    protected void authenticateSession(NIDPAuthentication authentication)
    {}

    @Override
    protected void stepUpNotify(AuthRequestContext authnRequestContext)
    {}

    protected AuthenticationContract getContract()
    {
        return m_contract;
    }

    protected void setContract(AuthenticationContract contract)
    {
        m_contract = contract;
    }
    
    /**
     * Applies only when no contract is set yet and the trusted IDP names a contract id. The lookup
     * result is stored even when it is null, so the contract can stay null, and the finer-level
     * log happens only when a contract was found.
     */
    protected void setUnsolicitedAuthContract()
    {
        if (getContract() == null && getTrustedIdp() != null
                && StringUtil.isDefined(getTrustedIdp().getContractId()))
        {
            AuthenticationContract contract = getService()
                    .getAuthenticationManager().getContractById(getTrustedIdp().getContractId());

            if (contract != null)
            {
                if (getService().getLogging().isLoggableFiner())
                {
                    try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST,
                            getService().getLogging()))
                    {
                        StringUtil.labelTerse(logMsg, "Contract for unsolicited IDP authentication", 0);
                        StringUtil.toStringTerse(logMsg, "Identifier", contract.getId(), 1);
                        StringUtil.toStringVerbose(logMsg, "Description", contract.getLoggableName(), 1);
                    }
                }
            }
            setContract(contract);
        }
    }

    protected ExecutionState getState()
    {
        return m_state;
    }

    protected void setState(ExecutionState state)
    {
        m_state = state;
    }

    protected AuthState getRedisplayState()
    {
        return m_redisplayState;
    }

    protected void setRedisplayState(AuthState state)
    {
        m_redisplayState = state;
    }

    protected Collection<? extends AssertionAttribute> getAttributes()
    {
        return Collections.unmodifiableCollection(m_attributes);
    }

    protected AssertionAttributeMap getAttributeMap()
    {
        return getPolicy() == null ? null : getPolicy().getAttributeMap();
    }

    protected TrustedIdentityProvider getTrustedIdp()
    {
        return m_trustedIdp;
    }

    protected void setTrustedIdp(TrustedIdentityProvider idp)
    {
        m_trustedIdp = idp;
    }
    
    protected AP getPolicy()
    {
        return m_policy;
    }
    
    protected void setPolicy(AP idpPolicy)
    {
        m_policy = idpPolicy;
    }
    
    public RQ getAuthnRequest()
    {
        return m_authnRequest;
    }
    
    protected RS getAuthnResponse()
    {
        return m_authnResponse;
    }

    protected M getMeProvider()
    {
        return m_me;
    }

    /**
     * Builds the assertion consumer URL: the protocol descriptor's path plus
     * "spassertion_consumer", with the session data's ID appended. The contract-continue factory
     * below is built from this same URL.
     */
    @Override
    protected String getReturnURL()
    {
        UriConstructor url = getProtocolDescriptor().getPath()
                .appendPathComponent("spassertion_consumer");
        return getSessionData().appendIDToUrl(url).toString();
    }

    @Override
    protected UriConstructorFactory getContractContinueFactory()
    {
        return new UriConstructorFactoryImpl(getReturnURL());
    }

    /**
     * Base version gathers nothing and reports success; execute calls it once, before it records
     * GOT_ATTRIBUTES.
     */
    protected AuthState obtainAttributes()
    {
        return AuthState.AUTHENTICATED;
    }

    protected String getValue(String name)
    {
        try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
            return getValue(name, logMsg, 0);
        }
    }

    /**
     * Returns the first value of the matching attribute. addUnvaluedAttrs treats a null result as
     * meaning that the attribute has no value.
     */
    protected String getValue(String name, LogMessageBuilder logMsg, int indent)
    {
        return CollectionUtil.getFirst(getValues(name, logMsg, indent));
    }

    protected Collection<? extends String> getValues(String name)
    {
        try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
            return getValues(name, logMsg, 0);
        }
    }

    /**
     * Resolves a local attribute name through the policy's attribute map. The first received
     * attribute that matches the map entry supplies all values, and later matches are ignored.
     * With no policy map, no entry for the name, or no matching attribute, the result is an empty
     * list.
     */
    protected Collection<? extends String> getValues(String name, LogMessageBuilder logMsg, int indent)
    {
        StringUtil.labelTerse(logMsg, "Get values for attribute", indent);
        StringUtil.toStringTerse(logMsg, "Name", name, indent + 1);
        StringUtil.toStringVerbose(logMsg, "Policy attribute map exists", getAttributeMap() != null,
                indent + 1);
        StringUtil.toStringVerbose(logMsg, "Assertion attribute list size", getAttributes().size(),
                indent + 1);

        if (getAttributeMap() != null)
        {
            AssertionMapEntry entry = getAttributeMap().getEntry(name);

            if (entry != null)
            {
                StringUtil.toStringVerbose(logMsg, "Map entry", entry.getCompositeName(), indent + 1);
                for (AssertionAttribute attribute : getAttributes())
                {
                    if (attribute.isMatch(entry))
                    {
                        Collection<? extends String> values = attribute.getAttributeValues();
                        StringUtil.toStringVerbose(logMsg, "Matched assertion attribute", attribute.getName(),
                                indent + 1);
                        StringUtil.toStringVerbose(logMsg, "Value count", values.size(), indent + 1);
                        return values;
                    }
                }
            }
        }
        return Collections.emptyList();
    }

    protected void addAttribute(AssertionAttribute assertionAttribute)
    {
        try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
            addAttribute(assertionAttribute, logMsg, 0);
        }
    }

    /**
     * Null attributes are dropped silently, so callers can pass an extraction result straight
     * through.
     */
    protected void addAttribute(AssertionAttribute assertionAttribute, LogMessageBuilder logMsg, int indent)
    {
        if (assertionAttribute != null)
        {
            m_attributes.add(assertionAttribute);
            StringUtil.toStringTerse(logMsg, "Received IDP attribute", assertionAttribute.getName(), indent);
        }
    }

    /**
     * Converts each received attribute to a local name and value pair through the policy map.
     * Attributes with no local name, including every attribute when there is no policy map, are
     * left out with only a trace log.
     */
    protected Collection<? extends AttributeSourceValue> getCachableAttributes()
    {
        Collection<AttributeSourceValue> attrs = new ArrayList<AttributeSourceValue>();

        for (AssertionAttribute assertionAttribute : getAttributes())
        {
            AssertionAttributeMap attrMap = getAttributeMap();
            String localAttrName = null;
            if (attrMap != null)
            {
                localAttrName = attrMap.lookupLocalAttributeName(assertionAttribute.getMappingAttributeName());
            }
            if (localAttrName == null)
            {
                getService().getLogging().logTrace("An attribute thought to be cachable isnt found");
            }
            else
            {
                attrs.add(new AttributeSourceValue(localAttrName, assertionAttribute.getAttributeValues()));
            }
        }
        return attrs;
    }

    /**
     * Builds a set from the policy's prefetch attributes, each required principal-attribute group
     * of the contract and its optional attributes, then lists the names with no value. Example:
     * prefetch {mail}, required [[mail, cn]], optional [sn] gives {mail, cn, sn}; if only mail was
     * received, the result holds cn and sn, in HashSet order.
     */
    protected Collection<? extends String> getUnvaluedAttrs()
    {
        if (getPolicy() == null)
        {
            return Collections.emptyList();
        }

        try (LogMessageBuilder message = new LogMessageBuilder(Level.FINER,
                Level.FINEST, getLogging()))
        {
            StringUtil.messageTerse(message,
                    "Determine if any required attributes were not received in assertion", 0);
            // A HashSet, so a name listed both by the policy and by the contract is checked only
            // once.
            Collection<String> requiredAttrs = new HashSet<String>();

            requiredAttrs.addAll(getPolicy().getPrefetchAttrs());

            if (getContract() != null)
            {
                for (Collection<? extends String> requiredPrincpalAttributes : getContract()
                        .getRequiredPrincipalAttributes())
                {
                    requiredAttrs.addAll(requiredPrincpalAttributes);
                }
                requiredAttrs.addAll(getContract().getOptionalPrincipalAttributes());
            }

            StringUtil.toStringLabeledVerbose(message, "Required attributes", requiredAttrs, 1);
            Collection<String> unvaluedAttrs = new ArrayList<String>();
            addUnvaluedAttrs(unvaluedAttrs, requiredAttrs, message, 1);

            if (CollectionUtil.isEmpty(unvaluedAttrs))
            {
                StringUtil.messageVerbose(message, "All required attributes have values from assertion", 1);
            }
            else
            {
                StringUtil.toStringLabeledVerbose(message, "Required attributes without values from assertion",
                        unvaluedAttrs, 1);
            }
            return unvaluedAttrs;
        }
    }

    /**
     * Appends to the caller's collection rather than returning a new one, so several sources can
     * be gathered into one result.
     */
    protected void addUnvaluedAttrs(Collection<String> unvaluedAttrs, Collection<? extends String> source,
            LogMessageBuilder message, int indent)
    {
        StringUtil.labelTerse(message, "Determine attributes without values", indent);
        for (String attrName : source)
        {
            String first = getValue(attrName, message, indent + 1);
            if (first == null)
            {
                unvaluedAttrs.add(attrName);
            }
        }
    }

    /**
     * Reports the request's contract URI, or null when there is no request, together with the
     * issuer from the subclass.
     */
    public void logFailure(Throwable cause)
    {
        super.logFailure(null, getAuthnRequest() == null ? null : getAuthnRequest().getContractURI(),
                getIssuer(), cause);
    }

    public AuthState execute(NIDPSession session, NIDPSessionData data,
            Properties operationProperties)
            throws CoreException
    {
        getService().getLogging().logTrace("Processing assertion consumer response");
        // Must run before any check below, because getRequest and getSessionData depend on the
        // request set up here.
        initRequest(session, data, operationProperties);

        if (getAuthnResponse() == null)
        {
            getService().getLogging().logTrace("No authnResponse obtained");
            return allDone(AuthState.NOT_AUTHENTICATED, false);
        }

        if (getRequest().getParameter("Cancel.ux") != null)
        {
            return allDone(AuthState.CANCEL, false);
        }

        // A redisplay state recorded earlier short-circuits the whole flow, with that state as the
        // result.
        if (getRedisplayState() != AuthState.INVALID)
        {
            return allDone(getRedisplayState(), false);
        }

        // Only a first pass (NO_STATE) verifies the response; a later pass reuses the earlier
        // verification.
        boolean hasState = (getState() != ExecutionState.NO_STATE);

        // Any result other than HANDLED_REQUEST (success gives NOT_AUTHENTICATED) continues
        // processing; a failure that cannot be recovered throws out of execute.
        if (!hasState && (verifyAssertion() == AuthState.HANDLED_REQUEST))
        {
            return AuthState.HANDLED_REQUEST;
        }

        getDataFromAssertion();
        if (getState().isBefore(ExecutionState.GOT_ATTRIBUTES))
        {
            // Resetting hasState here means the forward after a fresh attribute gather is rendered
            // as non-partial.
            obtainAttributes();
            setState(ExecutionState.GOT_ATTRIBUTES);
            hasState = false;

        }
        return forwardAssertion(hasState, getBinding());
    }

    /**
     * The configuration's legacy-cookie flag chooses between the full XML form and the concise
     * form. The document is streamed to memory and Base64-encoded for use as a page attribute.
     */
    private String extractIdpAuthentication(long expiration)
            throws CoreException
    {
        TrustedProviderAuthentication info = getTrustedProviderAuthentication(expiration);

        Element infoAsXml;
        if (getService().getConfigurationManager().isUseLegacyCookie())
        {
            infoAsXml = info.toXML();
        }
        else
        {
            infoAsXml = info.toXmlConcise(null);
        }

        MemoryOutputStream baos = new MemoryOutputStream();
        XMLUtil.documentToStream(infoAsXml.getOwnerDocument(), baos);
        return Base64Util.encode(baos.toByteArray());
    }
    
    /**
     * Candidate key reference ids tried in this order by forwardAssertion; none of them is 0, so 0
     * can mean "none found".
     */
    private static final Collection<? extends Integer> HMAC_KEY_REFIDS = 
            CollectionUtil.finalCollection(0x7d, 0x7e,0x7f);

   
    
    /**
     * The trusted forward data is built and stored only when a response exists. The Bearer page,
     * the idpauth value and the redirect target are produced in every case. asWebForm is passed to
     * allDone as its partial flag.
     */
    protected AuthState forwardAssertion(boolean asWebForm, String binding)
            throws CoreException
    {
        if (getAuthnResponse() != null)
        {
            
            KeyLibrary keys = getService().getTenant().getKeyLibrary();
            HmacAlgorithm algo = HmacAlgorithm.HMAC_SHA_256;
            int keyRefId = 0;
            
            String tenantId = getService().getTenant().getId();
            
            // Use the first key reference id that has an HMAC key in the library, under the
            // tenant-qualified alias or the plain one (as CryptoProvider looks them up)
            for (int candidateRef: HMAC_KEY_REFIDS)
            {
                if (keys.getKey(OSPKeys.constructKeyAlias(algo.toXml(), tenantId, candidateRef)) != null
                        || keys.getKey(OSPKeys.constructKeyAlias(algo.toXml(), candidateRef)) != null)
                {
                    keyRefId = candidateRef;
                    break;
                }
            }
            
            // No candidate id has a key under either alias form, so forwarding stops with a SEVERE
            // error instead of using an unkeyed reference.
            if (keyRefId == 0)
            {
                throw new CoreException(new LoggableMessage("No usable HMAC key found",Level.SEVERE));
            }
            
            
            // A request-scoped flag read from the thread-local request context; when it was never
            // set, the value false is used.
            Boolean wrapperSigned = OSPRequestContext.getThreadLocal().getServiceObject("SAML2Type.wrapperSigned", Boolean.class);
            
            if (wrapperSigned == null)
            {
                wrapperSigned = false;
            }
            
            AssertionForwardTrustedData forwardData;
            
            try
            {
                 forwardData = new AssertionForwardTrustedData(getService(), keyRefId, binding,
                         extractAssertion(), extractIdentity(), wrapperSigned);
            }
            catch (NoSuchKeyException | InvalidKeyException | NoSuchAlgorithmException e)
            {
                 throw new CoreException("Unexpected error building assertion forward data", e);
            }
            
            getSessionData().putGeneralData(NAME_TRUSTED_DATA, forwardData.toString());
        }
        
        byte[] assertion = extractAssertion();
        byte[] identity = extractIdentity();
        // The raw assertion bytes are Base64-encoded and carried as a Bearer credential in the
        // Authorization page attribute.
        HttpUtil.HttpAuthorization auth = HttpUtil.newAuthorization("Bearer", Base64Util.encode(assertion));
        PageToShow ptsPage = new PageToShow("authforward");
        

        ptsPage.addAttribute("Authorization", auth.getCredentials(), true);        
        
        if (!ArrayUtil.isEmpty(identity))
        {
            ptsPage.addAttribute("idpid", Base64Util.encode(identity), true);
        }        
        ptsPage.addAttribute("idpauth", extractIdpAuthentication(getExpiration()), true);
        
        // popTarget removes the stored target, so a second forward in the same session falls back
        // to the login target.
        String target = getSessionData().popTarget();
        
        if (!StringUtil.isDefined(target))
        {
            // With no target, the flow is treated as unsolicited: the IDP's own contract is picked
            // first, so getLoginTarget can add its card id.
            setUnsolicitedAuthContract();
            target = getLoginTarget().toString();
        }
        
        ptsPage.addAttribute("url", target);
        UIResponder.jspResponse(ptsPage);
        return allDone(AuthState.HANDLED_REQUEST, asWebForm);
    }

    /**
     * Builds the login URL from the request interface base URL plus /app/login, appends the
     * session ID when session data exists, and adds acAuthCardId when the contract has a card with
     * a defined id.
     */
    protected UriConstructor getLoginTarget()
    {
        UriConstructor target = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
        target.appendPathComponent("app").appendPathComponent("login");

        if (getSessionData() != null)
        {
            getSessionData().appendIDToUrl(target);
        }

        if (getContract() != null && getContract().getCard() != null
                && StringUtil.isDefined(getContract().getCard().getId()))
        {
            target.addQueryItem("acAuthCardId", new String[]{getContract().getCard().getId()});
        }

        return target;
    }

    /**
     * Records a thrown CoreException instead of letting it escape, so the refresh recovery below
     * runs for both kinds of failure.
     */
    private AuthState verifyAssertion()
            throws CoreException
    {
        boolean verifyFailed = true;
        CoreException cause = null;

        try
        {
            verifyFailed = !verifyResponse();
        }
        catch (CoreException e)
        {
            cause = e;
        }

        if (verifyFailed)
        {
            // A passive refresh request that the session reports as handled turns the failure into
            // HANDLED_REQUEST, and execute returns at once without allDone.
            if (getAuthnRequest() != null && getAuthnRequest().isPassive()
                    && getAuthnRequest().isRefresh()
                    && getSession().handleRefreshFailure(getAuthnRequest().getProviderID(),
                            getIdentityID(), getAuthnRequest().getTarget()))
            {
                return AuthState.HANDLED_REQUEST;
            }
            else if (cause != null)
            {
                // When there is no recovery, the original verification exception is rethrown
                // first; a plain false result becomes a localized invalid-security-token error
                // with a SEVERE log message.
                throw cause;
            }
            else
            {
                throw new CoreException(
                        new LocalizableMessage((IResourceKeyResolver) getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID,
                                OSPRequestContext.getThreadLocal().getLocale()),
                        new LoggableMessageBuilder("IDP return authentication failure.")
                                .level(Level.SEVERE).build());
            }
        }

        getService().getLogging().logTrace("IDP response verified successfully");
        // NOT_AUTHENTICATED here only means "verified, keep going"; execute checks for
        // HANDLED_REQUEST alone.
        return AuthState.NOT_AUTHENTICATED;
    }

    /**
     * Marks the state DONE and clears the response and the request sent to the IDP from the
     * session data, then returns the disposition unchanged.
     */
    protected AuthState allDone(AuthState disposition, boolean partial)
    {
        getService().getLogging().logTrace("Profile is done.");
        setState(ExecutionState.DONE);
        getSessionData().setAuthnResponse(null);
        getSessionData().setAuthnRequestToIDP(null);

        return disposition;
    }

    protected boolean isAuthenticationRefreshable(TrustedProviderAuthentication auth)
    {
        return true;
    }

    /**
     * Only a RefreshableTrustedProviderAuthentication gets the new session-not-on-or-after value;
     * any other type is left unchanged, and AUTHENTICATED is returned in both cases.
     */
    protected AuthState refreshAuthentication(TrustedProviderAuthentication auth, long newSon)
    {
        getService().getLogging()
                .logTrace("Refreshing authentication for provider " + auth.getProviderID());

        if (auth instanceof RefreshableTrustedProviderAuthentication)
        {
            ((RefreshableTrustedProviderAuthentication) auth).setSessionNotOnOrAfter(newSon);
        }
        return AuthState.AUTHENTICATED;
    }

    /**
     * A statement URI that names no known contract is replaced by the policy's satisfies-contract
     * URI when a policy exists; otherwise it is kept. Each class type becomes an AuthContextMethod
     * with no extra data, and the method list stays null when there are no class types.
     */
    public NIDPAuthnContext validateContractReference(AuthnContext authnContext,
            Collection<? extends AuthClassType> authnClassTypes)
    {
        if (getService().getAuthenticationManager()
                .getContract(authnContext.getStatementURI()) == null && getPolicy() != null)
        {
            authnContext.setStatementURI(getPolicy().getSatisfiesContractUri());
        }

        getService().getLogging()
                .logTrace("Setting contract reference for consumed assertion to: " + authnContext.getStatementURI());

        Collection<AuthContextMethod> authnMethods = null;

        if (!CollectionUtil.isEmpty(authnClassTypes))
        {
            authnMethods = new ArrayList<AuthContextMethod>(authnClassTypes.size());

            for (AuthClassType authnClassType : authnClassTypes)
            {
                authnMethods.add(new AuthContextMethod(authnClassType, null, null));
            }
        }

        return new NIDPAuthnContext(getService(), authnContext, getIssuer(), authnMethods,
                Collections.emptyMap());
    }

    /**
     * Adds the execution and redisplay states, the comma-joined names of the received attributes
     * (only when there are any), the policy, an abbreviated contract, the request and the
     * response.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel)
    {
        StringBuilder sb = super.buildString(builder, indentLevel);
        StringUtil.toString(sb, "Execution state", getState(), indentLevel + 1);
        StringUtil.toString(sb, "Redisplay state", getRedisplayState(), indentLevel + 1);

        if (!getAttributes().isEmpty())
        {
            StringBuilder temp = new StringBuilder();
            boolean firstIteration = true;

            for (AssertionAttribute attr : getAttributes())
            {
                if (!firstIteration)
                {
                    temp.append(',');
                }
                temp.append(attr.getName());
                firstIteration = false;
            }
            StringUtil.toString(sb, "Assertion attributes", temp.toString(), indentLevel + 1);
        }
        StringUtil.toString(sb, getPolicy(), indentLevel + 1);
        StringUtil.toStringAbbreviated(sb, "Contract", getContract(), indentLevel + 1);
        StringUtil.toString(sb, getAuthnRequest(), indentLevel + 1);
        StringUtil.toString(sb, getAuthnResponse(), indentLevel + 1);
        return sb;
    }

}
