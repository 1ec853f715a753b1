package internal.osp.oidp.service.saml2.profile;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.urn.GenericURN;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.configuration.protocol.saml2.AuthnContextComparisonType;
import internal.osp.oidp.configuration.xml.schema.securitytoken.override.CFGNameIdentifierFormat;
import internal.osp.oidp.configuration.xml.schema.securitytoken.override.CFGNameIdentifierValue;
import internal.osp.oidp.configuration.xml.schema.securitytoken.override.CFGProtocol;
import internal.osp.oidp.configuration.xml.schema.securitytoken.override.CFGSecurityTokenModifiers;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.NIDPNoAuthContextException;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthFailureReason;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.message.NIDPConsentMessage;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.protocol.profile.RelayState;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.AccessPoint;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.SAML2InvalidSubjectIdException;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.SAML2Util;
import internal.osp.oidp.service.saml2.SubjectId;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;
import internal.osp.oidp.service.saml2.assertion.SAML2AttributeStatement;
import internal.osp.oidp.service.saml2.assertion.SAML2AudienceRestriction;
import internal.osp.oidp.service.saml2.assertion.SAML2AuthenticationStatement;
import internal.osp.oidp.service.saml2.assertion.SAML2AuthnContext;
import internal.osp.oidp.service.saml2.assertion.SAML2Conditions;
import internal.osp.oidp.service.saml2.assertion.SAML2EncryptedAssertion;
import internal.osp.oidp.service.saml2.assertion.SAML2EncryptedID;
import internal.osp.oidp.service.saml2.assertion.SAML2NameID;
import internal.osp.oidp.service.saml2.assertion.SAML2Subject;
import internal.osp.oidp.service.saml2.assertion.SAML2SubjectConfirmation;
import internal.osp.oidp.service.saml2.assertion.SAML2SubjectConfirmationData;
import internal.osp.oidp.service.saml2.authentication.SAML2Authentication;
import internal.osp.oidp.service.saml2.authentication.SAML2AuthenticationHandler;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.saml2.authentication.card.SAML2SPAuthenticationCard;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnProxyRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnResponse;
import internal.osp.oidp.service.saml2.protocol.SAML2NameIDPolicy;
import internal.osp.oidp.service.saml2.protocol.SAML2RequestedAuthnContext;
import internal.osp.oidp.service.saml2.protocol.SAML2SolicitedAuthnRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2Status;
import internal.osp.oidp.service.saml2.protocol.SAML2StatusCode;
import internal.osp.oidp.service.saml2.protocol.SAML2UnsolicitedAuthnRequest;
import internal.osp.oidp.service.saml2.provider.SAML2MeIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2MeServiceProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.IndexedEndpointContainer;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2IDPAccessPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAML2MeIDPPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;
import internal.osp.oidp.service.security.x509.X509Util;
import internal.osp.oidp.service.servlets.handler.CommonHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.usertrust.UTSSAMLPersistentIds;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is the SSO profile using the SAML 2.0 protocol bindings.
 */
public class SAML2SSOProfile extends SAML2Profile<SAML2AuthnRequest, SAML2AuthnResponse> {

	@Override
	protected MeProvider getMeProvider() {
		// m_idpProvider is set only while a proxied request is being answered, so the local IDP
		// signs that response.
		return m_idpProvider != null ? m_idpProvider : super.getMeProvider();
	}

	/**
	 * Don't process response - leave it in the session.
	 */
	@Override
	protected boolean validateHere() {
		// Inbound responses are stored in the session and handled later by processResponse().
		return false;
	}

	/**
	 * Send an unsolicited message.
	 * @param card - the SP card
	 * @throws Exception on error
	 */
	public void sendResponse(
		SAML2SPAuthenticationCard card
		) throws Exception {
	
		sendResponse(
			card,
			getTarget(),
			null
			);
		return;
	}
	
	/**
	 * Send an unsolicited message.
	 * @param card - the SP card
	 * @param target optional overriding target URL (null to use default in the card)
	 * @param consent the SAML 2.0 consent string
	 * @throws CoreException on error
	 */
	public void sendResponse(
		SAML2SPAuthenticationCard card,
		String target,
		String consent
		) throws CoreException {
		try (LogMessageBuilder messageBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
			int count = 0;
			StringUtil.messageTerse(messageBuilder, "Sending SAML 2.0 authentication response", count++);
			StringUtil.toStringTerse(messageBuilder, "Provider", card.getProviderID(), count);
			StringUtil.toStringTerse(messageBuilder, "Target", target, count);
			StringUtil.toStringVerbose(messageBuilder, "Consent", consent, count);
	
			if (!getSession().isAuthenticated()) {
				throw new CoreException("An authenticated session is required.");
			}
	
			SAML2TrustedServiceProvider provider = (SAML2TrustedServiceProvider)getTrustedProvider(card.getProviderID(), messageBuilder, count);
			if (provider == null) {
				LocalizableMessage errMsg = new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_SAML_UNRECOGNIZED_TRUSTEDPROVIDER);
				throw new CoreException(errMsg, "Attempting to send an unsolicited message to an untrusted service provider. Provider id \"" +
					card.getProviderID() + "\" could not be resolved.");
			}
	
			String eidp = card.getProviderID();
			if (card.getAffiliationID() != null) {
				// Use group ID for assertion consumer endpoint matching.
				eidp = card.getAffiliationID();
			}
	
			StringUtil.toStringTerse(messageBuilder, "Identity", eidp, count);
	
			// Verify that the intended processing rules will apply.
			SAML2SPAccessPolicy policy = (SAML2SPAccessPolicy)provider.getAccessPointPolicy(eidp);
			if (policy == null) {
				StringUtil.messageTerse(messageBuilder, "SP access policy not available; terminating send", count);
				throw new CoreException("Invalid provider: " + eidp);
			}
	
			// Use the given target only if the card allows any target.
			target = validateTarget(getService(), target != null && card.getAnyTarget() ? target : card.getTarget());
	
			policy.validateTransferService(
				getService(),
				getRequest(),
				getSession(),
				getSession().getRoles(),
				card,
				provider.getProviderID(),
				target,
				messageBuilder, count);
	
			// Proxied authentications count only when the SP policy allows proxying.
			NIDPAuthnContext authContext = getSession().getConsumedAuthentications().getUnsolicitedContext(policy.getAllowProxying());
			if (authContext == null) {
				StringUtil.messageTerse(messageBuilder, "Authentication context not available; terminating send", count);
				throw new CoreException("An authenticated session is required.");
			}
	
			// Create context statement.
			createAuthContext(authContext, null, policy);
	
			// Check for preferred binding, but we really need the endpoint.
			String binding = policy.getResponseProfile();
	
			// An index of -1 means none was requested, so policy and binding fallbacks apply.
			Endpoint endpoint = getResponseEndpoint(provider, binding, (String)null, -1);
			if (!StringUtil.isDefined(binding) && endpoint != null) {
				binding = endpoint.getBinding();
			}
	
			StringUtil.toStringTerse(messageBuilder, "Binding", binding, count);
			StringUtil.toStringAbbreviatedTerse(messageBuilder, "Endpoint", endpoint, count);
	
			SAML2AuthnResponse response = new SAML2AuthnResponse(
				provider,
				card.getProviderID(),
				binding,
				getMeProvider(),
				endpoint,
				getService(),
				getSecurityProperties());
			SAML2UnsolicitedAuthnRequest request = new SAML2UnsolicitedAuthnRequest(
				getMeProvider(),
				card,
				binding,
				getService(),
				getSecurityProperties());
			request.setConsent(consent);
			response.setConsent(consent);
			request.setTarget(target);
			// A false result means the consent page is being shown and the response is sent later.
			if (setAuthnResponse(request, response, authContext, provider, eidp, messageBuilder, count)) {
				sendMessage(response, target, messageBuilder, count);
			}
		}
	}

	/* Get the target endpoint for the response. */
	protected Endpoint getResponseEndpoint(
		SAML2TrustedServiceProvider provider,
		String profile,
		String url,
		int index
		) throws CoreException {
		
		Endpoint endpoint = null;
		SPSSODescriptor metadata = provider.getSPMetadata();

		AccessPolicy accessPolicy = provider.getAccessPoint(provider.getProviderID()).getPolicy();
		
		if (StringUtil.isDefined(url)) {
			endpoint = new ManufacturedEndpoint(url, profile);
		}
		else {
			// 
			// If there is an index value, presume this indexing takes 
			// precendence over an endpoint URL specified in local policy, so
			// don't check the latter in that case.  
			//
			// Otherwise, we need to check the local policy specified endpoint
			// in two cases: 
			//    (i) we have a specified profile, and the corresponding
			//        endpoint is specified by local policy: here we use ManufacturedEndpoint 
			//    (ii) no specified profile:  use the HTTP-POST endpoint specified
			//        by local policy if there is one; later we will check for 
			//        HTTP-Redirect layered on top of the precendence of 
			//        HTTP-POST and HTTP-Redirect specified in the metadata.
			//
			if (index < 0) {
				// Policy endpoints are checked only when no index is given, because an index
				// selects a metadata entry explicitly.
				String policyEndpoint = accessPolicy != null ? accessPolicy.getAssertionConsumerServiceEndpoint(profile) : null;
				if(StringUtil.isDefined(policyEndpoint)) {
					endpoint = new ManufacturedEndpoint(policyEndpoint, profile);
				}
			}
			
			// Grab the endpoint matching the coded binding id (indexed if provided) 
			// from the metadata if no endpoint specified by local policy (or 
			// a corresponding profile not specified).
			if(endpoint == null) {
				endpoint = metadata.getAssertionConsumerServiceEndpoint(profile, index);
			}
		}

		/*
		 * If it wasn't found, try the following sequence: a) POST binding,
		 * b) REDIRECT binding and c) ARTIFACT binding.
		 */
		
		if (endpoint == null && !StringUtil.isDefined(profile) && index < 0) {
			// The fallback order is POST, then Redirect, then Artifact, skipping any binding the
			// policy disallows; a policy URL for a binding beats the metadata URL.
			if(accessPolicy == null || accessPolicy.isBindingAllowedForSSO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
				String policyEndpoint = accessPolicy != null ? accessPolicy.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST") : null;
				if(StringUtil.isDefined(policyEndpoint)) {
					endpoint = new ManufacturedEndpoint(policyEndpoint, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
				}
				else {
					endpoint = metadata.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
				}
			}
			if (endpoint == null && (accessPolicy == null || accessPolicy.isBindingAllowedForSSO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"))) {
				String policyEndpoint = accessPolicy != null ? accessPolicy.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect") : null;
				if(StringUtil.isDefined(policyEndpoint)) {
					endpoint = new ManufacturedEndpoint(policyEndpoint, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
				}
				else {
					endpoint = metadata.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
				}
			}
			if (endpoint == null && (accessPolicy == null || accessPolicy.isBindingAllowedForSSO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact"))) {
				String policyEndpoint = accessPolicy != null ? accessPolicy.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact") : null;
				if(StringUtil.isDefined(policyEndpoint)) {
					endpoint = new ManufacturedEndpoint(policyEndpoint, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact");
				}
				else {
					endpoint = metadata.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact");
				}
			}
		}

		if (endpoint == null) {
			if (getService().getLogging().isLoggableFiner()) {
				try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
	
					StringUtil.labelTerse(lmb, "No endpoint defined for SAML 2.0 AssertionConsumerService", 0);
					StringUtil.toStringTerse(lmb, "Binding", profile, 1);
					StringUtil.toStringTerse(lmb, "Index", index, -1, 1);
	
					if (lmb.isLoggableVerbose()) {
						IndexedEndpointContainer container = metadata.getAssertionConsumerServices();
						if (null != container) {
							StringUtil.toStringVerbose(lmb, container, 1);
						}
					}
				}
			}
			throw new CoreException("No endpoint defined for SAML 2.0 AssertionConsumerService; binding=" + profile + ", index=" + index);
		}

		// Implement SAML 2.0 binding anomaly requiring HTTP-POST for HTTP-Artifact
		if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(profile)) {
			String binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

			// Check for preference to HTTP-POST
			if (metadata.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", index) == null) {

				// Is HTTP-Redirect a layered option
				if (metadata.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect", index) != null) {
					binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
				}
			}
			// Use HTTP-Redirect when policy disallows HTTP-POST but allows HTTP-Redirect for artifacts.
			else if (accessPolicy != null && !accessPolicy.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
				if (metadata.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect", index) != null) {
					if (accessPolicy.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
						binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
					}
				}
			}

			endpoint = new ManufacturedEndpoint(endpoint.getLocation(), binding);
		}

		return endpoint;
	}

	/**
	 * Get the factory used to build requests.
	 */
	@Override
	protected XMLBaseFactory<? extends SAML2AuthnRequest> getRequestFactory(String binding) {
		return SAML2SolicitedAuthnRequest.getFactory(getMeProvider(), binding, getService(), getSecurityProperties());
	}

	/**
	 * Get the factory used to build responses.
	 */
	@Override
	protected XMLBaseFactory<? extends SAML2AuthnResponse> getResponseFactory(String binding) {
		return SAML2AuthnResponse.getFactory(getMeProvider(), binding, getService(), getSecurityProperties());
	}

	/**
	 * Send an authentication request.
	 * @param forceAuthn whether to force interactive authentication
	 * @param consent the SAML 2.0 consent string
	 * @param isPassive - whether to require a passive request
	 * @param introductionRequired - whether the use of CDC is desired
	 * @param isRefresh - whether this is intended to be a refresh request
	 */
	public void sendRequest(boolean forceAuthn, String consent, boolean isPassive, boolean introductionRequired, boolean isRefresh) throws Exception {
		sendRequest(
			getIDPCard(),
			null,
			getTarget(),
			forceAuthn,
			consent,
			isPassive,
			introductionRequired,
			isRefresh
			);
	}

	/**
	 * Send an authentication request.
	 * @param target - overriding target URL (null to use default in identity provider card defn)
	 * @param forceAuthn whether to force interactive authentication
	 * @param consent the SAML 2.0 consent string
	 * @param isPassive - whether to require a passive request
	 * @param introductionRequired - whether the use of CDC is desired
	 * @param isRefresh - whether this is intended to be a refresh request
	 */
	public void sendRequest(
		String target,
		boolean forceAuthn, 
		String consent,
		boolean isPassive,
		boolean introductionRequired,
		boolean isRefresh
		) throws Exception {
		sendRequest(
			getIDPCard(),
			null,
			target,
			forceAuthn, 
			consent,
			isPassive,
			introductionRequired,
			isRefresh
			);
	}
	
	/**
	 * Send an authentication request.
	 * @param card the identity provider card
	 * @param principal the optional principal whose user name is requested as subject
	 * @param target - overriding target URL (null to use default in identity provider card defn)
	 * @param forceAuthn whether to force interactive authentication
	 * @param consent the SAML 2.0 consent string
	 * @param isPassive - whether to require a passive request
	 * @param introductionRequired - whether the use of CDC is desired
	 * @param isRefresh - whether this is intended to be a refresh request
	 */
	public void sendRequest(
		SAML2IDPAuthenticationCard card,
		NIDPPrincipal principal,
		String target,
		boolean forceAuthn, 
		String consent,
		boolean isPassive,
		boolean introductionRequired,
		boolean isRefresh
		) throws Exception {
	
		// See if this is a proxied message.
		AuthnRequest proxiedRequest = getSessionData().getProxiedRequest();
	
		// Create the request.
		SAML2AuthnRequest request;
		if (proxiedRequest == null) {
			request = new SAML2SolicitedAuthnRequest(
				card, 
				getMeProvider(), 
				isPassive, 
				forceAuthn,
				getService(), 
				getSecurityProperties()
				);
		} 
		else {
			request = new SAML2AuthnProxyRequest(
				card, 
				proxiedRequest, 
				getMeProvider(), 
				isPassive, 
				forceAuthn,
				getService(), 
				getSecurityProperties()
				);
		}
	
		request.setTarget(target);
		request.setRefresh(isRefresh);
		request.setIntro(introductionRequired);
	
		// Ignore consent if policy indicates that may be done.
		SAML2IDPAccessPolicy idpPolicy = (SAML2IDPAccessPolicy)request.getProvider().getAccessPolicy();
		if (idpPolicy == null || !idpPolicy.isIgnoreConsent()) {
			if (StringUtil.isDefined(consent)) {
				request.setConsent(consent);
			}
			else {
				request.setConsentUnavailable();
			}
		}
	
		if (!card.isOmitRequestedSubject() && principal != null && StringUtil.isDefined(principal.getUserName())) {
			SAML2Subject subject = new SAML2Subject(getService());
			SAML2NameID nameID = new SAML2NameID(false);
			String nameIDFormat;
			if (card.isAutoRequestedSubjectIdentifierFormat()) {
				// Guess the format from the user name.
				nameIDFormat = SAML2Util.guessNameFormat(principal.getUserName());
			}
			else {
				nameIDFormat = card.getRequestedSubjectIdentifierFormat();
			}
			nameID.setFormat(nameIDFormat);
			nameID.setSPNameQualifier(getMeProvider().getProviderID());
			nameID.setName(principal.getUserName());
			subject.setNameID(nameID);
			request.setSubject(subject);
		}
	
		if (getService().getLogging().isLoggableTrace()) {
			StringBuilder builder = new StringBuilder(2048);
			StringUtil.message(builder, "Processing SAML2 SSO request", 0);
			StringUtil.toString(builder, request, 1);
			getService().getLogging().logTrace(builder.toString());
		}
	
		Map<String, String> contractParams = null;
		if(StringUtil.isDefined(getContractId())) {
			contractParams = Collections.singletonMap(NAME_CONTRACT_ID, getContractId());
		}
		
		try {
			sendMessage(
				request, 
				new RelayState(getSessionData().getId(), contractParams).toEncoded()
				);
		}
		catch(CoreException ex) {
			// Check whether we have a passive request.
			if(request.isPassive()) {
				throw new CoreException(new LoggableMessage("Exception sending a passive SAML2 SSO request: " + ex.getLocalizedMessage(), Level.WARNING), ex);
			}
			else {
				/*
				 * Check if the request is supported at this party.
				 */
				AuthnRequest rootRequest = checkReprocessRequest(
					getSessionData(), // Has the (next) request embedded. 
					this.getProtocolDescriptor().getProtocolID(),
					ex
					);
				
				// A failed non-passive send falls back to answering the stored upstream SAML
				// request directly; the IDP provider override is reset even if processing fails.
				if(rootRequest instanceof SAML2AuthnRequest) {
					m_idpProvider = getProtocolDescriptor().getMeIDP(getMeProvider().getProviderInterface());
					try {
						processAuthnRequest((SAML2AuthnRequest)rootRequest, false, null);
					}
					finally {
						m_idpProvider = null;
					}
				}
				
				return;
			}
		}
	
		// Recorded only after a successful send; it is used both to detect circular requests and
		// to match the response.
		getSessionData().setAuthnRequestToIDP(request);
	}

	/**
	 * Create a local identity for the user given an authenticated session.
	 * @return true
	 */
	public boolean federateFromIDP() throws Exception {
		if (!getSession().isAuthenticated()) {
			throw new CoreException("An authenticated session is required.");
		}
	
		SAML2SPAuthenticationCard card = getSPCard();
	
		String eidp = card.getProviderID();
		if (card.getAffiliationID() != null) {
			// Use group ID for assertion consumer endpoint matching
			eidp = card.getAffiliationID();
		}
	
		SAML2TrustedServiceProvider provider = (SAML2TrustedServiceProvider)getTrustedProvider(card.getProviderID());
		if (provider == null) {
			LoggableMessage logMsg = new LoggableMessage(
					"Attempting to federate to a service provider filed because the card is was unrecognized. Provider id \"" 
					+ card.getProviderID() +
					"\" could not be resolved.",
					Level.SEVERE
			);
			LocalizableMessage errMsg = new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_SAML_UNRECOGNIZED_TRUSTEDPROVIDER);
			throw new CoreException(errMsg, logMsg);
		}
	
		// Create the identity only; no response is sent.
		setAuthnResponse(null, null, null, provider, eidp);
	
		return true;
	}

	/**
	 * Handle a request at the single sign-on endpoint, continuing a stored
	 * proxied request (e.g. after the consent page) or starting a login.
	 */
	public void processSSOEndpoint() throws Exception {
		if (handleInBoundMessage()) {
			return;
		}
	
		SAML2AuthnRequest request = (SAML2AuthnRequest)getSessionData().removeProxiedRequest();
		if (request != null) {
			OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
			String consent = null;
	
			String obtainedB = requestContext.getParameter("consentobtained");
			String unavailableB = requestContext.getParameter("consentdenied");
			// Consent obtained wins over consent denied when both parameters are true; neither
			// means implicit consent.
			if (StringUtil.isDefined(obtainedB) && Boolean.parseBoolean(obtainedB)) {
				consent = "urn:oasis:names:tc:SAML:2.0:consent:obtained";
			} 
			else if (StringUtil.isDefined(unavailableB) && Boolean.parseBoolean(unavailableB)) {
				consent = "urn:oasis:names:tc:SAML:2.0:consent:unavailable";
			} 
			else {
				consent = "urn:oasis:names:tc:SAML:2.0:consent:current-implicit";
			}
	
			if (request instanceof SAML2UnsolicitedAuthnRequest) {
				if ("urn:oasis:names:tc:SAML:2.0:consent:unavailable".equals(consent)) {
					// A denied consent on an unsolicited send redirects the user to the app page
					// instead of sending anything.
					UriConstructor uriConstructor = requestContext.getRequestInterfaceBaseUrl(1595);
					uriConstructor.appendPathComponent("app");
					UIResponder.redirectResponse(303, uriConstructor);
				} 
				else {
					sendResponse(((SAML2UnsolicitedAuthnRequest)request).getSPCard(), request.getTarget(), consent);
				}
			}
			else {
				if ("urn:oasis:names:tc:SAML:2.0:consent:unavailable".equals(consent)) {
					// Failed to obtain consent
					String eidp = request.getSPNameQualifier();
					SAML2SPAccessPolicy policy = (SAML2SPAccessPolicy)request.getProvider().getAccessPointPolicy(eidp);
					String binding = request.getProtocolBinding();
					if (binding == null) {
						binding = policy.getResponseProfile();
					}
					Endpoint endpoint = getResponseEndpoint(
						(SAML2TrustedServiceProvider)request.getProvider(),
						binding,
						request.getAssertionConsumerServiceURL(),
						request.getAssertionConsumerServiceIndex()
						);

					SAML2AuthnResponse response = new SAML2AuthnResponse(
						request,
						binding,
						getMeProvider(),
						endpoint,
						getService(),
						getSecurityProperties());
					response.setStatusErrorRequestDenied();
					auditProvidedAuthenticationFailure(response.getProviderID(), "Failed to obtain consent for federation.", "SAML2", XdasOutcome.XDAS_OUT_DENIAL);
					sendMessage(response, request.getRelayState());
				}
				else {
					// We had obtained or will obtain consent.
					// The request may not contain the parms, so go against the form
					// parameters directly.
					if (getRequest().getParameter("consentobtained") != null) {
						request.setConsent(consent);
					}
					processAuthnRequest(request, false, consent);
				}
			}
		}
		else {
			processLogin();
		}
	}

	/**
	 * Process the request.
	 * @param request the parsed request
	 * @return true
	 */
	@Override
	protected boolean processRequest(SAML2AuthnRequest request) throws Exception {

		// A fresh inbound request discards any parked proxied request.
		getSessionData().setProxiedRequest(null);

		// Clear the main page.
		getSession().setMainJSP(null);

		// Clear any remembered contract id.
		getSessionData().removeCurrentContract();
		processAuthnRequest(request, true, null);
		return true;
	}

	/**
	 * Process response at the assertion consumer service endpoint. This would be
	 * METHOD=GET and METHOD=POST requests.
	 */
	public void processResponse() throws Exception {
		if (handleInBoundMessage()) {
			return;
		}

		processResponse((SAML2AuthnResponse)getSessionData().removeAuthnResponse(), Collections.<String, String>emptyMap());
	}

	/**
	 * Process an authentication response from the identity provider.
	 * @param response the parsed response
	 * @param params the relay state parameters
	 * @return true
	 */
	@Override
	protected boolean processResponse(SAML2AuthnResponse response, Map<? extends String, ? extends String> params) throws Exception {
		CoreException error = null;
		AuthState loginState = AuthState.NOT_AUTHENTICATED;
		// The stored outbound request is removed whether or not this response matches it.
		AuthnRequest sentRequest = getSessionData().removeAuthnRequestToIDP();
		SAML2AuthenticationHandler handler = new SAML2AuthenticationHandler(
			getService(),
			params.get(NAME_CONTRACT_ID),
			(SAML2MeServiceProvider)getMeProvider(),
			sentRequest instanceof SAML2AuthnRequest ? (SAML2AuthnRequest)sentRequest : null,
			response);
		handler.initRequest(getSession(), getSessionData(), getSecurityProperties());
		try {
			if (response.isAuthenticated()) {
				loginState = AuthState.AUTHENTICATED;
			}
			else {
				SAML2Status status = response.getStatus();
				if (status != null && !status.getSuccess()) {
					StringBuilder builder = new StringBuilder();
					StringUtil.message(builder, "Response status indicates an error", 0);
					SAML2StatusCode statusCode = status.getStatusCode();
					if (statusCode != null) {
						StringUtil.label(builder, "Code", 1);
						StringUtil.toString(builder, "Top level", statusCode.getTopLevelStatus(), 2);
						StringUtil.toString(builder, "Second level", statusCode.getSecondLevelStatus(), 2);
					}
					if (StringUtil.isDefined(status.getStatusMessage())) {
						StringUtil.toString(builder, "Message", status.getStatusMessage(), 1);
					}
					if (StringUtil.isDefined(status.getStatusDetail())) {
						StringUtil.toString(builder, "Detail", status.getStatusDetail(), 1);
					}
					// SHOW_PAGE is set before the throw so the error page is shown instead of the
					// generic failure path.
					loginState = AuthState.SHOW_PAGE;
					String shown = statusCode == null ? status.getStatusMessage() : statusCode.getSecondLevelStatus() == null
						? statusCode.getTopLevelStatus() : statusCode.getTopLevelStatus() + " (" + statusCode.getSecondLevelStatus() + ")";
					throw new CoreException(new LocalizableMessage(getService(), OIDPEndUserResDesc.IDP_RESPONSE_STATUS,
						OSPRequestContext.getThreadLocal().getLocale(), shown), builder.toString());
				}
				loginState = handler.execute(getSession(), getSessionData(), getSecurityProperties());
			}

			if (loginState == AuthState.HANDLED_REQUEST) {
				return true;
			}
			if (loginState == AuthState.NOT_AUTHENTICATED) {
				throw new CoreException("User account identification failed.");
			}
		}
		catch (Exception e) {
			StackUtil.logThrowable("Error processing SAMLResponse", e, getService().getLogging());
			if (e instanceof CoreException) {
				error = (CoreException)e;
			}
			else {
				error = new CoreException(
					new LocalizableMessage(getService(), OIDPEndUserResDesc.SEND_SSO_FAILURE, OSPRequestContext.getThreadLocal().getLocale()),
					new LoggableMessage("Error processing SAML2 response", Level.WARNING),
					e);
			}
			if (getService().getLogging().isLoggableWarning()) {
				LogEntry entry = getService().getLogging().buildAuthenticationLog(error, getService(), Level.WARNING);
				if (getSession() != null) {
					entry.setTargetId(getSession().getImmutableId());
				}
				getService().getLogging().log(entry);
				error.setLogged(Level.WARNING);
			}
			handler.logFailure(error);
		}
		processStatus(handler.getAuthnRequest(), response, loginState, error);
		return true;
	}

	/* Continue processing according to the outcome of the response. */
	private void processStatus(SAML2AuthnRequest request, SAML2AuthnResponse response, AuthState loginState, CoreException error) throws Exception {
		AuthnRequest proxiedRequest = getSessionData().removeProxiedRequest();
		if (proxiedRequest != null) {
			// Passive upstream requests get no error on the session, so no page is shown for them.
			if (error != null && request != null && !request.isPassive()) {
				setErrorOnSession(error);
			}
			// The upstream SP request is resumed without forcing a new login, since the user just
			// authenticated.
			if (loginState == AuthState.AUTHENTICATED) {
				proxiedRequest.setForceAuthn(false);
			}
			if (proxiedRequest.getMeDescriptor().getProtocolID().equals(getProtocolDescriptor().getProtocolID())) {
				m_idpProvider = getProtocolDescriptor().getMeIDP(getMeProvider().getProviderInterface());
				try {
					processAuthnRequest((SAML2AuthnRequest)proxiedRequest, false, null);
				}
				finally {
					m_idpProvider = null;
				}
			}
			else {
				proxiedRequest.reprocess(getSession());
			}
		}
		else if (loginState == AuthState.AUTHENTICATED) {
			String target = null;
			if (request != null && request.getTarget() != null) {
				target = request.getTarget();
			}
			else if (response.getTarget() != null) {
				target = response.getTarget();
			}
			successfulAuthentication(target);
		}
		else if (loginState == AuthState.CANCEL) {
			cancelAuthentication();
		}
		else if (loginState == AuthState.SHOW_PAGE) {
			setErrorOnSession(error);
			OSPRequestContext.getThreadLocal().getUIResponder().setPageToShow("err");
		}
		else if (!failedPassiveAuthentication(request)) {
			failedAuthentication(error);
		}
	}

	/* Handle a failed passive request; returns true if it was passive. */
	private boolean failedPassiveAuthentication(SAML2AuthnRequest request) throws Exception {
		if (request != null && request.isPassive()) {
			if (request.isIntro()) {
				processLogin();
			}
			else {
				redirectToURL(request.getTarget(), false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Handle an authentication request and send the response if one is produced.
	 * @param request the parsed request
	 * @param solicited whether the request was received directly
	 * @param consent the consent to set on the response or null
	 */
	public void processAuthnRequest(SAML2AuthnRequest request, boolean solicited, String consent) throws Exception {
		SAML2AuthnResponse response = handleAuthnRequest(request, solicited);
		if (response != null) {
			if (consent != null) {
				response.setConsent(consent);
			}
			sendMessage(response, request.getRelayState());
		}
	}

	/* Mapping of SAML NameID formats to IDP identity format. */
	private static final Map<? extends String, ? extends Collection<? extends IdentityDataClassifier>> ID_TYPE_TO_CLASSIFIER;
	static {
		ID_TYPE_TO_CLASSIFIER = CollectionUtil.finalHashMap(
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", 
						Collections.singleton(new IdentityDataClassifier(IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL, 0))),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName", 
						Collections.singleton(new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.LOCATOR, 0))),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName",
						Collections.singleton(new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 0))),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos",
						Collections.singleton(new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 0))),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified",
						CollectionUtil.finalCollection(
								new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 0)
								))
			);
	}
	
	private static abstract class PrincipalNameParser {
		PrincipalNameParser() {
			
		}
		public abstract String parseName(String subjectId);
	}
	
	private static final Map<? extends String, ? extends PrincipalNameParser> ID_TYPE_TO_PRINCIPAL_NAME_PARSER;
	static {
		ID_TYPE_TO_PRINCIPAL_NAME_PARSER = CollectionUtil.finalHashMap(
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", 
						new EmailPrincipalNameParser()),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName", 
						new X509SubjectPrincipalNameParser()),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName",
						new WindowsDQNPrincipalNameParser()),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos",
						new KerberosPrincipalNameParser())
				);
	}

	private static abstract class SubjectIdComparator {
		SubjectIdComparator() {
			
		}
		
		public abstract boolean areEqual(String first, String second, boolean ignoreCase);
	}
	
	private static final Map<? extends String, ? extends SubjectIdComparator> ID_TYPE_TO_SUBJECT_COMPARATOR;
	static {
		ID_TYPE_TO_SUBJECT_COMPARATOR = CollectionUtil.finalHashMap(
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", 
						new EmailSubjectIdComparator()),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName", 
						new X509SubjectIdComparator()),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName",
						CaseIgnoreStringSubjectIdComparator.INSTANCE),
				CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos",
						CaseIgnoreStringSubjectIdComparator.INSTANCE)
				);
	}
	
	/**
	 * Handle an authentication request and build the response.
	 * @param request the parsed request
	 * @param solicited whether the request was received directly
	 * @return the response to send, or null if processing continues elsewhere
	 */
	protected SAML2AuthnResponse handleAuthnRequest(SAML2AuthnRequest request, boolean solicited) throws CoreException {

		String providerId = request.getSPNameQualifier();
		boolean isEntityAuthorized = request.validate(getMeProvider(), solicited);
	
		SAML2SPAccessPolicy policy = null;
		TrustedProvider provider = request.getProvider();
		if (provider != null) {
			policy = (SAML2SPAccessPolicy)provider.getAccessPointPolicy(providerId);
		}
	
		/*
		 * Store the mapped format.
		 */
		SAML2NameIDPolicy nidp = request.getNameIDPolicy();
		if(null != nidp && null != policy) {
			String mappedFormat = policy.mapFromIdFormat(nidp.getFormat());
			if(null != mappedFormat) {
				nidp.setMappedFormat(mappedFormat);
			}
		}
		
		String binding = request.getProtocolBinding();
		if (!StringUtil.isDefined(binding) && policy != null) {
			binding = policy.getResponseProfile();
		}
	
		// Check that the requested response binding can be fulfilled.
		if (isEntityAuthorized) {
			if (!validateRequestedResponseBinding(binding, policy)) {
				throw new CoreException("Requested response binding " + binding + " cannot be fulfilled");
			}
		}
	
		Endpoint endpoint = null;
		if (provider instanceof SAML2TrustedServiceProvider) {
			endpoint = getResponseEndpoint(
				(SAML2TrustedServiceProvider)provider,
				binding,
				request.getAssertionConsumerServiceURL(),
				request.getAssertionConsumerServiceIndex()
				);
		} 
		else if (request instanceof SAML2UnsolicitedAuthnRequest) {
			endpoint = getResponseEndpoint(
				(SAML2TrustedServiceProvider)((SAML2UnsolicitedAuthnRequest)request).getCard().getTrustedProvider(),
				binding,
				request.getAssertionConsumerServiceURL(),
				request.getAssertionConsumerServiceIndex()
				);
		}
	
		if (!StringUtil.isDefined(binding)) {
			if (endpoint != null) {
				binding = endpoint.getBinding();
			} 
			else {
				// HTTP-POST is the last resort when neither the request, the policy nor the
				// endpoint names a binding.
				binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
			}
		}
	
		SAML2AuthnResponse response = new SAML2AuthnResponse(
			request,
			binding,
			getMeProvider(),
			endpoint,
			getService(),
			getSecurityProperties()
			);
	
		if (isEntityAuthorized && policy != null) {
			// From here on, solicited requests are treated as locally initiated; only these pass
			// the supplied subject, context parameters and TLS data into the login.
			boolean initiatedLocally = solicited;
			if (initiatedLocally) {
				// A pending request from this server to an IDP means the SP request looped back
				// here, so it is refused instead of being authenticated again.
				if (getSessionData().hasAuthnRequestToIDP()) {
					auditProvidedAuthenticationFailure(response.getProviderID(), "Circular request detected; cannot process a request initiated by this server.", "SAML2", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
					response.setStatusErrorRequestDenied();
					return response;
				}
	
				// Make sure we can honor this request.
				if (!policy.isValidNameIDFormat(request.getNameIDFormat())) {
					auditProvidedAuthenticationFailure(response.getProviderID(), "Request was made for an unsupported name identifier: " + request.getNameIDFormat(),
							"SAML2", XdasOutcome.XDAS_OUT_INVALID_INPUT);
					response.setStatusErrorInvalidNameIDPolicy();
					return response;
				}
	
			}
	
			String contractId = CommonHandler.getCardOrContractId();
			LoginProfile profile = new LoginProfile(getService(), getSession(), contractId);
	
			AuthState loginState = AuthState.NOT_AUTHENTICATED;
			try {
				loginState = doAuthentication(profile, policy, request, initiatedLocally);
			} catch (NIDPNoAuthContextException e) {
				auditProvidedAuthenticationFailure(response.getProviderID(), "Request was made for one or more unsupported authentication context identifiers: "
					+ StringUtil.toSingleString(request.getReferences()),
					"SAML2", XdasOutcome.XDAS_OUT_INVALID_INPUT);
				response.setStatusInvalidAuthnContextPolicy();
				return response;
			}
			catch(SAML2InvalidRequestException e) {
				auditProvidedAuthenticationFailure(response.getProviderID(), "Authentication failed.",
					"SAML2", XdasOutcome.XDAS_OUT_INVALID_INPUT);
				response.setStatusErrorRequestor(e.getReason());
				return response;
			}
	
			// HANDLED_REQUEST means the login UI took over; a non-null result is returned only
			// when a supplied subject or requested context explains the failure.
			if (loginState == AuthState.HANDLED_REQUEST) {
				SAML2AuthnResponse errorResponse = null;

				/*
				 * Report a failure tied to a subject supplied in the request.
				 */
				errorResponse = handleSuppliedSubjectResponse(request, response);
				
				/*
				 * Otherwise report a failure tied to the requested authentication context.
				 */
				if (errorResponse == null) {
					errorResponse = handleRequestedAuthnContextResponse(request, response);
				}
	
				return errorResponse;
				
			} 
			else if (loginState == AuthState.UNABLE_TO_FULFILL) {
				response.setStatus(new SAML2Status(
					"urn:oasis:names:tc:SAML:2.0:status:Responder",
					"urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext"));
				return response;
			} 
			else if (loginState == AuthState.NOT_AUTHENTICATED) {
				// A passive request must not show UI, so it fails immediately with NoPassive.
				if (request.isPassive()) {
					// Create a failure response.
					getSessionData().setProxiedRequest(null);
		
					auditProvidedAuthenticationFailure(response.getProviderID(), "Authentication failed.", "SAML2", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS);
					response.setStatusNoPassive();
					return response;
				} 
				else {
					if (getSession().getMessage() instanceof NIDPError) {
						NIDPError error = (NIDPError)getSession().getMessage();
						auditProvidedAuthenticationFailure(response.getProviderID(), error.getLoggableMessage(), "SAML2", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
						response.setStatusAuthnFailed();
						return response;
					} 
					else {
						// Take this back to the application servlet to handle.
						Endpoint endpoint2 = getLoopBackSSOEndpoint();
						if (endpoint2 != null) {
							String location = getSessionData().appendIDToUrl(new GenericURI(endpoint2.getLocation())).toString();
	
							UIResponder.topDisplay(getSessionData().appendIDToUrl(new GenericURI(location)).toString());
						} 
						else {
							// When no loop-back endpoint exists, an empty target is displayed;
							// null tells the caller that no response is sent yet.
							UIResponder.topDisplay("");
						}
						return null;
					}
				}
			} 
			else {
				// Past this point the proxied request is no longer needed, whether the outcome is
				// a cancel, a denial or a success.
				getSessionData().setProxiedRequest(null);
	
				if (loginState == AuthState.CANCEL) {
					// User canceled.
					if (getService().getLogging().isLoggableInfo()) {
						getService().getLogging().logInfo("IDP login canceled for session " + getSession().getImmutableId());
					}
	
					// Create a failure response.
					auditProvidedAuthenticationFailure(response.getProviderID(), "Authentication request was canceled.", "SAML2", XdasOutcome.XDAS_OUT_FAILURE);
					response.setStatusErrorResponder();
					return response;
				}
	
				TrustedProvider otpProvider = request.getProvider();
				if(null != otpProvider && !otpProvider.processAuthorizationPolicy(getService(),
						getSession(), getSessionData(), getRequest(),
						getService().getLogging())) {
					CoreException err = new CoreException(new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_SAML_ACCESSDENIED_TRUSTEDPROVIDER, OSPRequestContext.getThreadLocal().getLocale()));
					try (LogMessageBuilder logger = new LogMessageBuilder(Level.INFO, Level.FINER, getService().getLogging())) {
						int nesting = 0;
						StringUtil.messageTerse(logger, "User authentication was not asserted to the trusted provider because authorization policy denied the user's access to the provider", nesting++);
						StringUtil.toStringAbbreviatedTerse(logger, "Principal", getSession().getPrincipal(), nesting);
						getSession().setMessage(new NIDPError(getService(), err), logger, nesting);
					}

					auditProvidedAuthenticationFailure(response.getProviderID(),
						"User is not authorized to access this trusted service provider.", "SAML2",
						XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE);
					response.setStatusErrorResponder();
					return response;
				}
				
				NIDPAuthnContext context = profile.getContext();
				createAuthContext(context, request, policy);
	
				SAML2TrustedServiceProvider serviceProvider = (SAML2TrustedServiceProvider)request.getProvider();
				
				if (setAuthnResponse(request, response, context, serviceProvider, providerId)) {
					return response;
				}
			}
		} 
		else {
			// An untrusted issuer gets no SAML response at all; a trusted but invalid request gets
			// RequestDenied.
			if (provider == null) {
				throw new CoreException(
					new LoggableMessageBuilder(
						"Rejecting request because issuing entity is not trusted."
						).build()
					);
			}
			auditProvidedAuthenticationFailure(response.getProviderID(), "Authentication request message could not be validated.", "SAML2", XdasOutcome.XDAS_OUT_DENIAL);
			response.setStatusErrorRequestDenied();
			return response;
		}
	
		return null;
	}

	/**
	 * Generate a failure if relevant and possible (unconstrained case)
	 * @return a SAML2AuthnResponse describing the failure or null, given no imputation of an issue
	 */
	private SAML2AuthnResponse handleSuppliedSubjectResponse(SAML2AuthnRequest request, SAML2AuthnResponse response) {
		
		SAML2AuthnResponse retVal = null;
		
		// This applies only when the user ID came from the client, whether from the request
		// subject or the TLS certificate.
		if (getSessionData().isClientSuppliedData("Ecom_User_ID")) {
			if ((getSessionData().getAuthFailureReason() != null) && (getSessionData().getAuthFailureReason() != AuthFailureReason.INVALID)) {
				retVal = response;
				String topLevelStatus = null;
				String subLevelStatus = null;
				switch (getSessionData().getAuthFailureReason()) {
					case NO_PRINCIPAL_FOUND:
					case INVALID_PRINCIPAL_NAME:
						topLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:Requester";
						subLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal";
						break;
					case MULTIPLE_PRINCIPALS_FOUND:
						topLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:Requester";
						subLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";
						break;
					case USER_CANCELED:
						topLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:Responder";
						subLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed";
						break;
					default:
						retVal = null;
						break;
				}
				if(null != retVal) {
					/*
					 * The status may be unsigned, so sanitize the details.
					 */
					String detail = null;
					// The failure reason goes into the status detail only for signed requests;
					// unsigned requests get the generic AuthnFailed sub-status instead.
					if(request.isSigned()) {
						detail = getSessionData().getAuthFailureReason().toString();
					} else {
						subLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed";
					}
					SAML2Status status = new SAML2Status(topLevelStatus,subLevelStatus);
					status.setStatusDetail(detail);
					retVal.setStatus(status);
					auditProvidedAuthenticationFailure(retVal.getProviderID(), "Authentication failed.", "SAML2", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS);
					getSession().setMessage(null);					
				}
			}
		}

		return retVal;
	}
	
	/**
	 * Generate a failure if relevant and possible (unconstrained case)
	 * @return a SAML2AuthnResponse describing the failure or null, given no imputation of an issue
	 */
	private SAML2AuthnResponse handleRequestedAuthnContextResponse(SAML2AuthnRequest request, SAML2AuthnResponse response) {
		
		SAML2AuthnResponse retVal = null;
		/*
		 * If a requested context class in the matching namespace was used and
		 * authentication failed, issue a failure response.
		 */
		if(request.hasRequestedContext()) {
			SAML2RequestedAuthnContext authnContext = request.getAuthnContext();
			boolean requestedMcCircle = false;
			if(authnContext.isClassReferences()) {
				for(String ctx : authnContext.getValues()) {
					// Only class references under this URN prefix are treated as carrying contract
					// parameters; the same prefix is matched in handleRequestedAuthnContext.
					if(ctx.startsWith("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79")) {
						requestedMcCircle = true;
						break;
					}
				}
			}
			if(requestedMcCircle) {
				if ((getSessionData().getAuthFailureReason() != null) && (getSessionData().getAuthFailureReason() != AuthFailureReason.INVALID)) {
					retVal = response;
					String topLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:Responder";
					String subLevelStatus = null;
					switch (getSessionData().getAuthFailureReason()) {
						case USER_CANCELED:
							subLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed";
							break;
						case INVALID_AUTH_METHOD:
							subLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext";
							break;
						default:
							retVal = null;
							break;
					}
					if(null != retVal) {
						/*
						 * The status may be unsigned, so sanitize the details.
						 */
						String detail = null;
						if(request.isSigned()) {
							detail = getSessionData().getAuthFailureReason().toString();
						} else {
							subLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed";
						}
						SAML2Status status = new SAML2Status(topLevelStatus,subLevelStatus);
						status.setStatusDetail(detail);
						retVal.setStatus(status);
						auditProvidedAuthenticationFailure(retVal.getProviderID(), "Authenticated failed.", "SAML2", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS);
						getSession().setMessage(null);
					}
				}
			}
		}
		return retVal;		
	}
	
	private boolean validateRequestedResponseBinding(String reqBinding, AccessPolicy policy) {
		if(!StringUtil.isDefined(reqBinding)) {
			return true;
		}
		// Artifact replies need local artifact resolution plus POST or Redirect allowed for
		// artifact transport.
		if("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(reqBinding)) {
			SSODescriptor epMetadata = (SSODescriptor)getMeProvider().getMetadata();
			if(!epMetadata.supportsArtifactResolution()
				|| (policy != null 
				&& !policy.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")
				&& !policy.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"))) {
				if (getService().getLogging().isLoggableInfo()) {
					try (LogMessageBuilder lmb = new LogMessageBuilder(Level.INFO, Level.FINER, getService().getLogging())) {
						StringUtil.labelTerse(lmb, "Unable to fulfil requested response binding",0);
						StringUtil.toStringTerse(lmb, "Binding", reqBinding, 1);
						if(lmb.isLoggableVerbose()) {
							if(!epMetadata.supportsArtifactResolution()) {
								StringUtil.messageVerbose(lmb, "Artifact resolution is not enabled", 1);
							} else {
								if(policy != null 
								&& !policy.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")
								&& !policy.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
									StringUtil.messageVerbose(lmb, "Neither HTTP-POST nor HTTP-Redirect is enabled for artifact transport", 1);
								}
							}
						}
					}
				}
				return false;				
			}			
		} 
		else if("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST".equals(reqBinding)) {
			if(null != policy
				&& !policy.isBindingAllowedForSSO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
				if (getService().getLogging().isLoggableInfo()) {
					try (LogMessageBuilder lmb = new LogMessageBuilder(Level.INFO, Level.FINER, getService().getLogging())) {
						StringUtil.labelTerse(lmb, "Unable to fulfil requested response binding",0);
						StringUtil.toStringTerse(lmb, "Binding", reqBinding, 1);
						StringUtil.messageVerbose(lmb, "Disallowed by configured policy", 1);
					}
				}
				return false;				
			}
		} 
		else if("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect".equals(reqBinding)) {
			if(null != policy
				&& !policy.isBindingAllowedForSSO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
				if (getService().getLogging().isLoggableInfo()) {
					try (LogMessageBuilder lmb = new LogMessageBuilder(Level.INFO, Level.FINER, getService().getLogging())) {
						StringUtil.labelTerse(lmb, "Unable to fulfil requested response binding",0);
						StringUtil.toStringTerse(lmb, "Binding", reqBinding, 1);
						StringUtil.messageVerbose(lmb, "Disallowed by configured policy", 1);
					}
				}
				return false;				
			}			
		} 
		else {
			// unsupported
			if (getService().getLogging().isLoggableInfo()) {
				try (LogMessageBuilder lmb = new LogMessageBuilder(Level.INFO, Level.FINER, getService().getLogging())) {
					StringUtil.labelTerse(lmb, "Unable to fulfil requested response binding",0);
					StringUtil.toStringTerse(lmb, "Binding", reqBinding, 1);
					StringUtil.messageVerbose(lmb, "Requested binding is unsupported", 1);
				}
			}				
			// Any binding other than these three is refused, even when no policy is present.
			return false;			
		}
		return true;
	}

	/* Create the authentication context for the format. */
	private void createAuthContext(NIDPAuthnContext context, SAML2AuthnRequest request, SAML2SPAccessPolicy policy) {
		m_Context = getProtocolDescriptor().getContext();
		m_Context.set(context, request, policy);
		m_AuthInstant = context.getAuthnInstant();
		m_Expire = context.getExpiration();
	}

	private void putSuppliedParameter(String name, String value) {
		getSessionData().putSuppliedParameter(name, value);
		getSessionData().setClientSuppliedData(name);
	}
	
	private void putContractParameter(String name, String value) {
		getSessionData().putContractParameter(name, value);
		getSessionData().setClientSuppliedData(name);		
	}
	
	/**
	 * If available, validate Subject cert and stash the facts
	 * @throws CoreRequestException
	 */
	private void addClientSSLCertificateData() throws CoreRequestException {
		
		X509Util.NaafClientTlsCertParams params = X509Util.getNaafTlsClientCertParams(getService(), getRequest());
		
		if(null != params) {
			putSuppliedParameter("Ecom_User_ID",params.getUsername());
			putSuppliedParameter("client_ssl_cert_data",params.getCertificate());
			putSuppliedParameter("client_ssl_cert_serialno",params.getSerialNumber());
		}
	}
	
	/**
	 * Extract Subject and validate appropriateness of request
	 * @throws SAML2InvalidRequestException 
	 * @throws XmlDecryptionException 
	 */
	private void handleSuppliedSubject(SAML2SPAccessPolicy policy, SAML2AuthnRequest request) throws SAML2InvalidRequestException, XmlDecryptionException {
		
		if(null != request.getSubject() ) {
			SAML2NameID nid = request.getSubject().getNameID();
			// A subject that carries confirmations, has no name, or uses an encrypted or transient
			// format cannot name a local user, so the request is denied.
			if(!CollectionUtil.isEmpty(request.getSubject().getSubjectConfirmation())
				|| null == nid || !StringUtil.isDefined(nid.getName())
				|| "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted".equals(nid.getFormat())
				|| "urn:oasis:names:tc:SAML:2.0:nameid-format:transient".equals(nid.getFormat())) {
					throw new SAML2InvalidRequestException("urn:oasis:names:tc:SAML:2.0:status:RequestDenied");						
			} 
			else {
				String username = nid.getName();
				
				// When the parser yields an empty name, the raw NameID value is used instead.
				if(policy.getRequestedSubjectId(nid.getFormat()).isParseUsername()) {
					PrincipalNameParser parser = ID_TYPE_TO_PRINCIPAL_NAME_PARSER.get(nid.getFormat());
					if(null != parser) {
						username = parser.parseName(username);
						if(!StringUtil.isDefined(username)) {
							username = nid.getName();
						}
					}
				}
				
				putSuppliedParameter("Ecom_User_ID",username);				
			}
		} 
	}

	private void handleRequestedAuthnContext(SAML2AuthnRequest request) throws SAML2InvalidRequestException {
		
		SAML2RequestedAuthnContext authnContext = request.getAuthnContext();
		
		// Stash the parameters carried by a matching requested context class
		// as contract parameters.
		if(null != authnContext && authnContext.isClassReferences()) {
			if(authnContext.getComparison() == AuthnContextComparisonType.EXACT 
				|| authnContext.getComparison() == AuthnContextComparisonType.UNSPECIFIED) {
				Collection<String> values = authnContext.getValues();
				for(String value : values) {
					if(value.startsWith("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79")) {
						GenericURN fqComponentUrn = new GenericURN(value);
						// Each form query item of the URN becomes a contract parameter; only the
						// first value of each item is kept.
						Set<? extends Map.Entry<?, ?>> entries = fqComponentUrn.getFormQComponent().getItems().entrySet();
						Collection<?> candidate;
						for(Map.Entry<?, ?> entry : entries) {
							String key = (String)entry.getKey();
							String supplied = getSessionData().getContractParameter(key);
							// A parameter that the client already supplied cannot be overridden
							// from the requested context, so the request is rejected rather than
							// merged.
							if(StringUtil.isDefined(supplied) && getSessionData().isClientSuppliedData(key)) {
								throw new SAML2InvalidRequestException("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported");
							}
							else {
								if(StringUtil.isDefined(key) && !CollectionUtil.isEmpty(candidate = (Collection<?>)entry.getValue())) {
									putContractParameter(key, (String)CollectionUtil.getFirst(candidate));
								}
								else {
									// An item with an empty key or no value makes the whole
									// requested context unusable.
									throw new SAML2InvalidRequestException("urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext");									
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Authenticate the user.
	 * @param profile the resident login profile
	 * @param policy the policy 
	 * @param request the request
	 * @param initiatedLocally whether the request was received directly
	 * @return a login state
	 */
	protected AuthState doAuthentication(
		LoginProfile profile,
		SAML2SPAccessPolicy policy,
		SAML2AuthnRequest request,
		boolean initiatedLocally
	) throws NIDPNoAuthContextException, SAML2InvalidRequestException
	{
		AuthState loginState;
		try {

			// Create the loop back URL.
			Endpoint endpoint = getLoopBackSSOEndpoint();
			String contTarget = null;
			if (endpoint != null) {
				contTarget = getSessionData().appendIDToUrl(new GenericURI(endpoint.getLocation())).toString();
			}
	
			// Stash the provider's login parameters on the session.
			if (request.getProvider().getLoginParameters() != null) {
				for (Map.Entry<String,String> entry : request.getProvider().getLoginParameters().getParameters().entrySet()) {
					getSessionData().putContractParameter(entry.getKey(), entry.getValue());
				}
			}
			
			/* 
			 * Check for and stash any externally supplied SSL Client data assuming that
			 * the request is of local origin.
			 */
			if(initiatedLocally) {
				// Failures here are swallowed on purpose, so a bad or missing client certificate
				// never blocks login; it just supplies no data.
				try {
					addClientSSLCertificateData();
				}
				catch(Throwable ex) {
					// intentionally ignored
				}
			
				handleSuppliedSubject(policy, request);
				handleRequestedAuthnContext(request);
			}
			
			loginState = profile.spLogin(request, contTarget, initiatedLocally);
		}
		catch (SAML2InvalidRequestException|NIDPNoAuthContextException e) {
			throw e;
		} catch (Exception e) {
			if (getService().getLogging().isLoggableFiner()) {
				StackUtil.logThrowable("Authentication error", e, getService().getLogging());
			}
	
			// Otherwise, fail authentication.
			loginState = AuthState.CANCEL;
		}
		return loginState;
	}

	/**
	 * Handle SOAP messages. This would be used by METHOD=SOAP requests.
	 */
	@Override
	public Document processSOAPRequest(Element message) throws CoreRequestException {
		throw new CoreRequestException("SOAP binding is not supported", XdasOutcome.XDAS_OUT_FAILURE, 400);
	}

	/**
	 * Process when logging in.
	 */
	@SuppressWarnings("unused")
	protected void processLogin() throws Exception {
		String contractId = CommonHandler.getCardOrContractId();
		LoginProfile profile = new LoginProfile(getService(), getSession(), contractId);
		profile.login();
	}

	/**
	 * Process a successful authentication.
	 */
	protected void successfulAuthentication(String target) throws Exception {
		String str = redirectToURL(target, true);
		if (getService().getLogging().isLoggableInfo()) {
			getService().getLogging().logInfo("Login succeeded; redirecting to " + str);
		}
		// The session data for this flow is dropped once the redirect is issued.
		getSession().removeSessionData(getSessionData());
		return;
	}

	private static final class KerberosPrincipalNameParser extends PrincipalNameParser {
		KerberosPrincipalNameParser() {
			
		}
		
		@Override
		public String parseName(String subjectId) {
			
			String retVal = subjectId;
			
			// A leading '@' or '/' at index 0 is kept, because only positions above 0 are cut.
			// Example: "user/admin@REALM" becomes "user/admin", then "user".
			int at = subjectId.lastIndexOf('@');
			if(at > 0) {
				retVal = subjectId.substring(0, at);
			}
			int forw = retVal.lastIndexOf('/');
			if(forw > 0) {
				retVal = retVal.substring(0, forw);
			}
			
			return retVal;
		}		
	}
		
	private static class WindowsDQNPrincipalNameParser extends PrincipalNameParser {
		WindowsDQNPrincipalNameParser() {
			
		}
		
		@Override
		public String parseName(String subjectId) {
			String retVal = null;
			if(StringUtil.isDefined(subjectId)) {
				retVal = subjectId;
				int bkwd = retVal.indexOf('\\');
				if(bkwd > 0) {
					retVal = subjectId.substring(bkwd+1);
				}
			}
			return retVal;
		}		
	}
	
	/**
	 * Check whether the requested subject matches the principal.
	 * @return true if the subject identifier matches one of the principal's identifier attributes
	 */
	private boolean mapToRequestedIdentity(NIDPPrincipal principal, String subjectId, String subjectIdType, SAML2SPAccessPolicy policy, LogMessageBuilder lmb, int nestingLevel) {
		
		final IAuthenticationSource source = principal.getAuthority(); 
		
		try {
			if(null != source) {
				
				boolean retVal = false;
				
				Collection<? extends IdentityDataClassifier> idTypes = ID_TYPE_TO_CLASSIFIER.get(subjectIdType);
		
				if(!CollectionUtil.isEmpty(idTypes)) {

					IdentitySchema schema = source.getSchema();
					
					Collection<Collection<String>> attributeSeqs;
					// One classifier uses its attribute list directly; several are gathered into a
					// list, leaving out empty ones.
					if(idTypes.size() == 1) {
						Collection<String> attrs = schema.getAttributes(CollectionUtil.getFirst(idTypes));
						if(!CollectionUtil.isEmpty(attrs)) {
							attributeSeqs = Collections.singleton(attrs);
						}
						else {
							attributeSeqs = Collections.emptyList();
						}
					}
					else {
						attributeSeqs = new ArrayList<Collection<String>>(idTypes.size());
						for(IdentityDataClassifier idType : idTypes) {
							Collection<String> attrs = schema.getAttributes(idType);
							if(!CollectionUtil.isEmpty(attrs)) {
								attributeSeqs.add(attrs);
							}
						}
					}
					
					if(!CollectionUtil.isEmpty(attributeSeqs)) {
					
						AttributeManager amgr = getService().getAttributeManager();
						
						/*
						 * Filter the candidate user identifier alternates.
						 */
						Collection<String> idTypes2;
						if(attributeSeqs.size() == 1 && CollectionUtil.getFirst(attributeSeqs).size() == 1) {
							idTypes2 = CollectionUtil.getFirst(attributeSeqs);
						}
						else {
							// Attribute names are merged case-insensitively so each is fetched
							// only once.
							Collection<String> idTypes3 = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
							for(Collection<String> seq : attributeSeqs) {
								idTypes3.addAll(seq);
							}
							idTypes2 = idTypes3;
						}
						
						/*
						 * Get the user data.
						 */
						Map<String,AttributeSourceValue> values = amgr.getAttributes(getSession(), getPrincipal(), idTypes2);
	
						if(!CollectionUtil.isEmpty(values)) {
							
							SubjectIdComparator comparator = ID_TYPE_TO_SUBJECT_COMPARATOR.get(subjectIdType);
							// Formats without a dedicated comparator use the plain string
							// comparator, which follows the policy's case setting.
							if(null == comparator) {
								comparator = StringSubjectIdComparator.INSTANCE;
							}
							
							boolean caseIgnore = policy.getRequestedSubjectId(subjectIdType).isCaseIgnoreComparison();
							
							// iterate the sequences; test sequence defns until identifier match		 	
							for(Collection<String> seq : attributeSeqs) {
								for(String attrName : seq) {
									AttributeSourceValue attrValue = values.get(attrName);
									if(null != attrValue) {
										boolean match = false;

										Collection<? extends String> attrValues = attrValue.getDataItemValues();
										for(String dataItem : attrValues) {
											if(comparator.areEqual(subjectId, dataItem, caseIgnore)) {
												match = true;
												break;
											}
										}
										
										if(match) {
											retVal = true;
											break;
										}
									}
								}
								
								if(retVal) {
									break;
								}
							}
						}
					}
				}
				
				return retVal;
			}
			
			return false;
		}
		catch(CoreExceptionWithOutcome ex) {
			StackUtil.logThrowable(lmb, "Error obtaining identity schema from " + source.getId(), ex, nestingLevel);
			return false;
		}
	}
	
	/**
	 * Set the authentication response for the result.
	 * @param request the parsed request
	 * @param response the parsed response to fill
	 * @param context the authentication context used to generate the result
	 * @param provider the provider associated with the request
	 * @param providerId the provider id from the request
	 */
	private boolean setAuthnResponse(
		SAML2AuthnRequest request, 
		SAML2AuthnResponse response,
		NIDPAuthnContext context, 
		SAML2TrustedServiceProvider provider,
		String providerId
	) throws CoreException {
		try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
			return setAuthnResponse(
					request,
					response,
					context,
					provider,
					providerId,
					lmb,
					0
					);
		}
	}

	
	private boolean setAuthnResponse(	
		SAML2AuthnRequest request, 
		SAML2AuthnResponse response,
		NIDPAuthnContext context, 
		SAML2TrustedServiceProvider provider,
		String providerId,
		LogMessageBuilder lmb,
		int nestingLevel
	) throws CoreException {

		int nesting = nestingLevel;
		StringUtil.labelTerse(lmb, "Set authentication response", nesting++);

		SAML2SPAccessPolicy policy = (SAML2SPAccessPolicy)provider.getAccessPointPolicy(providerId);
		
		StringUtil.toStringTerse(lmb, "Identity identifier", providerId, nesting);
		StringUtil.toStringVerbose(lmb, request,nesting);
		StringUtil.toStringDebug(lmb,policy,nesting);
		
		// Find the pseudonym if any with the identity provider.
		NIDPIdentity identity = null;
	
	
		String nameIDFormat = null; /* used for name identifier issue determination  */
		String unmappedNameIDFormat = null; /* used for name identifier issue determination */
		boolean allowCreate = true; /* used for name identifier issue determination */
		String subjectId = null;
		String protocolBinding = null;
		boolean passive = false;
		String subjectIdFormat = null;
		boolean needsConsent = true; /* assume needed */
		
		if(null != request) {
			// With no request, as in federateFromIDP, consent is assumed to be needed unless the
			// policy ignores it.
			needsConsent = !request.isAFormOfConsentObtained();
			if(!(request instanceof SAML2UnsolicitedAuthnRequest)) {
				
				nameIDFormat = request.getNameIDFormat();
				unmappedNameIDFormat = request.getUnmappedNameIDFormat();
				allowCreate = request.allowCreateNameID();
				protocolBinding = request.getProtocolBinding();
				passive = request.isPassive();
				SAML2Subject subject = request.getSubject();
				if(null != subject) {
					subjectId = subject.getNameID().getName();
					subjectIdFormat = subject.getNameID().getFormat();
				}
				
				if(lmb.isLoggableVerbose()) {
					StringUtil.labelVerbose(lmb, "Data obtained from AuthnRequest (not unsolicited)", nesting++);
					if(!StringUtil.areReferencesEqual(nameIDFormat, unmappedNameIDFormat)) {
						StringUtil.toStringVerbose(lmb, "Requested format", unmappedNameIDFormat, nesting);
						StringUtil.toStringVerbose(lmb, "Mapped format", nameIDFormat, nesting);						
						} else {
						StringUtil.toStringVerbose(lmb, "Requested format", nameIDFormat, nesting);						
					}					
					StringUtil.toStringVerbose(lmb, "Allow create", allowCreate, nesting);
					StringUtil.toStringVerbose(lmb, "Consent", !needsConsent, nesting);
					StringUtil.toStringVerbose(lmb, "Protocol binding", protocolBinding, nesting);
					StringUtil.toStringVerbose(lmb, "Passive", passive, nesting);
					StringUtil.toStringVerbose(lmb, "Subject identifier", subjectId, nesting);
					StringUtil.toStringVerbose(lmb, "Subject identifier format", subjectIdFormat, nesting);
					--nesting;
				}
			}
		}

		if(policy.isIgnoreConsent()) {
			// If consent is not required by policy, assume present
			needsConsent = false; 
		}
	
		if (protocolBinding == null) {
			protocolBinding = policy.getResponseProfile();
		}
	
		// Encrypted and unspecified are not concrete identifier kinds, so the policy default is
		// used for them as well.
		if(null == nameIDFormat || "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted".equals(nameIDFormat)
			|| "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIDFormat)) {
			// If no name id format in the request, use the default format.
			nameIDFormat = policy.getDefaultFormat();
		}
		
		final NIDPPrincipal principal = getSession().getPrincipal();

		/*
		 * Check if the response should bear a name identifier
		 */
		NameIDResult nameId = null;
		SecurityTokenModifiers stm = null;
	
		// Check if security token modifiers are in place.
		stm = getSecurityTokenModifiers(provider.getId(), policy);
		// A constant NameID from the security token modifiers wins over the policy attribute
		// lookup.
		if(stm != null) {

			final String constNid = stm.getNameIdValue();
			if(constNid != null) {
				nameId = new NameIDResult(constNid, true);
			}
		}

		if(null == nameId) {
			try {
				nameId = getNameIDValue(provider, policy, nameIDFormat);
			}
			catch(CryptoException|NoSuchKeyException|IllegalArgumentException ex) {
				throw new CoreException(new LoggableMessageBuilder("Error creating NameID value for response.").build(), ex);
			}
		}

		if ("urn:oasis:names:tc:SAML:2.0:nameid-format:transient".equals(nameIDFormat)) {
			// A transient identifier may always be created.
			allowCreate = true;
		} 
		else if ("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent".equals(nameIDFormat)) {
	
			// A persistent ID is stored only once consent is settled and only when it was newly
			// generated, so a stored value is never rewritten.
			if(!needsConsent && nameId != null && !nameId.isPreexisting()) {
				if (((SAML2MeIDPPolicy)getMeProvider().getPolicy()).isStorePersistentIds()) {
					writeUserPersistentId(getService(), getSession(), principal, provider.getProviderID(), nameId.getId());
				}
			}
		}
		
		boolean createIdentity = true;
		// A subject named in the request is reused only when the principal already has that local
		// identity; a failed attribute match is only logged.
		if(null != subjectId) {
			
			identity = principal.getIdentityByLocalID(subjectId);
			if(null != identity) { // already there if it is mapped...
				createIdentity = false;
			}
			else if(!mapToRequestedIdentity(principal,subjectId, subjectIdFormat,policy, lmb, 1)) {
				StringUtil.toStringTerse(lmb, "Requested subject not found; identifier", subjectId, nesting);
			}
		}
		
		if(createIdentity) {
			try {
				if("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent".equals(nameIDFormat)) {
					identity = getSession().getPrincipal().getIdentity(getSession().getImmutableId(), providerId, true, true);
				}
				else {
					// Non-persistent formats may always be created without consent.
					allowCreate = true;
					// Non-persistent identifiers never need consent, so this path never shows the
					// consent page.
					needsConsent = false;
					identity = getSession().getPrincipal().getIdentity(getSession().getImmutableId(), providerId, false, true);
					if(null != identity && !identity.getFormat().equals(nameIDFormat)
						&& !identity.getFormat().equals(nameIDFormat)) {
							if(lmb.isLoggableTerse()) {
								StringUtil.messageTerse(lmb, "Cannot use this identity because formats do not match", nesting);
								StringUtil.toStringVerbose(lmb, "Identity format", identity.getFormat(), ++nesting);
								StringUtil.toStringVerbose(lmb, "Effective format", nameIDFormat, nesting);
								--nesting;
							}
							identity = null;  // prevents invoking rest of the logic here...
						}
				}

				if (identity == null && (allowCreate)) {

					StringUtil.messageTerse(lmb, "Attempting to create a new identity", nesting);

					// Otherwise, create an identity if possible.
					String format;

					// If policy is being overridden, use the new nameId format.
					if (stm != null) {
						format = stm.getNameIdFormat();
					}
					else {
						format = null;
					}
					
					if(null == format) {
						format = policy.getNameIDFormat(nameIDFormat);						
					}

					/*
					 * Principals that are not authenticated can only support a temporary identifier.
					 */
					boolean isTransient = principal.getAuthId() == null;
					StringUtil.toStringVerbose(lmb, "Create format", format, nesting + 1);
					StringUtil.toStringVerbose(lmb, "Temporary principal",isTransient,nesting + 1);

					boolean requestingPersistentFormat = policy.isFederateFormat(format);
					if(isTransient && requestingPersistentFormat) {
						StringUtil.toStringTerse(lmb, "Ignoring specified create format", "principal was not authenticated so only temporary is allowed", nesting + 1);
						format = null;
					}

					if (null != format) {

						if (needsConsent && requestingPersistentFormat) {
							// This dereferences nameId without a null check; getNameIDValue always
							// returns a result, but its id may be null when no attribute is
							// configured for the format.
							needsConsent = !nameId.isPreexisting();
						}
						
						// If user consent is required for provider.
						if (needsConsent && allowConsent() && requestingPersistentFormat && !passive) {
							StringUtil.messageTerse(lmb, "Present page to obtain consent", nesting + 1);
							// Present page to obtain consent for this transaction.
							if (request != null) {
								// The user has just authenticated, so resuming after consent must
								// not force another login.
								request.setForceAuthn(false);
							}

							Endpoint endpoint = getLoopBackSSOEndpoint();
							if (endpoint != null) {
								StringUtil.toStringVerbose(lmb, endpoint, nesting + 1);

								// First check for consent name assigned to access point.
								String consentName = null;
								AccessPoint point = provider.getAccessPoint(providerId);
								if (point != null) {
									SPAccessPolicy apPolicy = (SPAccessPolicy)point.getPolicy();
									if (apPolicy != null) {
										consentName = apPolicy.getConsentName();
									}
								}

								// Otherwise, use the provider id.
								if (!StringUtil.isDefined(consentName)) {
									consentName = provider.getProviderID();
								}

								// Store the message in the session
								getSessionData().setProxiedRequest(request);
								getSession().setMessage(new NIDPConsentMessage(consentName, getSessionData().appendIDToUrl(new GenericURI(endpoint.getLocation())).toString()));
								UIResponder.jspResponse("fedconsent");
								return false;
							}
						}
				
						/*
						 * If we have consent, create the identity.
						 */ 
						if (!needsConsent && nameId != null) {
							StringUtil.toStringTerse(lmb, "Have consent and a name identifier value", "creating an IDP identity", nesting + 1);
							
							/*
							 * Result format mapped from the unmapped requested format, if any
							 */
							String fixedType = null;
							
							// The result is relabelled only when the SP asked for a format that
							// policy mapped to a different one.
							if(StringUtil.isDefined(unmappedNameIDFormat)
								&& !StringUtil.areReferencesEqual(unmappedNameIDFormat, nameIDFormat)) {
								fixedType = policy.mapToResultIdFormat(unmappedNameIDFormat);
							}
							
							identity = createIDPIdentity(provider.getProviderID(), providerId, format, fixedType, nameId.getId());
						}
					}
				}
		
			} catch(Throwable e) {
				StackUtil.logThrowable(lmb, "Unexpected exception creating SAML 2.0 response", e, nesting);
			}
		}

		// federateFromIDP passes no response; it only wants the identity side effects.
		if (response == null) {
			return true;
		}
	
		if (identity == null) {
			/*
			 * An unsolicited response cannot be sent without an identity.
			 */
			if (request instanceof SAML2UnsolicitedAuthnRequest) {
				StringUtil.toStringTerse(lmb, "No identity and unsolicitied AuthnRequest", "Do not send assertion", nesting);
				throw new CoreException("Identity does not exist or is not specified.");
			}
	
			auditProvidedAuthenticationFailure(response.getProviderID(), "No identity has been federated.", "SAML2", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
			response.setStatusErrorRequestDenied();
			return true;
		}
	
		try {
			// Set the assertion.
			String sID = null;

			TrustedProviderAuthentication tpa = getSession().getProvidedAuthentication(providerId, provider.getProviderID());
			// Reusing the session index already issued to this SP keeps later logout correlation
			// consistent.
			if (tpa != null && tpa.isValidProvider()) {
				sID = tpa.getSessionIndex();
			}
		
			SAML2Assertion assertion = setAssertion(
				policy, 
				request, 
				response, 
				identity, 
				provider.getProviderID(), 
				sID,
				lmb,
				nesting
				);
			response.setStatusSuccess();
	
			// Keep track of the statements in the session.
			SAML2Authentication authentication = new SAML2Authentication(
				getService(),
				null,
				false,
				identity,
				provider.getProviderID(),
				getMeProvider().getProviderInterface(),
				assertion.getId(),
				getSessionNotOnOrAfterValue(policy.getSessionNOOA(), System.currentTimeMillis()),
				0);
			authentication.addAuthnContext(context, lmb, nesting);
			getSession().setProvidedAuthentication(authentication, getSecurityProperties());
		} catch (Exception e) {
			// Unsolicited sends have no requester to receive an error status, so the failure is
			// thrown instead.
			if(request instanceof SAML2UnsolicitedAuthnRequest) {
				throw new CoreException("SAML2 Assertion creation failure.", e);				
			}
			auditProvidedAuthenticationFailure(response.getProviderID(), "SAML2 Assertion creation failure: " + e.toString(), "SAML2", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
			response.setStatusErrorResponder();
		}
		return true;
	}

	/**
	 * Get the name identifier id value for the given name identifier format
	 * @param provider the trusted service provider
	 * @param policy the access policy
	 * @param nameIDFormat the requested format
	 * @return the name identifier result; its id is null if no attribute is configured for the format
	 * @throws NoSuchKeyException If key library does not contain key
	 * @throws SAML2InvalidSubjectIdException on error creating id
	 * @throws CryptoException on error decrypting keys
	 */
	private NameIDResult getNameIDValue(TrustedProvider provider, SAML2SPAccessPolicy policy, String nameIDFormat) throws NoSuchKeyException, SAML2InvalidSubjectIdException, CryptoException, IllegalArgumentException {
		return getNameIDValue(getService(), getSession(), getMeProvider(), provider.getProviderID(), policy, nameIDFormat);
	}
	
	/**
	 * Get the name identifier id value for the given name identifier format
	 * @param service the authentication service
	 * @param session the NIDP session
	 * @param idProvider the local provider
	 * @param spProviderId the service provider identifier
	 * @param policy the access policy
	 * @param nameIDFormat the requested format
	 * @return the name identifier result; its id is null if no attribute is configured for the format
	 * @throws NoSuchKeyException If key library does not contain key
	 * @throws SAML2InvalidSubjectIdException on error creating id
	 * @throws CryptoException on error decrypting keys
	 * @throws IllegalArgumentException if there is no principal in the session
	 */
	private static NameIDResult getNameIDValue(NIDPAuthenticationService service, NIDPSession session, MeProvider idProvider, String spProviderId, SAML2SPAccessPolicy policy, String nameIDFormat) throws NoSuchKeyException, SAML2InvalidSubjectIdException, CryptoException, IllegalArgumentException {
	
		String value = null;
		boolean preexisting = false;
		
		String attr = policy.getNameIDFormatAttribute(nameIDFormat);
	
		// If attribute is defined, then we are using the attribute value. 
		if (StringUtil.isDefined(attr)) {
			// "pseudo" asks for a generated pairwise identifier rather than a user attribute
			// value.
			if ("pseudo".equals(attr)) {
				try {
					/*
					 * Reuse a stored persistent identifier if policy says so.
					 */
					if ("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent".equals(nameIDFormat) && (idProvider instanceof SAML2MeIdentityProvider)) {
						SAML2MeIDPPolicy testPolicy = (SAML2MeIDPPolicy)idProvider.getPolicy();
						if (testPolicy.isStorePersistentIds()) {
							value = readUserPersistentId(service, session, session.getPrincipal(), spProviderId);
							if (value != null) {
								preexisting = true;
							}
						}
					}
	
					/* 
					 * Otherwise fall back to a pseudonymous identifier for the service provider.
					 */  
					if(value == null) {
						value = new SubjectId(session.getPrincipal(), spProviderId, service.getTenant().getKeyLibrary()).getId();
					}
				}
				catch(NullPointerException ex) {
					throw new IllegalArgumentException("No principal in session");
				}
			} 
			else {
				// This should be handled by attribute manager.
				value = 
					service.getConfigurationManager().getAttributeManager().getAttribute(
						session, 
						session.getPrincipal(), 
						attr
					).getDataItemValue();
			}
		}
		
		return new NameIDResult(value,preexisting);
	}

	/* Get the loop back SSO endpoint for the provider. */
	private Endpoint getLoopBackSSOEndpoint() {
	
		// Set the location back to the application server.
		Endpoint endpoint = null;
		IDPSSODescriptor metadata = (IDPSSODescriptor)getProtocolDescriptor().getMeIDP(getMeProvider().getProviderInterface()).getMetadata();
	
		endpoint = metadata.getSingleSignOnServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		if (endpoint == null) {
			endpoint = metadata.getSingleSignOnServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
		}
		return endpoint;
	}

	/**
	 * Create an identity for the principal at the provider; temporary unless persistent.
	 */
	private NIDPIdentity createIDPIdentity(String providerId, String localProviderId, String format, String fixedType, String idValue) {
		try {
			NIDPPrincipal principal = getSession().getPrincipal();
			String protocolId = getProtocolDescriptor().getProtocolID();
			NIDPIdentity identity = new NIDPIdentity(
				getService(),
				idValue,
				null,
				StringUtil.isDefined(fixedType) ? fixedType : format,
				getMeProvider().getProviderID(),
				localProviderId,
				providerId,
				protocolId,
				true);
	
			// Only the persistent format makes a lasting identity; every other format is marked
			// temporary.
			if (!format.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent")) {
				identity.setTemporary(true);
			}
			else if (principal.getAuthId() == null) {
				if (getService().getLogging().isLoggableWarning()) {
					getService().getLogging().logWarning("Federation failed because principal does not identify a user.");
				}
				return null;
			}
	
			principal.addIdentity(identity, true);
			
			if(!identity.isTemporary() && getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT)) {
				
				final String NAMEID_AUDIT_FEDERATE_IDENTITY = "FederateIdentity";
				
				final String message = MessageFormat.format("Federate identity {0} using {1}", getPrincipal().getUserName(), "SAML2");
				AuditEvent auditEvent = getService().getLogging().buildFederationAudit(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT, Level.INFO);
				
				auditEvent.xdasOutcome(XdasOutcome.XDAS_OUT_SUCCESS)
						.initiatorName(getPrincipal().getUserName())
						.initiatorId(getPrincipal().getGuid())
						.targetName(getPrincipal().getUserName())
						.targetId(getPrincipal().getGuid())
						.initiatorAssertion("Protocol", "SAML2")
						.eventLogData(NAMEID_AUDIT_FEDERATE_IDENTITY)
						.eventDescription(message);
				
				getService().getLogging().audit(auditEvent);
			}
			
			return identity;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/* Get the NOOA aka session not on or after value. */
	private long getSessionNotOnOrAfterValue(long nooa, long current) {
	
		// Example: with nooa 3600000 and current 1000, the result is 3601000.
		if (nooa == 0L) {
			return m_Expire;
		}
		else if (nooa > 0L) {
			return current + nooa;
		}
		return 0L;
	}

	/** 
	 * Set the SAML 2.0 Assertion.
	 * <p>
	 * It is only required that a name identifier be set. This routine creates
	 * a wide open assertion by default.
	 */
	private SAML2Assertion setAssertion(
		SAML2SPAccessPolicy policy,
		SAML2AuthnRequest request,
		SAML2AuthnResponse response,
		NIDPIdentity targetIdentity,
		String providerId,
		String sessionIndex,
		LogMessageBuilder lmb,
		int nestingLevel
		) {

		// Create the conditions on the assertion.
		long now = System.currentTimeMillis();
		SAML2Conditions conditions = new SAML2Conditions();
		// Example: at now=10000 with validBefore 500 and validAfter 300000, the window is 9500 to
		// 310000.
		conditions.setNotBefore(now - policy.getValidBefore());
		conditions.setNotOnOrAfter(now + policy.getValidAfter());

		// Only add audience restriction if either we include or we have explicit audiences.
		if(!policy.isExcludeDestinationFromAudiences() || !CollectionUtil.isEmpty(policy.getAudiences()) ) {

			SAML2AudienceRestriction restriction = new SAML2AudienceRestriction();
			
			if(!policy.isExcludeDestinationFromAudiences()) {
				restriction.addAudience(providerId);
			}
			
			for (String audience : policy.getAudiences()) {
				restriction.addAudience(audience);
			}

			conditions.addAudienceRestriction(restriction);
		}
	
		// Now create the assertion.
		SAML2Assertion assertion = new SAML2Assertion(
			getMeProvider(),
			(SAML2TrustedProvider)getMeProvider().getTrustedProvider(response.getProviderID()),
			response.getProviderID(),
			getService(),
			getSecurityProperties()
		);
		assertion.setSignAssertion(policy.isSignAssertion());
		assertion.setSignatureParameters(policy.getSignatureParameters());

		// SessionIndex reuse is optional.
		SAML2AuthenticationStatement authStmt = new SAML2AuthenticationStatement(sessionIndex == null ? assertion.getId() : sessionIndex, getService());
		
		// Create the initial subject and name identifier.
		SAML2Subject subject = new SAML2Subject(getService());
	
		// Create the subject confirmation.
		SAML2SubjectConfirmation subjectConfirmation = new SAML2SubjectConfirmation();
		subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		subject.addSubjectConfirmation(subjectConfirmation);
		assertion.setSubject(subject);
	
		// Create the name identifier.
		SAML2NameID nameId = new SAML2NameID(targetIdentity, true);
	
		// Set request based items.
		String nameIDFormat = null;
		String inResponseTo = null;
		if(null != request && !(request instanceof SAML2UnsolicitedAuthnRequest)) {
			inResponseTo = request.getId();
			SAML2NameIDPolicy nidFormatPolicy = request.getNameIDPolicy();
			if(null != nidFormatPolicy) {
				nameIDFormat = nidFormatPolicy.getFormat();
			}
		}

		/*
		 * Complete the construction of subject argument to the assertion based on policy
		 */
		SAML2SubjectConfirmationData confirmationData = new SAML2SubjectConfirmationData();
		// Subject confirmation expires with the authentication context, not with the assertion's
		// validity window.
		confirmationData.setNotOnOrAfter(m_Expire);
		confirmationData.setInResponseTo(inResponseTo);
		confirmationData.setRecipient(response.getEndpointUrl());
		subjectConfirmation.setData(confirmationData);
	
		// Add to the assertion, an attribute statement if one is available.
		SAML2AttributeStatement attrStatement = getAttributeStatement(policy, request, providerId, lmb, nestingLevel);
		if (null != attrStatement) {
			assertion.addAttributeStatement(attrStatement);
		}
	
		// Check how to encrypt or not the subject name identifier.
		// Determine from provider or given NameID format.
	
		if (policy.getEncryptIdentifier() || "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted".equals(nameIDFormat)) {
			SAML2KeyDescriptor descriptor = ((SSODescriptor)getMeProvider().getTrustedProvider(providerId).getMetadata()).getEncryptionDescriptor();
			// When no encryption key is published, no NameID is set at all; a plaintext one is
			// never used as a fallback.
			if (descriptor != null) {
				subject.setNameID(new SAML2EncryptedID(nameId, policy, descriptor, providerId, getService(), getSecurityProperties()));
			}
		} 
		else {
			// Otherwise, just set the plain text subject.
			subject.setNameID(nameId);
		}
	
		authStmt.setAuthenticationInstant(getAuthInstant());
		authStmt.setSessionNotOnOrAfter(getSessionNotOnOrAfterValue(policy.getSessionNOOA(), now));
	
		// add contextual data to the authentication statement 
		authStmt.setAuthnContext(getContext());
		assertion.addAuthenticationStatement(authStmt);
	
		assertion.setConditions(conditions);
		if (policy.getEncryptAssertion()) {
			SAML2KeyDescriptor descriptor = ((SSODescriptor)getMeProvider().getTrustedProvider(providerId).getMetadata()).getEncryptionDescriptor();
			// When no encryption key is published, the response gets no assertion at all.
			if (descriptor != null) {
				response.addAssertion(new SAML2EncryptedAssertion(assertion, policy, descriptor, providerId, getService(), getSecurityProperties()));
			}
		} 
		else {
			// Otherwise, just set the plain text assertion.
			response.addAssertion(assertion);
		}

		return assertion;
	}
	
	/**
	 * Produce an assertion for use in contexts in which a SAML2 assertion
	 * may be required or sufficient but which do not implicate a core
	 * functioning of the SAML2 protocol. The assertion is not encrypted.
	 * @param service the authentication service
	 * @param session the NIDP session identifying the user to be placed in the assertion
	 * @param policy the access policy
	 * @param audiences the audiences or null
	 * @param providerId the target entity identifier or null to use the first audience
	 * @return an array of bytes containing a serialization of a SAML2 
	 * 	assertion.
	 * @throws CoreException on failure to create the assertion
	 */
	public static byte[] produceOutOfBandAssertion(
		NIDPAuthenticationService service,
		NIDPSession session,
		SAML2SPAccessPolicy policy,
		Collection<? extends String> audiences,
		String providerId
		) throws CoreException {

		if(null == audiences) {
			audiences = policy.getAudiences();
		}
		
		if(!StringUtil.isDefined(providerId) ) {	
			providerId = CollectionUtil.getFirst(
				CollectionUtil.aggregate(
					audiences,
					policy.getAudiences()
					)
				);
			if(!StringUtil.isDefined(providerId)) {
				throw new IllegalStateException("No target entity identifier.");
			}
		}
		
		final SAML2Protocol ospf = (SAML2Protocol)service.getDescriptor(SAML2Protocol.getProtocolId());
		
		MeProvider provider = ospf.getPrimaryMeIDP();
		if(null == provider) {
			provider = ospf.getPrimaryMeSP();
		}
		
		if(null == provider) {
			throw new IllegalStateException("No local provider");
		}
		
		SAML2Assertion assertion = new SAML2Assertion(
			provider,
			providerId,
			service,
			service.getSecurityProperties()
		);
	
		
		assertion.setSignatureParameters(policy.getSignatureParameters());
		
		// Possibly present, the subject 
		
		String fixedNameIDFormat = policy.getDefaultFormat();
		if(!StringUtil.isDefined(fixedNameIDFormat)) {
			fixedNameIDFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";	
		}
		
		String nameIDFormat = policy.getNameIDFormat(fixedNameIDFormat);
		NameIDResult nameId = null;
		try {
			nameId = getNameIDValue(service, session, provider, providerId, policy, nameIDFormat);
		}
		catch(NoSuchKeyException|CryptoException|IllegalArgumentException ex) {
			throw new CoreException("Error creating NameID value",ex);
		}
		
		/*
		 * Fixed format mapping except in the case of the mapped context.
		 */
		String mapGen = policy.mapToResultIdFormat(fixedNameIDFormat);
		if(StringUtil.isDefined(mapGen)) {
			fixedNameIDFormat = mapGen;
		}
		SAML2NameID nid = new SAML2NameID(nameId.getId(),null,fixedNameIDFormat,true);
		
		SAML2Subject subject = new SAML2Subject(service);
		subject.setNameID(nid);
		
		SAML2SubjectConfirmation sc = new SAML2SubjectConfirmation();
		sc.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		subject.addSubjectConfirmation(sc);
		assertion.setSubject(subject);
		
		// Condition members...
		SAML2Conditions conditions = new SAML2Conditions();
		
		long now = System.currentTimeMillis();
		
		// Unlike setAssertion, no clock-skew allowance is subtracted from NotBefore here.
		conditions.setNotBefore(now);
		conditions.setNotOnOrAfter(now + policy.getValidAfter());
		
		if(null == audiences) { 
			audiences = policy.getAudiences();
		}
		if(!CollectionUtil.isEmpty(audiences)) {
			SAML2AudienceRestriction restriction = new SAML2AudienceRestriction();
			restriction.setAudiences(audiences);
			conditions.addAudienceRestriction(restriction);
		}
		assertion.setConditions(conditions);
		
		// Possibly present, AttributeStatements
		AttributeAuthority authority = new AttributeAuthority(service,session,policy);
		SAML2AttributeStatement attributeStatement = authority.getAttributeStatement(policy.getAuthAttrs(),
			policy, LogMessageBuilder.NULL_INSTANCE, 0);
		
		if(null != attributeStatement) {
			assertion.setAttributeStatements(Collections.singleton(attributeStatement));
		}
		
		// Possibly present, AuthenticationStatement
		NIDPAuthnContext authnContext = session.getConsumedAuthentications().getUnsolicitedContext(policy.getAllowProxying());
		if(null != authnContext) {
			SAML2AuthenticationStatement authStatement = new SAML2AuthenticationStatement(assertion.getId(),service);
			authStatement.setAuthenticationInstant(session.getAuthenticatedTime());
			SAML2AuthnContext contextClause = ospf.getContext();
			contextClause.set(authnContext, null, policy);
			authStatement.setAuthnContext(contextClause);
			assertion.addAuthenticationStatement(authStatement);
		}
		
		Document outbound = assertion.toDocument();
		
		try (MemoryOutputStream os = new MemoryOutputStream(2048)) {
			XMLUtil.documentToStream(outbound,os);
			return os.toByteArray();
		}
	}
	
	/* Get the attribute statement if it there is one. */
	private SAML2AttributeStatement getAttributeStatement(SAML2SPAccessPolicy policy, SAML2AuthnRequest request, String providerId, LogMessageBuilder lmb, int nestingLevel) {
		
		SAML2TrustedServiceProvider sp = (SAML2TrustedServiceProvider)getMeProvider().getTrustedEntity(providerId);
		
		int iSvc = -1;
		if(null != request) {
			iSvc = request.getAttributeConsumerServiceIndex();
		}
		
		if(iSvc == -1) {
			// The return value is discarded, so with no requested index the attribute statement is
			// built the same way as with one.
			sp.getSPMetadata().getDefaultAttributeConsumingService();
		}
		AttributeAuthority authority = new AttributeAuthority(getService(), getSession(), sp, getSecurityProperties());
		return authority.getAttributeStatement(policy.getAuthAttrs(), policy, lmb, nestingLevel);
	}

	/* Represents name identifier value with disposition. */
	private static class NameIDResult {

		private NameIDResult(String id, boolean preexisting) {
			m_id = id;
			m_preexisting = preexisting;
		}

		public String getId() {
			return m_id;
		}

		public boolean isPreexisting() {
			return m_preexisting;
		}

		private final String m_id;
		private final boolean m_preexisting;
	}

	// The security token modifiers.
	private static class SecurityTokenModifiers {

		SecurityTokenModifiers(String nameIdValue, String nameIdFormat) {
			super();
			this.nameIdValue = nameIdValue;
			this.nameIdFormat = nameIdFormat;
		}

		protected String getNameIdValue() {
			return nameIdValue;
		}

		protected String getNameIdFormat() {
			return nameIdFormat;
		}

		@Override
		public String toString() {
			return getNameIdValue() + ":" + getNameIdFormat();
		}

		private final String nameIdValue;
		private final String nameIdFormat;
	}

	/**
	 * Get the security token modifiers.
	 * @return the object representing the modifiers, or null, if not present.
	 */
	@Deprecated
	private SecurityTokenModifiers getSecurityTokenModifiers(String providerId, SAML2SPAccessPolicy policy) {
		SecurityTokenModifiers retValue = null;
		String modAttr = policy.getSecurityTokenModifierAttribute();
		
		if(StringUtil.isDefined(modAttr)) {
			try(LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
				int nesting = 0;
				try {
					StringUtil.labelTerse(lmb, "Examining security token modifiers", nesting++);
					StringUtil.toStringTerse(lmb, "Attribute", modAttr, nesting);
					StringUtil.toStringTerse(lmb, "SP identifier", providerId, nesting);
	
					AttributeManager attrManager = getService().getConfigurationManager().getAttributeManager();
					AttributeSourceValue attr = attrManager.getAttribute(getSession(), getSession().getPrincipal(), modAttr);
					
					StringUtil.toStringVerbose(lmb, "Empty",attr.isValueEmpty(),false,nesting);
					StringUtil.toStringVerbose(lmb, "Value count", attr.getDataItemValues().size(),0,nesting);
					
					Collection<? extends String> values = attr.getDataItemValues();
		
					if (!values.isEmpty()) {
						StringUtil.labelVerbose(lmb, "Examining values", nesting++);
						
						String constNameIDValue = null;
						String nameIDFormat = null;
			
						for (String value : values) {
							// trim() never returns null, so the null test after it always passes;
							// a null element would throw here and be caught by the Throwable
							// handler below.
							value = value.trim();
							if(null != value) {
								StringUtil.toStringVerbose(lmb, "Candidate value", value, nesting);
								
								// Each value has the form "<providerId>=<xml>"; only values for
								// this SP are parsed, and later matches overwrite earlier ones.
								if (value.startsWith(providerId)) {
			
									String modifiers = value.substring(providerId.length()).trim();
									if (modifiers.startsWith("=")) {
										modifiers = modifiers.substring("=".length()).trim();
			
										if (0 != modifiers.length()) {
											Document document;
			
											try (MemoryInputStream stream = new MemoryInputStream(StringUtil.toUTF8Bytes(modifiers))) {
												document = XMLParserPoolInstance.getPool().parse(stream, false);
											}
											CFGSecurityTokenModifiers securityTokenModifiers = CFGSecurityTokenModifiers.getFactory().newInstance(document.getDocumentElement());
											
											StringUtil.labelVerbose(lmb, "Modifiers", nesting);
											StringUtil.toStringVerbose(lmb, securityTokenModifiers, nesting+1);
				
											CFGProtocol protocol = securityTokenModifiers.getProtocol("saml2");
											if (null != protocol) {
												
												// Name ID Value
												CFGNameIdentifierValue valueNode = protocol.getNameIdentifierValue();
												
												if(null != valueNode && null != valueNode.getType() && StringUtil.isDefined(valueNode.getValue())) {
													
													if(valueNode.getType()==CFGNameIdentifierValue.IdentifierType.CONSTANT) {
														constNameIDValue = valueNode.getValue();
														StringUtil.toStringVerbose(lmb, "Constant", constNameIDValue, nesting);
													}
													else if(valueNode.getType()==CFGNameIdentifierValue.IdentifierType.ATTRIBUTE) {
														constNameIDValue = attrManager.getAttribute(getSession(), getSession().getPrincipal(), valueNode.getValue()).getDataItemValue();
														StringUtil.toStringVerbose(lmb, "Attribute reference", constNameIDValue, nesting);
													}
												}
												
												// Name ID Format
												CFGNameIdentifierFormat formatNode = protocol.getNameIdentifierFormat();
												if(null != formatNode && StringUtil.isDefined(formatNode.getFormat())) {
													nameIDFormat = formatNode.getFormat();
													StringUtil.toStringVerbose(lmb, "Format", nameIDFormat, nesting);
												}
											}
										}
									}
								}
							}
						}
						
						// A modifiers object is returned whenever the attribute has any value,
						// even if nothing matched; both fields may then be null.
						retValue = new SecurityTokenModifiers(constNameIDValue,nameIDFormat);
					}
				}
				catch(Throwable thr) {
					StackUtil.logThrowable(lmb, "Unexpected error examining security token modifiers", thr, 1);
				}
			}
		}
	
		return retValue;
	}
	
	@Override
	public StringBuilder buildString(
		StringBuilder builder,
		int nesting
		) {
		
		StringBuilder retVal = super.buildString(builder,nesting);
		StringUtil.toString(retVal, "Expire",getExpire(),nesting+1);
		StringUtil.toStringLogDate(retVal, "Auth Instant", getAuthInstant(), nesting + 1);
		StringUtil.toString(retVal, "Contract Id", getContractId(), nesting+1);
		StringUtil.toString(retVal, getContext(), nesting+1);

		return retVal;
	}
	
	/**
	 * Whether consent may be requested from the user.
	 */
	protected boolean allowConsent() {
		return true;
	}

	/**
	 * Constructor.
	 * @param service the authentication service
	 * @param idp the identity provider
	 * @param contract a governing authentication contract or null
	 */
	public SAML2SSOProfile(NIDPAuthenticationService service, MeProvider idp, AuthenticationContract contract) {
		this(service,null, idp, contract);
	}
	
	/**
	 * Constructor.
	 * @param service the authentication service
	 * @param idp the identity provider
	 */
	public SAML2SSOProfile(NIDPAuthenticationService service, MeProvider idp) {
		this(service,null, idp, null);
	}

	/**
	 * Constructor.
	 * @param service the authentication service
	 * @param session provides context for lookups
	 * @param idp the identity provider
	 */
	public SAML2SSOProfile(NIDPAuthenticationService service, NIDPSession session, MeProvider idp) {
		this(service,session, idp, null);
	}

	/**
	 * Constructor.
	 * @param service the authentication service
	 * @param session provides context for lookups
	 * @param idp the identity provider
	 * @param contract a governing authentication contract or null
	 */
	public SAML2SSOProfile(NIDPAuthenticationService service, NIDPSession session, MeProvider idp, AuthenticationContract contract) {
		super(service, session, idp);
		// The contract ID is captured once; later contract changes do not affect this profile.
		m_contractId = (null != contract) ? contract.getId() : null;
	}

	@Override
	protected String getXMLRequestName() {
		return SAML2AuthnRequest.getRequestName();
	}

	@Override
	protected String getXMLResponseName() {
		return "Response";
	}

	/* Get the contract id. */
	protected String getContractId() {
		return m_contractId;
	}

	/* Get the expire. */
	protected long getExpire() {
		return m_Expire;
	}

	/* Get the auth instant. */
	protected long getAuthInstant() {
		return m_AuthInstant;
	}

	/* Get the SAML 2.0 context. */
	protected SAML2AuthnContext getContext() {
		return m_Context;
	}
	
	/** Name for Contract Id parameter */
	private final static String NAME_CONTRACT_ID = "cid";

	private final String m_contractId;
	private MeProvider m_idpProvider = null;
	private long m_Expire;
	private long m_AuthInstant;
	private SAML2AuthnContext m_Context;
	
	/**
	 * Compares subject ids as strings, optionally ignoring case.
	 */
	private static class StringSubjectIdComparator extends SubjectIdComparator {

		private StringSubjectIdComparator() {
		}
		
		public static final SubjectIdComparator INSTANCE = new StringSubjectIdComparator();
		
		@Override
		public boolean areEqual(String first, String second, boolean ignoreCase) {
			return ignoreCase ? first.equalsIgnoreCase(second) : first.equals(second);
		}

	}
	
	/**
	 * Variation of StringSubjectIdComparator which is always case insensitive.
	 */
	private static class CaseIgnoreStringSubjectIdComparator extends SubjectIdComparator {

		private CaseIgnoreStringSubjectIdComparator() {
		}
		
		public static final SubjectIdComparator INSTANCE = new CaseIgnoreStringSubjectIdComparator();
		
		@Override
		public boolean areEqual(String first, String second, boolean ignoreCase) {
			return first.equalsIgnoreCase(second);
		}

	}

	/**
	 * Comparator for e-mail addresses: both must parse to non-empty addresses,
	 * and the values are then compared ignoring case.
	 */
	private static class EmailSubjectIdComparator extends SubjectIdComparator {
		private EmailSubjectIdComparator() {
		}
		
		@Override
		public boolean areEqual(String first, String second, boolean ignoreCase) {
			try {

				InternetAddress a1 = new InternetAddress(first);
				InternetAddress a2 = new InternetAddress(second);
				
				if(!StringUtil.isDefined(a1.getAddress()) || !StringUtil.isDefined(a2.getAddress()) ) {
					return false;
				}
				
				// Parsing only checks that both values are addresses; the comparison itself is a
				// plain case-insensitive match of the original strings.
				return StringSubjectIdComparator.INSTANCE.areEqual(first, second, true);
			}
			catch(AddressException ex) {
				return StringSubjectIdComparator.INSTANCE.areEqual(first, second, true);
			}
		}
	}
	
	
	/**
	 * Extracts the local part of an e-mail address.
	 */
	private static class EmailPrincipalNameParser extends PrincipalNameParser {
		private EmailPrincipalNameParser() {			
		}
		
		@Override
		public String parseName(String subjectId) {
			try {
				InternetAddress addr = new InternetAddress(subjectId);
				String localPart = addr.getAddress();
				final int atIdx = localPart.lastIndexOf('@');
				if(atIdx > 0) {
					localPart = localPart.substring(0, atIdx);
					return localPart;
				}
				else {
					return null;
				}
			}
			catch(AddressException ex) {
				return null;
			}
		}		
	}
	
	/**
	 * Compare X509 subject names, falling back to comparing them as parsed LDAP names.
	 */
	private static class X509SubjectIdComparator extends SubjectIdComparator {

		private X509SubjectIdComparator() {
		}
		
		@Override
		public boolean areEqual(String first, String second, boolean ignoreCase) {
			
			// The cheap string match runs first; only a mismatch pays for parsing both values as
			// LDAP names, which also handles spacing and attribute order.
			boolean retVal = CaseIgnoreStringSubjectIdComparator.INSTANCE.areEqual(first, second, true); 
			if(!retVal) {
				try {
					boolean equal = CertificateUtil.toLdapName(first).equals(CertificateUtil.toLdapName(second));
					retVal = equal;
				}
				catch(NamingException ex) {
					retVal = false;
				}
			}
			
			return retVal;
		}		
	}
	
	private static class X509SubjectPrincipalNameParser extends PrincipalNameParser {
		
		private X509SubjectPrincipalNameParser() {
			
		}
		
		@Override
		public String parseName(String subjectId) {
			try {
				return CertificateUtil.getPrincipalNameFromDn(subjectId);
			}
			catch(NamingException ex) {
				return null;
			}

		}
				
	}
	
	/**
	 * Signals an invalid request, carrying the SAML 2.0 status to report.
	 */
	private static class SAML2InvalidRequestException extends Exception {
		private final String m_reason;

		public SAML2InvalidRequestException(String reason) {
			super("Invalid SAML 2.0 request: " + reason);
			m_reason = reason;
		}

		public String getReason() {
			return m_reason;
		}
	}
	
	/**
	 * Read any persistent name identifiers associated with the 
	 * user.
	 */
	private static String readUserPersistentId(
		NIDPAuthenticationService service,
		NIDPSession session,
		NIDPPrincipal user,
		String targetProvider
		) {
		
		String retVal = null;
		
		if(null != user) {
		
			final IAuthenticationSource dataSource = service.getConfigurationManager().getAuthSource(user.getAuthId());
			if(null != dataSource) {
		
				final InstanceDataStore store = dataSource.getInstanceDataStore();
				if(null != store) {
				
					UTSSAMLPersistentIds ids = null; 
					try {
						ids = store.readData(session,user,UTSSAMLPersistentIds.getFactory());					
					}
					catch(CoreExceptionWithOutcome ex) {
						if(service.getLogging().isLoggableWarning()) {
							try(LogMessageBuilder lmb  = new LogMessageBuilder(service.getLogging().getLevel(),service.getLogging())) {
								StringUtil.labelTerse(lmb,"Unable to read persistent identifier data", 0);
								StringUtil.toStringAbbreviatedTerse(lmb, "Principal",user,1);
								StringUtil.toStringTerse(lmb, "Provider", targetProvider,1);
								StackUtil.logThrowable(lmb, "Error", ex, 1);
							}
						}
					}
					
					if(null != ids) {
						retVal = ids.findPersistentId(targetProvider);
					}
				}
			}
		}

		return retVal;
	}
	
	
	private static void writeUserPersistentId(
		NIDPAuthenticationService service,
		NIDPSession session,
		NIDPPrincipal user,
		String targetProvider,
		String nameId 
	) throws CoreExceptionWithOutcome {
		
		if(null != user) {
		
			final IAuthenticationSource dataSource = service.getConfigurationManager().getAuthSource(user.getAuthId());
			if(null != dataSource) {
		
				InstanceDataStore store = dataSource.getInstanceDataStore();
				if(null != store) {
				
					UTSSAMLPersistentIds ids = null; 
					try {
						ids = store.readData(session,user,UTSSAMLPersistentIds.getFactory());						
						// The first stored ID for a user starts a new container.
						if(null == ids) {
							ids = new UTSSAMLPersistentIds();
						}
						// A read failure skips the write, so a store that could not be read is
						// never overwritten.
						ids.setPersistentId(nameId, targetProvider);
					}
					catch(CoreExceptionWithOutcome ex) {
						if(service.getLogging().isLoggableWarning()) {
							try(LogMessageBuilder lmb  = new LogMessageBuilder(service.getLogging().getLevel(),service.getLogging())) {
								StringUtil.labelTerse(lmb,"Unable to read persistent identifier data", 0);
								StringUtil.toStringAbbreviatedTerse(lmb, "Principal",user,1);
								StringUtil.toStringTerse(lmb, "Provider", targetProvider,1);
								StackUtil.logThrowable(lmb, "Error", ex, 1);
							}
						}
					}
					
					if(null != ids) {
						try {
							store.writeData(session,user,ids);
						}
						catch(CoreExceptionWithOutcome ex) {
							if(service.getLogging().isLoggableWarning()) {
								try(LogMessageBuilder lmb  = new LogMessageBuilder(service.getLogging().getLevel(),service.getLogging())) {
									StringUtil.labelTerse(lmb,"Unable to write persistent identifier data", 0);
									StringUtil.toStringAbbreviatedTerse(lmb, "Principal",user,1);
									StringUtil.toStringTerse(lmb, "Provider", targetProvider,1);
									StackUtil.logThrowable(lmb, "Error", ex, 1);
								}
							}
						}
					}
				}
			}
		}
	}
	
	public static UTSSAMLPersistentIds readUserPersistentIds(
		NIDPAuthenticationService service,
		NIDPSession session,
		NIDPPrincipal user
		) throws CoreExceptionWithOutcome {
		
		UTSSAMLPersistentIds retVal = null;
		
		if(null != user) {
		
			final IAuthenticationSource dataSource = service.getConfigurationManager().getAuthSource(user.getAuthId());
			if(null != dataSource) {
		
				final InstanceDataStore store = dataSource.getInstanceDataStore();
				if(null != store) {				
					retVal = store.readData(session,user,UTSSAMLPersistentIds.getFactory());					
				}
			}
		}

		return retVal;
	}
	
	
	public static void writeUserPersistentIds(
		NIDPAuthenticationService service,
		NIDPSession session,
		NIDPPrincipal user,
		UTSSAMLPersistentIds ids 
	) throws CoreExceptionWithOutcome {
		
		if(null != user) {
		
			final IAuthenticationSource dataSource = service.getConfigurationManager().getAuthSource(user.getAuthId());
			if(null != dataSource) {
		
				InstanceDataStore store = dataSource.getInstanceDataStore();
				if(null != store) {				
					if(null == ids) {
						ids = new UTSSAMLPersistentIds();
					}
					store.writeData(session,user,ids);					
				}
			}
		}
	}
}
