package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.protocol.saml2.AuthnContextComparisonType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.assertion.SAML2Subject;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.saml2.profile.SAML2SSOProfile;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is the implementation of the SAML2 AuthnRequest portion of the SAML protocol.
 */
public abstract class SAML2AuthnRequest extends SAML2Request implements AuthnRequest {
	/** The implementation class this protocol object will be serialized as. */
	public static final String ATTR_IMPL_CLASS = "ic";
	/** XML attribute defining whether this request is for a refresh of identity based on an existing session. */
	private static final String ATTR_REFRESH = "rf";
	/** XML attribute defining whether this request is for an introduction of an already authenticated identity. */
	private static final String ATTR_INTRO = "in";
	/** XML attribute defining the affilication id. */
	private static final String ATTR_AFFILIATE = "af";
	/** XML attribute defining the target this request is intended for. */
	private static final String ATTR_TARGET = "tg";
	/** XML attribute defining the relay state value. */
	private static final String ATTR_RELAY_STATE = "rs";
	/** XML attribute defining the binding used on this request. */
	private static final String ATTR_BINDING = "bd";
	/** XML attribute defining the unmapped name ID format. */
	private static final String ATTR_UNMAPPED_FORMAT = "uf";
	/** XML attribute defining the universal force authn. */
	private static final String ATTR_FORCE_AUTHN = "fa";
	
	/** The refresh default, versus a user initiated request. */
	private static final boolean REFRESH_DEFAULT = false;
	/** The introduction default, versus the default of normal request. */
	private static final boolean INTRO_DEFAULT = false;
	/** Default value for integer values when not set. */
	private static final int NOT_SET = -1; 
	
	/** 
	 * This is the abstract factory implementation that creates SAML2 request objects.
	 *
	 * @param <T> is the type of request created by this factory.
	 */
	protected abstract static class SAML2AuthnRequestFactory<T extends SAML2AuthnRequest> 
		extends SAML2PFactoryBase<T> {
		/**
		 * Initializes this instance to the specified type, using the specified Service instance.
		 * 
		 * @param p				is the saml2 descriptor holding us.
		 * @param service		is the service who will know about this factory.
		 * @param properties	is the property set.
		 */
		protected SAML2AuthnRequestFactory(MeProvider p, NIDPAuthenticationService service, Properties properties) {
			// The factory name matches the AuthnRequest element name returned by getRequestName.
			super("AuthnRequest", p, service, properties);
		}
	}

	/** This represents any specific target the issuing party intends to go through. */
	private String m_Target;
	/** The trust level asserted by the assertion that fulfills this requesst. */
	private int m_TrustLevel = NOT_SET;
	/** The requested assertion consumer service URL. */
	private String m_AssertionConsumerServiceURL;
	
	/** Whether the request wants it signed by default, under whatever circumstances are applicable. */
	private boolean m_signDefault;
	/** This is the requested protocol binding for the response. */
	private String 							m_ResponseBinding;
	
	/** The user authentication card to use as a preference to satisfy this AuthnRequest. */
	private SAML2IDPAuthenticationCard m_Card;
	/** This subject model object identifies the requested subject in the request messages. */
	private SAML2Subject 					m_Subject;
	/** The requested scoping of the proxied request, if any. */
	private SAML2Scoping 					m_Scoping;
	/** The requested name Id policy requested with this authn request. */
	private SAML2NameIDPolicy 				m_NameIDPolicy;
	/** The requested authentication context requested with this authn request. */
	private SAML2RequestedAuthnContext 		m_AuthnContext;
	/** The authentication context generated upon the origninal authentication of the response generator. */
	private NIDPAuthnContext 				m_AuthenticatedContext;
	
	/** The assertion consumer service id requested. */
	private int m_AssertionConsumerServiceIndex = NOT_SET;
	
	/** The attribute consuming service id requested. */
	private int 							m_AttributeConsumingServiceIndex = NOT_SET;
	/** The provider's name. */
	private String 							m_ProviderName;

	/** Is this request for passive resolution? */
	private boolean 						m_isPassive;
	/** Is this request for forcing authentication despite existing authentication? */
	private boolean 						m_forceAuthn;

	/** The refresh flag, meaning this request is for a method that re-uses the user. */
	private boolean m_IsRefresh = REFRESH_DEFAULT;
	/** The intro flag, meaning this request is for a method that introduces a user. */
	private boolean m_IsIntro = INTRO_DEFAULT;
	/** The affiliation id. */
	private String m_AffiliationID;

	/** The requested expected authentication classes in the response. */
	private Collection<? extends AuthClassType> m_requestedClasses;

	/**
	 * Creates a new instance of the SAML2 request.
	 * 
	 * @param me			is the SAML2 metadata instance holding us.
	 * @param tp				is the Trusted Provider described by this authn request.
	 * @param providerId	is the ID of the Trusted Provider.
	 * @param binding		is the binding to use on this request.
	 * @param service		is the service who will know about this factory.
	 * @param properties	is the property set.
	 */
	protected SAML2AuthnRequest(MeProvider me, SAML2TrustedProvider tp, String providerId, String binding, NIDPAuthenticationService service, Properties properties) {
		// The request name passed up is the XML element name used on output.
		super("AuthnRequest", me, tp, providerId, binding, service, properties);
	}

	/**
	 * Creates a new instance of the SAML2 request based on an existing document XML element.
	 * 
	 * @param element		is the XML element describing this SAML2 request.
	 * @param me			is the trusted SAML2 metadata provider holding us.
	 * @param binding		is the binding with which this request was received.
	 * @param service		is the service who will know about this factory.
	 * @param properties	is the property set.
	 */
	protected SAML2AuthnRequest(Element element, MeProvider me, String binding, NIDPAuthenticationService service, Properties properties) {
		// The parent reads the common request fields first; the attribute and sub-element reads
		// below depend on the provider and service it sets up.
		super(element, me, binding, service, properties);
		
		// Now attributes
		setIsPassive(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "IsPassive", false));
		setForceAuthn(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "ForceAuthn", false));
		setProtocolBinding(XMLUtil.getAttributeNS(element, Namespace.NULL, "ProtocolBinding"));
		// Missing index attributes become NOT_SET, which createElement also uses to leave them
		// out, so parsing and writing round-trip.
		setAssertionConsumerServiceIndex(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, "AssertionConsumerServiceIndex", NOT_SET));
		setAssertionConsumerServiceURL(XMLUtil.getAttributeNS(element, Namespace.NULL, "AssertionConsumerServiceURL"));
		setAttributeConsumerServiceIndex(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, "AttributeConsumingServiceIndex", NOT_SET));
		setProviderName(XMLUtil.getAttributeNS(element, Namespace.NULL, "ProviderName"));
		// Sub-elements
		setNameIDPolicy(newInstance(element, SAML2NameIDPolicy.getFactory()));
		setAuthnContext(newInstance(element, SAML2RequestedAuthnContext.getFactory()));
		setScoping(newInstance(element, SAML2Scoping.getFactory()));
		// The subject factory needs the provider, service and security properties, which are only
		// available once the parent constructor has run.
		setSubject(newInstance(element, SAML2Subject.getFactory(getMeProvider(), getService(), getSecurityProperties())));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProtocolId() {
		return SAML2Protocol.getProtocolId();
	}
	
	/**
	 * This is used to get back into processing the request after a login page by the host.
	 * 
	 * @param session	is the session context this request decorates.
	 * 
	 * @throws Exception if anything unexpected happens.
	 */
	@Override
	public void reprocess(NIDPSession session) throws Exception {
		// Reprocessing builds a fresh SSO profile for this session and resumes the authn request.
		new SAML2SSOProfile(getService(), session, getMeDescriptor().getMeIDP(getMeProvider().getProviderInterface()))
			.processAuthnRequest(this, false, null);
	}
	
	/**
	 * Gets the name of the provider originating this request.
	 * 
	 * @return is the name.
	 */
	protected String getProviderName() {
		return m_ProviderName;
	}
	
	/**
	 * Sets the name of the provider for this request.
	 * 
	 * @param name		is the name.
	 */
	protected void setProviderName(String name) {
		m_ProviderName = name;
	}
	
	/** 
	 * Gets the sign default flag.
	 * 
	 * @return true if the request is signed by default.
	 */
	protected boolean isSignDefault() {
		return m_signDefault;
	}
	
	protected void setSignDefault(boolean flag) {
		m_signDefault = flag;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAuthenticatedContext(NIDPAuthnContext authContext) {
		m_AuthenticatedContext = authContext;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIDPAuthnContext getAuthenticatedContext() {
		return m_AuthenticatedContext;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTarget(String target) {
		m_Target = target;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTarget() {
		return m_Target;
	}

	/**
	 * Sets the trust level.
	 * 
	 * @param lvl	is the trust level.
	 */
	public void setTrustLevel(int lvl) {
		m_TrustLevel = lvl;
	}
	
	/**
	 * Gets the trust level.
	 * 
	 * @return	is the trust level, or {@link SAML2AuthnRequest#NOT_SET} if not set.
	 */
	public int getTrustLevel() {
		return m_TrustLevel;
	}
	
	/**
	 * Gets the preferential card.
	 * 
	 * @return is the preferred card.
	 */
	@Override
	public SAML2IDPAuthenticationCard getCard() {
		return m_Card;
	}

	/**
	 * Sets the card.
	 * 
	 * @param card	is the card to set.
	 */
	protected void setCard(SAML2IDPAuthenticationCard card) {
		m_Card = card;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocation(MeProvider me, String binding) {
		// The cast assumes the given provider's metadata is identity provider SSO metadata; no
		// endpoint for the binding gives null.
		Endpoint endPoint = ((IDPSSODescriptor) me.getMetadata()).getSingleSignOnServiceEndpoint(binding);
		return endPoint != null ? endPoint.getLocation() : null;
	}
	
	/**
	 * Gets the SAML2 metadata descriptor for this request implementation.
	 * 
	 * @return is the descriptor.
	 */
	@Override
	public SAML2Protocol getMeDescriptor() {
		// The descriptor is looked up from the service each time rather than kept in a field.
		return (SAML2Protocol) getService().getDescriptor(SAML2Protocol.getProtocolId());
	}

	/**
	 * Gets the name for the request, which is the same as the XML element name.
	 * 
	 * @return	is the request name that matches the XML element name universally.
	 */
	static public String getRequestName() {
		return "AuthnRequest";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRequestID() {
		return getId();
	}

	/**
	 * Sets the requested affiliation identifier.
	 * 
	 * @param affiliationID		is the affiliation identifier requested in this request.
	 */
	public void setAffiliationID(String affiliationID) {
		m_AffiliationID = affiliationID;
	}
	
	/**
	 * Gets the affiliation identifier, the optional reference to an entity.
	 * 
	 * @return 	is the affiliation identifier if there is one, or null if not set.
	 */
	public String getAffiliationID() {
		return m_AffiliationID;
	}

	/**
	 * Gets the subject model element for this request.
	 * 
	 * @return	is the subject model element.
	 */
	public SAML2Subject getSubject() {
		return m_Subject;
	}

	/**
	 * Sets the subject for this request.
	 * 
	 * @param subject	is the subject to assign this request.
	 */
	public void setSubject(SAML2Subject subject) {
		m_Subject = subject;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean mustBeSigned() {
		boolean mbs = false;
		// For an outgoing request to an identity provider, any form of consent obtained forces
		// signing; otherwise the local default or the provider's metadata flag decides.
		if (getProvider() instanceof SAML2TrustedIdentityProvider) {
			if (isAFormOfConsentObtained()) {
				mbs = true;
			}
			else {
				mbs = isSignDefault() || ((SAML2TrustedIdentityProvider) getProvider()).getIDPMetadata().getWantAuthnRequestsSigned();
			}
		}
		else if (getProvider() instanceof SAML2TrustedServiceProvider) {
			// For a request from a service provider, the service-wide setting wins; the provider's
			// metadata flag is consulted only when that setting is off.
			mbs = getService().getReqSignedAuthRequest();
			if (!mbs) {
				mbs = ((SAML2TrustedServiceProvider) getProvider()).getSPMetadata().getAuthnRequestsSigned();
			}
		}
		// A provider of any other type gives false.
		return mbs;
	}

	/**
	 * Gets the SP name qualifier, which is the one in the name ID policy if given, else the provider ID.
	 * 
	 * @return	is the SP name qualifier.
	 */
	public String getSPNameQualifier() {
		// The provider ID is the fallback; a null or empty SP name qualifier in the policy does
		// not override it.
		String spNameQualifier = getProviderID();
		if (m_NameIDPolicy != null) {
			String specifiedSPNameQualifier = m_NameIDPolicy.getSPNameQualifier();
			if (specifiedSPNameQualifier != null && specifiedSPNameQualifier.length() > 0) {
				spNameQualifier = specifiedSPNameQualifier;
			}
		}
		return spNameQualifier;
	}
	
	/**
	 * Gets the requested response binding.
	 * 
	 * @return	is the binding.
	 */
	public String getProtocolBinding() {
		return m_ResponseBinding;
	}
	
	/**
	 * Sets the requested response binding.
	 * 
	 * @param binding
	 */
	protected void setProtocolBinding(String binding) {
		m_ResponseBinding = binding;
	}
	
	/**
	 * Sets whether this is passive.
	 * 
	 * @param passive
	 */
	public void setIsPassive(boolean passive) {
		m_isPassive = passive;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPassive() {
		return m_isPassive;
	}

	/**
	 * This sets the flag on whether this request is inteded to a a refresh of user contexts versus a regular user-driven request.
	 * 
	 * @param isRefresh		is a flag indicating whether this is a refresh request.
	 */
	public void setRefresh(boolean isRefresh) {
		m_IsRefresh = isRefresh;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRefresh() {
		return m_IsRefresh;
	}
	
	/**
	 * Sets the intro flag.
	 * 
	 * @param isIntro		is a flag indicating whether this is an intro request.
	 */
	public void setIntro(boolean isIntro) {
		m_IsIntro = isIntro;
	}
	
	/**
	 * Gets the intro flag.
	 * 
	 * @return	true if this is an intro request.
	 */
	public boolean isIntro() {
		return m_IsIntro;
	}

	/**
	 * Sets whether to force the user to authenticate anew to satisfy this request.
	 * 
	 * @param forceAuthn	is whether to force authentication.
	 */
	@Override
	public void setForceAuthn(boolean forceAuthn) {
		m_forceAuthn = forceAuthn;
	}
	
	/**
	 * Gets whether the user is forced to authenticate anew to satisfy this request.
	 * 
	 * @return 	true if this request is supposed to involve forced authentication.
	 */
	@Override
	public boolean isForceAuthn() {
		return m_forceAuthn;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasRequestedContext() {
		return m_AuthnContext != null;
	}

	/**
	 * Gets the comparison of the requested authentication context.
	 * 
	 * @return	is the comparison, or unspecified if there is no requested context.
	 */
	public AuthnContextComparisonType getCompare() {
		return getAuthnContext() != null ? getAuthnContext().getComparison() : AuthnContextComparisonType.UNSPECIFIED;
	}

	/**
	 * Gets the authentication context for this authn request.
	 * 
	 * @return	is the authentication context element.
	 */
	public SAML2RequestedAuthnContext getAuthnContext() {
		return m_AuthnContext;
	}
	
	/**
	 * Sets the authn context for the request.
	 * 
	 * @param authnCtx is the requested authn context.
	 */
	public void setAuthnContext(SAML2RequestedAuthnContext authnCtx) {
		m_AuthnContext = authnCtx;
	}

	/**
	 * Gets the name ID policy for this request.
	 * 
	 * @return	is the policy.
	 */
	public SAML2NameIDPolicy getNameIDPolicy() {
		return m_NameIDPolicy;
	}

	/**
	 * Sets the name id policy for this request.
	 * 
	 * @param nameIDPolicy	is the policy desired.
	 */
	protected void setNameIDPolicy(SAML2NameIDPolicy nameIDPolicy) {
		m_NameIDPolicy = nameIDPolicy;
	}

	/**
	 * Gets the name id format policy for this request.
	 * 
	 * @return	is the format.
	 */
	public String getNameIDFormat() {
		return m_NameIDPolicy != null ? m_NameIDPolicy.getFormat() : null;
	}

	/**
	 * Gets the unmapped name ID format.
	 * 
	 * @return	is the unmapped format, or the regular format if not specified.
	 */
	public String getUnmappedNameIDFormat() {
		String format = null;
		if (m_NameIDPolicy != null) {
			format = m_NameIDPolicy.getUnmappedFormat();
			// With no unmapped format the regular format is used, and with no policy the result is
			// null.
			if (format == null)
				format = m_NameIDPolicy.getFormat();
		}
		return format;
	}
	
	/**
	 * Gets whether the name id can be created, as long as it satisfies the other parameters.
	 * 
	 * @return	true if we can create it; false otherwise.
	 */
	public boolean allowCreateNameID() {
		if (m_NameIDPolicy != null) {
			// Without a name ID policy, creation is never allowed.
			return m_NameIDPolicy.getAllowCreate();
		}
		return false;
	}
	
	/**
	 * Sets the assert consumer service index.
	 * 
	 * @param index 	is the index.
	 */
	public void setAssertionConsumerServiceIndex(int index) {
		m_AssertionConsumerServiceIndex = index;
	}
	
	/**
	 * Gets the assert consumer service index.
	 * 
	 * @return is the index.
	 */
	public int getAssertionConsumerServiceIndex() {
		return m_AssertionConsumerServiceIndex;
	}
	
	/**
	 * Gets the requested attribute consuming service index.
	 * 
	 * @return	the index, or {@link SAML2AuthnRequest#NOT_SET} if not requested.
	 */
	public int getAttributeConsumerServiceIndex() {
		return m_AttributeConsumingServiceIndex;
	}
	
	/**
	 * Sets the assertion consuming service URL.
	 * 
	 * @param url	is the url.
	 */
	public void setAssertionConsumerServiceURL(String url) {
		m_AssertionConsumerServiceURL = url;
	}
	
	/**
	 * Gets the assertion consuming service URL.
	 * 
	 * @return	the url, present if requested as such by the request.
	 */
	public String getAssertionConsumerServiceURL() {
		return m_AssertionConsumerServiceURL;
	}

	/**
	 * Sets the requested attribute consuming service index for this response.
	 * 
	 * @param index is the index.
	 */
	public void setAttributeConsumerServiceIndex(int index) {
		m_AttributeConsumingServiceIndex = index;
	}

	
	/**
	 * Sets the scoping for this request.
	 * 
	 * @param scoping	is the scoping validation.
	 */
	public void setScoping(SAML2Scoping scoping) {
		m_Scoping = scoping;
	}
	
	/**
	 * Gets the scoping for this request.
	 * 
	 * @return	is the scoping descriptor.
	 */
	public SAML2Scoping getScoping() {
		return m_Scoping;
	}
	
	/**
	 * Sets the scoping of the request if any preferential card has proxy restrictions.
	 * 
	 * @param card	is the user authentication card preference matching this request.
	 */
	protected void setScopingByPolicy(SAML2IDPAuthenticationCard card) {
		SAML2Scoping scoping = new SAML2Scoping();
		boolean bSet = false;
		// A negative proxy count on the card means no limit, so only zero and above are copied
		// into the scoping.
		if (card.getProxyCount() >= 0) {
			bSet = true;
			scoping.setProxyCount(card.getProxyCount());
		}
		if (StringUtil.isDefined(card.getProxyIDP())) {
			bSet = true;
			scoping.setIDPListItem(card.getProxyIDP());
		}
		// The existing scoping is replaced only when the card sets a count or an IDP; otherwise
		// any scoping parsed from the request stays.
		if (bSet) {
			setScoping(scoping);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean refersToClass() {
		SAML2RequestedAuthnContext authContext = getAuthnContext();
		// With no requested authn context the request is treated as referring to classes, not to a
		// contract.
		return authContext == null ? true : authContext.isClassReferences();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<? extends String> getReferences() {
		SAML2RequestedAuthnContext authContext = getAuthnContext();
		Collection<? extends String> refs;
		if (authContext == null || authContext.isEmpty())
			refs = Collections.emptyList();
		else if (refersToClass()) {
			// leave out the references starting with the reserved uuid urn
			Collection<String> newRefs = new LinkedHashSet<String>(CollectionUtil.getHashInitialCapacity(authContext.size()));
			for (String contractid : authContext.getReferences()) {
				// References that start with this reserved prefix are dropped, so a caller never
				// sees them as class references; only the class-reference branch filters, and
				// contract references below are returned as given.
				if (!contractid.startsWith("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79")) {
					newRefs.add(contractid);
				}
			}	
			refs = newRefs;
		}
		else {
			refs = authContext.getReferences();
		}
		return refs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getContractURI() {
		String contractURI = null;
		SAML2RequestedAuthnContext authContext = getAuthnContext();
		if (authContext != null) {
			Collection<? extends String> refs = authContext.getReferences();
			// Only a contract-reference context yields a URI, and only its first reference is
			// used; for example references [A, B] give A.
			if (refs != null && refs.size() > 0 && !authContext.isClassReferences())
				contractURI = refs.iterator().next();
		}
		return contractURI;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRequestForBetter() {
		SAML2RequestedAuthnContext authContext = getAuthnContext();
		if (authContext == null)
			return false;
		return authContext.isBetterComparison();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRequestForExact() {
		SAML2RequestedAuthnContext authContext = getAuthnContext();
		// No requested context is treated as an exact request, unlike the better, minimum and
		// maximum checks, which return false.
		if (authContext == null) {
			return true;
		}
		// An absent comparison attribute counts as exact, matching the default when no context is
		// requested at all.
		return authContext.getComparison() == AuthnContextComparisonType.EXACT || authContext.getComparison() == AuthnContextComparisonType.UNSPECIFIED;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRequestForMinimum() {
		SAML2RequestedAuthnContext authContext = getAuthnContext();
		if (authContext == null)
			return false;
		return authContext.isMinimumComparison();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRequestForMaximum() {
		SAML2RequestedAuthnContext authContext = getAuthnContext();
		if (authContext == null)
			return false;
		return authContext.isMaximumComparison();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<? extends internal.osp.oidp.configuration.auth.AuthClassType> getRequestedClasses() {
		// The result is computed once and cached, including the empty list, so later changes to
		// the requested authn context are not seen by this method.
		if (m_requestedClasses == null) {
			SAML2RequestedAuthnContext authContext = getAuthnContext();
			// No context, a context of contract references, or an empty reference list all give an
			// empty collection, never null.
			if (authContext == null || !authContext.isClassReferences() || authContext.getReferences().isEmpty()) {
				m_requestedClasses = Collections.emptyList();
			}
			else {
				SAML2Protocol descriptor = (SAML2Protocol) getService().getDescriptor(SAML2Protocol.getProtocolId());
				Collection<AuthClassType> classes = new LinkedHashSet<AuthClassType>();
				for (String ref : authContext.getReferences()) {
					// The reserved prefix is skipped here for the same reason as in getReferences,
					// so the two views of requested classes stay consistent; keep both checks in
					// step if the prefix changes.
					if (!ref.startsWith("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79"))
					 classes.addAll(descriptor.getNativeClasses(ref));
				}
				// Returned read-only so callers cannot alter the cached set; the LinkedHashSet
				// keeps the first-seen order of native classes and drops duplicates mapped from
				// different references.
				m_requestedClasses = Collections.unmodifiableCollection(classes);
			}
		}
		return m_requestedClasses;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getProxyCount() {
		// Without scoping the count is -1, which callers read as no proxy limit; zero and above
		// come from the scoping element.
		SAML2Scoping scope = getScoping();
		if (scope == null)
			return -1;
		else
			return scope.getProxyCount();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> getProxyIDPs() {
		SAML2Scoping scope = getScoping();
		if (scope == null)
			return Collections.emptyList();
		// A proxy count of zero returns null rather than an empty list, so callers can tell
		// "proxying forbidden" apart from "no scoping" (empty list) and "no IDP list given" (empty
		// list).
		if (scope.getProxyCount() == 0)
			return null;
		else {
			SAML2IDPList list = scope.getIDPList();
			if (list == null)
				return Collections.emptyList();
			else {
				List<String> ids = new ArrayList<String>();
				for (SAML2IDPEntry entry : list.getIDPList())
					ids.add(entry.getProviderID());
				return ids;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(ValidationMessages messages) {
		// The pushed context is closed when the try block ends, so messages from the sub-elements
		// are recorded under this request.
		try (ValidationMessages pushed = messages.pushContext(this)) {
			super.validate(pushed);
			// Now the sub-elements
			validate(pushed, getNameIDPolicy());
			validate(pushed, getAuthnContext());
			validate(pushed, getScoping());
			validate(pushed, getSubject());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element createElement(Document document) {
		Element request = super.createElement(document);
		XMLUtil.setAttributeNS(request, Namespace.NULL, "IsPassive", isPassive());
		XMLUtil.setAttributeNS(request, Namespace.NULL, "ForceAuthn", isForceAuthn());
		XMLUtil.setAttributeNS(request, Namespace.NULL, "ProtocolBinding", getProtocolBinding());
		// A value equal to NOT_SET is passed as the default so the attribute is omitted when not
		// requested.
		XMLUtil.setAttributeNS(request, Namespace.NULL, "AssertionConsumerServiceIndex", getAssertionConsumerServiceIndex(), NOT_SET);
		XMLUtil.setAttributeNS(request, Namespace.NULL, "AssertionConsumerServiceURL", getAssertionConsumerServiceURL());
		XMLUtil.setAttributeNS(request, Namespace.NULL, "AttributeConsumingServiceIndex", getAttributeConsumerServiceIndex(), NOT_SET);
		XMLUtil.setAttributeNS(request, Namespace.NULL, "ProviderName", getProviderName());
		// Now sub-elements
		append(request, getSubject());
		append(request, getNameIDPolicy());
		append(request, getAuthnContext());
		append(request, getScoping());
		return request;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLoggableName() {
		StringBuilder buf = new StringBuilder();
		buf.append(getRequestName());
		try {
			// Only the request name is logged when there is no subject or name ID.
			if (getSubject() != null && getSubject().getNameID() != null) {
				buf.append('[').append(getSubject().getNameID().getName()).append(']');
			}
		} catch (XmlDecryptionException e) {
			// the name ID is left out if it cannot be decrypted
		}
		
		return buf.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringBuilder buildString(StringBuilder b, int level) {
		b = super.buildString(b, level);
		StringUtil.toString(b, "Refresh", 						isRefresh(), REFRESH_DEFAULT, level + 1);
		StringUtil.toString(b, "Intro", 						isIntro(), INTRO_DEFAULT, level + 1);
		StringUtil.toString(b, "Passive", 						isPassive(), false, level + 1);
		StringUtil.toString(b, "Force authentication", 			isForceAuthn(), false, level + 1);
		StringUtil.toString(b, "Affiliation Identifier", 				getAffiliationID(), level + 1);
		StringUtil.toString(b, "Assertion consumer service index", 	getAssertionConsumerServiceIndex(), NOT_SET, level + 1);
		StringUtil.toString(b, "Assertion consumer service URL", 	getAssertionConsumerServiceURL(), level + 1);
		StringUtil.toString(b, "Attribute consuming service index", getAttributeConsumerServiceIndex(), NOT_SET, level + 1);
		StringUtil.toString(b, "Trust level", 						getTrustLevel(), NOT_SET, level + 1);
		StringUtil.toString(b, "Provider name", 					getProviderName(), level + 1);
		StringUtil.toString(b, "Target", 						getTarget(), level + 1);
		// This calls mustBeSigned, so the dump reflects the current provider and service settings,
		// not a stored value.
		StringUtil.toString(b, "Must be signed", 					mustBeSigned(), level + 1);
		// The signed state is shown only when this side acts as identity provider.
		if (getMeIsIDP()) {
			StringUtil.toString(b, "Is signed", 		isSigned(), level + 1);
		}
		StringUtil.toString(b, "Response binding", 				getProtocolBinding(), level + 1);
		StringUtil.toStringAbbreviated(b, "Card", 					getCard(), level + 1);
		StringUtil.toString(b, getSubject(), level + 1);
		StringUtil.toString(b, getScoping(), level + 1);
		StringUtil.toString(b, getNameIDPolicy(), level + 1);
		StringUtil.toString(b, getAuthnContext(), level + 1);
		StringUtil.toString(b, getAuthenticatedContext(), level + 1);
		return b;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void toXML(Element authnRequest) {
		// The implementation class id is written first so the reader can pick the right subclass
		// before restoring state.
		XMLUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_IMPL_CLASS, SAML2Protocol.getImplClassId(getClass()));
		// Boolean flags equal to their defaults are omitted; fromXML reads the same defaults, so
		// absent and default values restore alike.
		XMLUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_REFRESH, isRefresh(), REFRESH_DEFAULT);
		XMLUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_INTRO, isIntro(), INTRO_DEFAULT);
		XMLUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_AFFILIATE, getAffiliationID());
		XMLUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_BINDING, getBinding());
		XMLUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_RELAY_STATE, getRelayState());
		XMLUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_TARGET, getTarget());
		// This writes the unmapped format, which falls back to the regular format, so after a
		// round trip the unmapped format is always set when a policy exists.
		XMLUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_UNMAPPED_FORMAT, getUnmappedNameIDFormat());
		XMLUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_FORCE_AUTHN, isForceAuthn(), false);
		
		if (getAuthenticatedContext() != null) {
			// The authenticated context writes its own content into the same element, and fromXML
			// reads back only the first one found.
			getAuthenticatedContext().toXML(authnRequest);
		}
		
		try {
			// Any failure while appending the request content is printed and not rethrown, so the
			// element may hold only the attributes above.
			append(authnRequest);
		} catch (Exception e) {
			e.printStackTrace(); // CHECKSTYLE:SKIP
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element toXmlConcise(Element authnRequest) throws CoreException, XmlTransformException {

		XmlConciseUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_IMPL_CLASS, SAML2Protocol.getImplClassId(getClass()));
		XmlConciseUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_REFRESH, isRefresh(), REFRESH_DEFAULT);
		XmlConciseUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_INTRO, isIntro(), INTRO_DEFAULT);
		XmlConciseUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_AFFILIATE, getAffiliationID());
		XmlConciseUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_BINDING, getBinding());
		XmlConciseUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_RELAY_STATE, getRelayState());
		XmlConciseUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_TARGET, getTarget());
		XmlConciseUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_UNMAPPED_FORMAT, getUnmappedNameIDFormat());
		XmlConciseUtil.setAttributeNS(authnRequest, Namespace.NULL, ATTR_FORCE_AUTHN, isForceAuthn(), false);
		
		if (getAuthenticatedContext() != null) {
			getAuthenticatedContext().toXmlConcise(authnRequest);
		}
		
		try {
			// On failure this returns null, so callers must handle a null element.
			return append(authnRequest);
		} catch (Exception e) {
			e.printStackTrace(); // CHECKSTYLE:SKIP
			return null;
		}
	}
	

	/**
	 * Restores the state written by {@link #toXML(Element)}.
	 * 
	 * @param authnRequest	is the element holding the state.
	 */
	public void fromXML(Element authnRequest) {
		setRefresh(XMLUtil.getBooleanAttributeNS(authnRequest, Namespace.NULL, ATTR_REFRESH, REFRESH_DEFAULT));
		setIntro(XMLUtil.getBooleanAttributeNS(authnRequest, Namespace.NULL, ATTR_INTRO, INTRO_DEFAULT));
		setAffiliationID(XMLUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_AFFILIATE));
		setBinding(XMLUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_BINDING));
		setRelayState(XMLUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_RELAY_STATE));
		setTarget(XMLUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_TARGET));
		// The unmapped format can be restored only when a name ID policy already exists, so the
		// policy must be set up before this call.
		if (getNameIDPolicy() != null) {
			getNameIDPolicy().setUnmappedFormat(XMLUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_UNMAPPED_FORMAT));
		}
		setForceAuthn(XMLUtil.getBooleanAttributeNS(authnRequest, Namespace.NULL, ATTR_FORCE_AUTHN, false));
		
		// now set authenticated context
		setAuthenticatedContext((NIDPAuthnContext) CollectionUtil.getFirst(NIDPAuthnContext.fromXml(authnRequest, getService(), AuthenticationContract.getAuthnContextBuilder())));
	}
	
	/**
	 * Restores the state written by {@link #toXmlConcise(Element)}.
	 * 
	 * @param authnRequest	is the element holding the state.
	 */
	public void fromXmlConcise(Element authnRequest) {
		setRefresh(XmlConciseUtil.getBooleanAttributeNS(authnRequest, Namespace.NULL, ATTR_REFRESH, REFRESH_DEFAULT));
		setIntro(XmlConciseUtil.getBooleanAttributeNS(authnRequest, Namespace.NULL, ATTR_INTRO, INTRO_DEFAULT));
		setAffiliationID(XmlConciseUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_AFFILIATE));
		setBinding(XmlConciseUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_BINDING));
		setRelayState(XmlConciseUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_RELAY_STATE));
		setTarget(XmlConciseUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_TARGET));
		// As in fromXML, the unmapped format is dropped when no name ID policy exists yet.
		if (getNameIDPolicy() != null) {
			getNameIDPolicy().setUnmappedFormat(XmlConciseUtil.getAttributeNS(authnRequest, Namespace.NULL, ATTR_UNMAPPED_FORMAT));
		}
		setForceAuthn(XmlConciseUtil.getBooleanAttributeNS(authnRequest, Namespace.NULL, ATTR_FORCE_AUTHN, false));
		
		// now set authenticated context
		setAuthenticatedContext((NIDPAuthnContext) CollectionUtil.getFirst(NIDPAuthnContext.fromXmlConciseMultiple(getService(), authnRequest, AuthenticationContract.getAuthnContextBuilder())));
	}
}
