/*
 * Verifies a SAML2 authentication response and turns its assertion into the state that the base
 * authentication handler needs. verifyResponse checks the response signature and conditions, the
 * assertion and how the response correlates with the request. It then records the trusted identity
 * provider, collects the assertion attributes and reorders the session target stack.
 * getDataFromAssertion later reloads the assertion and the provided identity from the response and
 * selects the access policy. The expiration, session index, authentication context and
 * trusted-provider-authentication methods read that shared state. Byte forms of the assertion and
 * identity are cached lazily, and the state and SAML2 attributes can be written out as an
 * '&'-joined key=value serialization bundle.
 */
package internal.osp.oidp.service.saml2.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlSerializationConfig;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttribute;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.profile.authentication.IDPAuthenticationHandler;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.SAML2Identity;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;
import internal.osp.oidp.service.saml2.assertion.SAML2AttributeStatement;
import internal.osp.oidp.service.saml2.assertion.SAML2AuthenticationStatement;
import internal.osp.oidp.service.saml2.assertion.SAML2AuthnContext;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.saml2.profile.SAML2AttributeQueryProfile;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnResponse;
import internal.osp.oidp.service.saml2.provider.SAML2MeServiceProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.policy.SAML2IDPAccessPolicy;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;

import org.w3c.dom.Node;

/**
 * An authentication handler that implements the SAML2 FedSSO protocol.
 */
public class SAML2AuthenticationHandler
    extends IDPAuthenticationHandler<SAML2MeServiceProvider, SAML2IDPAccessPolicy,SAML2AuthnRequest,SAML2AuthnResponse>
{

    /**
     * The authentication assertion supplied by the user's provider.
     */
    private SAML2Assertion m_Assertion;
    /**
     * Lazily built byte form of the assertion, returned by extractAssertion; reset to null
     * wherever m_Assertion is reassigned so a stale serialization is never returned for a new
     * assertion.
     */
    private byte[] m_assertionOctets;

    /**
     * The local identity that was provided by the user's provider.
     */
    private SAML2Identity m_AssrtIdentity;
    /**
     * Lazily built byte form of m_AssrtIdentity, returned by extractIdentity; reset to null in
     * getDataFromAssertion when the identity is reloaded.
     */
    private byte[] m_identityOctets;

    /**
     * Keys of the serialization bundle built by getSerializationBundle: handler state, redisplay
     * state, number of attributes written, and the prefix that is followed by a zero-based
     * attribute index.
     */
    private static final String SERIALIZATION_BUNDLE_PARAM_STATE = "sah-s";
    private static final String SERIALIZATION_BUNDLE_PARAM_REDISPLAY_STATE = "sah-rs";
    private static final String SERIALIZATION_BUNDLE_PARAM_ATTR_COUNT = "sah-ac";
    private static final String SERIALIZATION_BUNDLE_PARAM_ATTR_PREFIX = "sah-apfx";

    /**
     * Constructor.
     * @param service The authentication service.
     * @param contractRole the role of the authentication contract.
     * @param provider the pre-existing provider.
     * @param authRequest the auth request.
     * @param authResponse the auth response.
     */
    public SAML2AuthenticationHandler(NIDPAuthenticationService service,
                                        String contractRole,
                                        SAML2MeServiceProvider provider,
                                        SAML2AuthnRequest authRequest,
                                        SAML2AuthnResponse authResponse)
    {
        // The base handler keeps the service, provider, request and response; the request may be
        // null for an unsolicited response, which verifyResponse and
        // getTrustedProviderAuthentication both test for.
        super(service,contractRole,provider,authRequest,authResponse);
    }


    @Override
    protected ProtocolDescriptor<?> getProtocolDescriptor()
    {
        //noinspection unchecked
        return getService().getDescriptor(SAML2Protocol.getProtocolId());
    }


    @Override
    protected String getIdentityID()
    {
        // Null until getDataFromAssertion has loaded the identity supplied by the response.
        return (m_AssrtIdentity != null
              ? m_AssrtIdentity.getIdentityID()
              : null);
    }

    @Override
    protected String getIssuer()
    {
        // Returns an empty string instead of null when no assertion has been loaded yet or the
        // assertion carries no issuer.
        if (m_Assertion != null && m_Assertion.getIssuer() != null)
        {
            return m_Assertion.getIssuer().getName();
        }
        else
        {
            return "";
        }
    }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.protocol.profile.authentication.IDPAuthenticationHandler#verifyResponse()
     */
    @Override
    protected boolean verifyResponse() throws CoreException
    {
        try
        {
            // Success is taken from the response status before any validation, but it is returned
            // only if every check below passes; a failed status with a valid response returns
            // false instead of throwing.
            SAML2AuthnResponse authResponse = getAuthnResponse();
            // Get the success state from the authn response.
            boolean success = authResponse.getStatus().getSuccess();

            // Possibly validate the digital signature & condition data.
            if(!authResponse.validate(getMeProvider(), true))
            {
                LocalizableMessage outMessage = new LocalizableMessage(
                        (IResourceKeyResolver)getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);
                throw new CoreException(outMessage, "Signature validation failed.");
            }

            // Clear the cached assertion bytes before replacing the assertion so extractAssertion
            // rebuilds them from the new one.
            m_assertionOctets = null;
            m_Assertion = authResponse.getAssertion();
            if(m_Assertion == null)
            {
                LocalizableMessage outMessage = new LocalizableMessage(
                        (IResourceKeyResolver)getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);
                throw new CoreException(outMessage, "No assertion returned in response.");
            }
            try
            {
                // The final false argument is passed unchanged to the validator. Any failure here
                // is rethrown after optional logging, so it reaches the outer catch blocks.
                m_Assertion.getDefaultValidator(getMeProvider()).validate(m_Assertion, authResponse.getBinding(), false);
            }
            catch (Throwable t)
            {
                // The assertion is dumped only when FINER logging and debug mode are both on and
                // the assertion arrived encrypted. In that case its decrypted element is the only
                // readable copy.
                if(getService().getLogging().isLoggableFiner()
                    && getService().getLogging().isDebugMode()
                    && authResponse.isAssertionEncrypted())
                {
                    try (LogMessageBuilder lmb =
                            new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
                    {
                        StringUtil.labelTerse(lmb, "Encrypted assertion failed validation; assertion (formatted)", 0);

                        XMLUtil.appendPrettyStringVerbose(lmb, m_Assertion.getElement(),
                                                            1, XMLDisplayFilterInstances.getInstance().getAllFilters());
                    }
                }
                // A CoreException passes through unchanged; any other Throwable is wrapped by the
                // outer catch as an invalid security token.
                throw t;
            }

            // A relay state with no matching request means the response cannot be tied to anything
            // this handler sent, so it is rejected.
            if(getAuthnResponse().getRelayState() != null
                && getAuthnRequest() == null)
            {
                LocalizableMessage outMessage = new LocalizableMessage(
                        (IResourceKeyResolver)getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);
                throw new CoreException(outMessage, "Response does not match request.");
            }
            // Correlation rules: an unsolicited response, with no request, must have an empty
            // InResponseTo. A solicited response is rejected only when InResponseTo and the
            // request ID are both defined and differ. If either one is empty, the check passes.
            if(getAuthnRequest() == null)
            {
                if(StringUtil.isDefined(getAuthnResponse().getInResponseTo()))
                {
                    // non-empty InResponseTo is not expected for an unsolicited response
                    LocalizableMessage outMessage = new LocalizableMessage(
                            (IResourceKeyResolver)getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);
                    throw new CoreException(outMessage, "Unsolicited response has InResponseTo.");
                }
            }
            else if(StringUtil.isDefined(getAuthnResponse().getInResponseTo())
                    && StringUtil.isDefined(getAuthnRequest().getRequestID())
                    && !getAuthnRequest().getRequestID().equals(getAuthnResponse().getInResponseTo()))
            {
                LocalizableMessage outMessage = new LocalizableMessage(
                        (IResourceKeyResolver)getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);
                throw new CoreException(outMessage, "InResponseTo value does not match request ID.");
            }

            // The issuer name selects the trusted identity provider from the service provider's
            // configuration. The cast assumes that provider is a SAML2 one.
            SAML2TrustedIdentityProvider tip =
                (SAML2TrustedIdentityProvider)getMeProvider().getTrustedProvider(m_Assertion.getIssuer().getName());
            setTrustedIdp(tip);

            // Attributes from the assertion's attribute statements are recorded now;
            // obtainAttributes can add more later through an attribute query.
            addAttributes(m_Assertion);

            // need to reset target page after authentication
            if(StringUtil.isDefined(authResponse.getTarget()))
            {
                // With targets already stacked, the response target must end up at the bottom.
                // Example: stack top A then B gives popped list [A, B]. Adding the response target
                // T gives [A, B, T]. Pushing in reverse (T, B, A) leaves A on top, then B, then T.
                if(getSessionData().peekTarget() != null)
                {
                    // insert the response target beneath the already stacked targets
                    List<String> targets = new ArrayList<>();
                    String target;
                    while((target = getSessionData().popTarget()) != null)
                    {
                        targets.add(target);
                    }
                    targets.add(authResponse.getTarget());
                    ListIterator<String> li = targets.listIterator(targets.size());
                    while(li.hasPrevious())
                    {
                        getSessionData().pushTarget(li.previous());
                    }
                }
                else
                {
                    // Without stacked targets the response is treated as unsolicited. The login
                    // target is pushed last so it is handled first, and the response target is
                    // reached after it.
                    setUnsolicitedAuthContract();

                    getSessionData().pushTarget(authResponse.getTarget());
                    getSessionData().pushTarget(getLoginTarget().toString());
                }
            }

            return success;
        }
        /*
         * Just rethrow any CoreException.
         */
        catch (CoreException ce)
        {
            // Caught separately so that deliberate CoreExceptions keep their own messages and are
            // not wrapped by the generic handler below.
            throw ce;
        }
        /*
         * Make sure any other exceptions result in an invalid token resource.
         */
        catch (Throwable e)
        {
            // The full stack trace is logged only at FINER; the wrapped exception below always
            // carries a WARNING-level loggable message with the cause's text.
            if(getService().getLogging().isLoggable(Level.FINER))
            {
                StackUtil.logThrowable("Error validating SAML2 Response", e,
                                       getService().getLogging());
            }

            throw new CoreException(
                    new LocalizableMessage(
                            (IResourceKeyResolver)getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
                    new LoggableMessage("SAML2 Response failed validation: " + e.toString(), Level.WARNING),
                    e);
        }
    }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.protocol.profile.authentication.IDPAuthenticationHandler#extractAssertion()
     */
    @Override
    public byte[] extractAssertion()
        throws CoreException
    {
        // The result is computed once and reused until m_assertionOctets is reset. The response's
        // original document bytes are preferred over re-serializing the parsed assertion.
        if(m_assertionOctets ==  null)
        {
            if(getAuthnResponse() != null
                && !ArrayUtil.isEmpty(getAuthnResponse().getOriginalDocument()))
            {
                m_assertionOctets = getAuthnResponse().getOriginalDocument();
            }
            else
            {
                try (MemoryOutputStream os = new MemoryOutputStream())
                {
                    /* Ideally, we use the assertion's element and output it as-is. However, if there
                     * is no element, we must make one from the object or else it will not be possible
                     * to generate/output the attributes and queries in the assertion.
                     */
                    Node elem = m_Assertion.getElement();
                    // With no DOM element, the assertion object is converted to a fresh document
                    // and written whole.
                    if(elem == null)
                    {
                        XMLUtil.documentToStream(m_Assertion.toDocument(), os);
                    }
                    else
                    {
                        // Output the enclosing document element, to avoid losing the namespace declarations.
                        while(elem.getParentNode() != null && elem.getParentNode().getNodeType() != Node.DOCUMENT_NODE)
                        {
                            elem = elem.getParentNode();
                        }

                        // The XML declaration is omitted, namespace declarations are left as
                        // found, and the output is encoded as UTF-8.
                        XMLUtil.toStream(elem, os, new XmlSerializationConfig().omitDeclaration(true)
                                                                               .cleanupNamespaceDecls(false)
                                                                               .encoding(StringUtil.UTF_8));
                    }
                    m_assertionOctets = os.toByteArray();
                }
            }
        }
        return m_assertionOctets;
    }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.protocol.profile.authentication.IDPAuthenticationHandler#extractIdentity()
     */
    @Override
    public byte[] extractIdentity()
        throws CoreException
    {
        // Serialized once from m_AssrtIdentity and cached until getDataFromAssertion reloads the
        // identity.
        if(m_identityOctets ==  null)
        {
            try (MemoryOutputStream os = new MemoryOutputStream())
            {
                XMLUtil.documentToStream(m_AssrtIdentity.toDocument(), os);
                m_identityOctets = os.toByteArray();
            }
        }
        return m_identityOctets;
    }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.protocol.profile.authentication.IDPAuthenticationHandler#getDataFromAssertion()
     */
    @Override
    protected void getDataFromAssertion() throws XmlDecryptionException
    {
    	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER,Level.FINEST, getService().getLogging()))
    	{
    		StringUtil.labelTerse(lmb, "Get data from assertion", 0);

    		// Reloads the assertion and identity from the response and clears both byte caches so
    		// extractAssertion and extractIdentity rebuild them.
    		m_Assertion = getAuthnResponse().getAssertion();
    		m_assertionOctets = null;
    		m_AssrtIdentity = getAuthnResponse().getProvidedIdentity();
    		m_identityOctets = null;

			// Verbose logging prints the full objects; otherwise only abbreviated forms are
			// printed.
			if(lmb.isLoggableVerbose())
			{
				StringUtil.labelVerbose(lmb, "Assertion", 1);
				StringUtil.toStringVerbose(lmb, m_Assertion, 2);
				StringUtil.labelVerbose(lmb, "Assertion identity", 1);
				StringUtil.toStringVerbose(lmb, m_AssrtIdentity, 2);
			}
			else
			{
				StringUtil.toStringAbbreviatedTerse(lmb, "Assertion", m_Assertion, 1);
				StringUtil.toStringAbbreviatedTerse(lmb, "Assertion identity", m_AssrtIdentity, 1);
			}

			// The access policy is looked up on the issuer's trusted provider by the identity ID.
			// The policy may come back null, which getPolicy callers such as getExpiration and
			// getTrustedProviderAuthentication handle.
			SAML2TrustedIdentityProvider trustedIdentityProvider =
					(SAML2TrustedIdentityProvider)getMeProvider().getTrustedProvider(m_Assertion.getIssuer().getName());
			setTrustedIdp(trustedIdentityProvider);
			final SAML2IDPAccessPolicy localDpPolicy =
					(SAML2IDPAccessPolicy)trustedIdentityProvider.getAccessPointPolicy(m_AssrtIdentity.getIdentityID());
			setPolicy(localDpPolicy);

			// Logs whether the identity ID is present and whether a policy was found, for
			// diagnosing policy-lookup failures.
			if(lmb.isLoggableTerse())
			{
				if(!StringUtil.isDefined(m_AssrtIdentity.getIdentityID()))
				{
					StringUtil.messageTerse(lmb, "No identity ID from assertion identity", 1);
				}
				else
				{
					StringUtil.toStringTerse(lmb, "Identity ID", m_AssrtIdentity.getIdentityID(), 1);
				}

				StringUtil.toStringTerse(lmb, "IDP access point policy found", (localDpPolicy != null), 1);
			}
    	}
    }

    @Override
    protected String getBinding()
    {
        return getAuthnResponse().getBinding();
    }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.protocol.profile.authentication.IDPAuthenticationHandler#getAssertionIdentity()
     */
    @Override
    protected NIDPIdentity getAssertionIdentity()
    {
        // Converts the identity loaded in getDataFromAssertion to the service's identity type; it
        // must not be called before that load.
        return m_AssrtIdentity.toNIDPIdentity(getService());
    }

    @Override
    protected TrustedProviderAuthentication getTrustedProviderAuthentication(long authTime)
    {
        // The authentication card comes from the request only for a solicited response;
        // unsolicited responses get a null card.
        SAML2IDPAuthenticationCard card = null;
        if(getAuthnRequest() != null)
        {
            card = getAuthnRequest().getCard();
        }
        // The refresh interval falls back to 0 when no IDP access policy was found.
        int refreshInterval = 0;
        if(getPolicy() != null)
        {
            refreshInterval = getPolicy().getIDPDefaultRefreshInterval();
        }
        // The true flag and the other arguments are passed as given; the resulting authentication
        // gets the first available assertion context mapped to native classes.
        SAML2Authentication auth = new SAML2Authentication(
                getService(),
                                        card, true, getAssertionIdentity(), getIssuer(),
                                        getMeProvider().getProviderInterface(),
                                        getSessionIndex(), authTime, refreshInterval);
        auth.addAuthnContext(getValidContext());
        return auth;
    }

    @Override
    protected boolean isAuthenticationRefreshable(TrustedProviderAuthentication existingAuth)
    {
        // An existing authentication is refreshed only if all three match: the session index from
        // the first authentication statement, the authenticated context, and whether the identity
        // is temporary.
        return existingAuth.isSameSessionIndex(getSessionIndex())
                && existingAuth.isContextAuthenticated(getValidContext())
                && existingAuth.isSameIdentityType(getAssertionIdentity().isTemporary());
    }

    @Override
    protected long getExpiration()
    {
        // By Java precedence this returns 0 when a policy exists and disables SessionNotOnOrAfter,
        // or when the assertion has no authentication statements. With no policy and some
        // statements, the loop runs.
        SAML2IDPAccessPolicy policy = getPolicy();
        if(policy != null
            && !policy.isUseSessionNotOnOrAfter()
            || CollectionUtil.isEmpty(m_Assertion.getAuthenticationStatements()))
        {
            return 0;
        }
        // pick the SessionNotOnOrAfter value closest to the current time
        long expiration = 0;
        // Starting at Long.MAX_VALUE lets the first statement always be taken. Example: now = 1000
        // and statements at 400 and 1800 give deltas 600 and 800, so 400 is chosen even though it
        // lies in the past.
        long origDelta = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        for(SAML2AuthenticationStatement statement:m_Assertion.getAuthenticationStatements())
        {
            long notOnOrAfter = statement.getSessionNotOnOrAfter();
            long delta = notOnOrAfter - now;
            if(delta < 0)
            {
                delta = (-1) * delta;
            }
            if(delta < origDelta)
            {
                expiration = notOnOrAfter;
                origDelta = delta;
            }
        }
        return expiration;
    }

    private String getSessionIndex()
    {
        // Only the first authentication statement's session index is used; null if the assertion
        // has none.
        if(CollectionUtil.isEmpty(m_Assertion.getAuthenticationStatements()))
        {
            return null;
        }
        return ((SAML2AuthenticationStatement)CollectionUtil.getFirst(m_Assertion.getAuthenticationStatements())).getSessionIndex();
    }

    private NIDPAuthnContext getValidContext()
    {
        // Takes the authentication context of the first statement that has one. If none has one,
        // an empty context is made so that the mapping below always has input.
        SAML2AuthnContext context = null;
        for(SAML2AuthenticationStatement statement:m_Assertion.getAuthenticationStatements())
        {
            context = statement.getAuthnContext();
            if(context != null)
            {
                break;
            }
        }
        if(context == null)
        {
            // make an empty context
            context = new SAML2AuthnContext(getService());
        }
        // convert to native context class name
        return validateContractReference(context,
                ((SAML2Protocol)getService().getDescriptor(SAML2Protocol.getProtocolId())).getNativeClasses(
                        context.getProtocolAuthClassType()));
    }

    @Override
    protected AuthState obtainAttributes()
    {
        // getUnvaluedAttrs gives the names that still lack values; if none are missing no query is
        // sent.
        Collection<? extends String> missing = getUnvaluedAttrs();

        if(missing.isEmpty())
        {
            return AuthState.AUTHENTICATED;
        }

        Collection<? extends SAML2Attribute> samlAttributes = makeSamlAttributes(missing);
        // The local service provider is chosen for the current request's interface, taken from the
        // thread-local request context.
        MeProvider me = getProtocolDescriptor().getMeSP(OSPRequestContext.getThreadLocal().getRequestInterface());
        try
        {
            // Queries the assertion's issuer for the missing attributes about the assertion
            // subject's NameID and adds whatever comes back.
            SAML2AttributeQueryProfile query =
                new SAML2AttributeQueryProfile(getService(), getSession(),
                                                m_Assertion.getSubject().getNameID(), me);
            
            addAttributes(query.query(samlAttributes, m_Assertion.getIssuer().getName()));
        }
        catch (Throwable e)
        {
            // A failed query is logged and ignored; authentication still succeeds, possibly
            // without the missing attributes.
            StackUtil.logThrowable("Error while querying provider for attributes", e, getService().getLogging());
        }
        // Every path returns AUTHENTICATED, so missing attributes never block login here.
        return AuthState.AUTHENTICATED;
    }



    /**
     * Adds all attributes of the assertion's attribute statements.
     * @param assertion the assertion, may be null
     */
    protected void addAttributes(SAML2Assertion assertion)
    {
        if(assertion != null)
        {
            try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER,Level.FINEST,
                                                                getService().getLogging()))
            {
                StringUtil.labelTerse(lmb, "Attributes from SAML2 assertion", 0);
    
                // Every attribute of every statement is added through the base addAttribute,
                // logged one level below the heading.
                for(SAML2AttributeStatement attrStatement:assertion.getAttributeStatements())
                {
                    for(SAML2Attribute attribute:attrStatement.getAllAttributes())
                    {
                        addAttribute(attribute, lmb, 1);                   
                    }
                }
            }
        }
    }


    /**
     * Builds SAML2 attributes for the given names from the attribute map.
     * @param missingAttributes the attribute names
     * @return the attributes that have a map entry
     */
    private Collection<? extends SAML2Attribute> makeSamlAttributes(Collection<? extends String> missingAttributes)
    {
        // Without an attribute map no name can be resolved, so nothing is queried.
        AssertionAttributeMap map = getAttributeMap();
        if(map == null)
        {
            return Collections.emptyList();
        }
        Collection<SAML2Attribute> returnList = new ArrayList<>(missingAttributes.size());
        for(String friendlyName:missingAttributes)
        {
            // Names without a map entry are silently dropped, so the result can be shorter than
            // the input.
            AssertionMapEntry entry = map.getEntry(friendlyName);
            if(null != entry)
            {
                // The entry's composite name becomes the SAML attribute name, while its native
                // name is set as the friendly name, along with the entry's name format.
                SAML2Attribute attr = new SAML2Attribute(entry.getCompositeName(),
                                        getService(), getSecurityProperties());
                attr.setAttributeFriendlyName(entry.getNativeName());
                attr.setAttributeNameFormat(entry.getNameFormat());
                returnList.add(attr);
            }
        }

        return returnList;
    }

	@Override
	public String getSerializationBundle()
	{
		StringBuilder serializationBuf = new StringBuilder();
		int attrCount = 0;

		// State and redisplay state are always written first, as their integer values.
		serializationBuf.append(SERIALIZATION_BUNDLE_PARAM_STATE).append('=').append(getState().intValue());

		serializationBuf.append('&').append(SERIALIZATION_BUNDLE_PARAM_REDISPLAY_STATE)
								  .append('=').append(getRedisplayState().intValue());

		if(!getAttributes().isEmpty())
		{
			// Only SAML2Attribute values are written; other attribute types are skipped and not
			// counted. Each one's own bundle is UTF-8 encoded and then Base64 encoded with the two
			// given characters.
			for(AssertionAttribute attrValue:getAttributes())
			{
				if(attrValue instanceof SAML2Attribute)
				{
					SAML2Attribute attr = (SAML2Attribute)attrValue;
					String encodedSerialBundle =
			                Base64Util.encode(StringUtil.toUTF8Bytes(attr.getSerializationBundle()),
			                                  Base64Util.EncoderType.Basic, '=', '~');
					serializationBuf
						.append('&').append(SAML2AuthenticationHandler.SERIALIZATION_BUNDLE_PARAM_ATTR_PREFIX)
									.append(attrCount).append('=').append(encodedSerialBundle);
					// Indices are contiguous from 0 over written attributes. Example: two SAML2
					// attributes give keys sah-apfx0 and sah-apfx1 and sah-ac=2.
					++attrCount;
				}
			}

			// The count key appears only when the attribute collection is non-empty; it can still
			// be 0 if none of the attributes are SAML2 ones.
			serializationBuf.append('&').append(SERIALIZATION_BUNDLE_PARAM_ATTR_COUNT).append('=').append(attrCount);
		}


		return serializationBuf.toString();
	}

    @Override
    public StringBuilder buildString(StringBuilder forOutput, int indent)
    {
    	// The base output is extended one indent level deeper with the target, the assertion and
    	// the identity.
    	StringBuilder outString = super.buildString(forOutput, indent);

    	StringUtil.toString(outString, "Target", getTarget(), indent+1);
    	StringUtil.toString(outString, m_Assertion, indent+1);
    	StringUtil.toString(outString, m_AssrtIdentity, indent+1);

    	return outString;
    }

}
