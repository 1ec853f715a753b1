/*
 * SAML2-specific authentication record for a session held with a trusted provider. It builds on
 * the refreshable base class and picks a single-logout binding by combining this provider's
 * metadata, the peer's metadata and the peer's access policy. The actual logout or refresh request
 * is handed to SAML2LogoutProfile or SAML2SSOProfile. canDoSoapLogout and canDoHttpLogout call the
 * same binding selectors as doSoapLogout and doHttpLogout, so each check agrees with the action it
 * guards. The nested builder restores the authentication context from XML, trying the SAML2 form
 * first and falling back to the generic contract builder.
 */
package internal.osp.oidp.service.saml2.authentication;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.NameValuePair;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.authentication.card.ProviderAuthenticationCard;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.profile.RelayState;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.assertion.SAML2AuthnContext;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.saml2.profile.SAML2LogoutProfile;
import internal.osp.oidp.service.saml2.profile.SAML2SSOProfile;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.RefreshableTrustedProviderAuthentication;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * This is the implementation of the {@link NIDPAuthentication} interface used
 * for SAML2 since 'refresh' and xml (de)serialization methods are used.
 */

public class SAML2Authentication extends RefreshableTrustedProviderAuthentication {
	
	///////////////////////////////////////////////////////////////////////////////////////
	// 
	// Constructor(s)
	//
	///////////////////////////////////////////////////////////////////////////////////////
	
	public SAML2Authentication(NIDPAuthenticationService service, ProviderAuthenticationCard card, boolean isLocalAuthentication, NIDPIdentity identity, String providerID, CFGOHTTPInterface providerInterface, String sessionIndex, long expireOnOrAfter, int defaultRefreshTime)
	{
		// Builds the record from live values; all state, including session index, expiry and
		// default refresh time, is kept by the base class.
		super(service, card, isLocalAuthentication, identity, providerID, providerInterface, sessionIndex, expireOnOrAfter, defaultRefreshTime);
	}
	
	public SAML2Authentication(NIDPAuthenticationService service, Element element, boolean isLocalAuthentication, LogMessageBuilder logMessage, int indent)
	{
		// Restores a record from its serialized XML element; parsing is done by the base class,
		// which can reach the SAML2 builder through getAuthnContextBuilder.
		super(service, element, isLocalAuthentication, logMessage, indent);
	}
	
	public SAML2Authentication(NIDPAuthenticationService service, Element element, boolean isLocalAuthentication, boolean alreadyConcise, LogMessageBuilder logMessage, int indent)
	{
		// Same as the XML constructor above, but also forwards the alreadyConcise flag to the base
		// parser.
		super(service, element, isLocalAuthentication, alreadyConcise, logMessage, indent);
	}
	
	@Override
	protected ProtocolDescriptor<?> getMeDescriptor() {
		// The local descriptor is the one the service registers under the SAML2 protocol id.
		return getService().getDescriptor(SAML2Protocol.getProtocolId());
	}

	
	
	///////////////////////////////////////////////////////////////////////////////////////
	//
	// Protocol logout methods
	//
	///////////////////////////////////////////////////////////////////////////////////////

	/** 
	 * Determines whether an actual non-simple SOAP back-channel logout should
	 * be performed.
	 * 
	 * @return true if the bindings allowed by the access policy and supported
	 * by the metadata would provision a WS-S:SOAP logout.
	 */
	@Override
	public boolean canDoSoapLogout()
	{
		// Any exception inside the SOAP selector is turned into null there, so a failed lookup
		// reads as false here.
		return (getSoapLogoutBinding() != null);
	}
	
	/** 
	 * Determines whether an actual HTTP front or back channel logout should
	 * be performed.
	 * 
	 * @return true if the bindings allowed by the access policy and supported
	 * by the metadata would provision a front or back-channel logout.
	 */
	@Override
	public boolean canDoHttpLogout()
	{
		// The HTTP selector catches nothing, so a failed provider or metadata lookup propagates
		// out of this check.
		return (getHttpLogoutBinding() != null);
	}
	
	/**
	 * Returns the SOAP binding URN only when the peer's SLO endpoint is not ignored, both metadata
	 * documents support SLO via SOAP, and the access policy allows SOAP for SLO; otherwise null.
	 * Any exception, such as a failed cast to SSODescriptor, also yields null.
	 */
	private String getSoapLogoutBinding()
	{
		try
		{
			MeProvider me = getMeProvider();
			TrustedProvider tp = me.getTrustedProvider(getProviderID());
			
			// Ignoring the peer's SLO endpoint rules out SOAP logout before any metadata is read.
			if (tp.isIgnoreSLOEndpoint())
				return null;
			
			SSODescriptor myDescriptor = (SSODescriptor)me.getMetadata();
			SSODescriptor peerDescriptor = (SSODescriptor)tp.getMetadata();

			// The policy comes from the access point keyed by the same provider ID, reached
			// through a second lookup of the trusted provider.
			AccessPolicy acPolicy = me.getTrustedProvider(getProviderID()).getAccessPoint(getProviderID()).getPolicy();
			
			if (!(myDescriptor.supportsSLOViaSOAP() && peerDescriptor.supportsSLOViaSOAP() && acPolicy.isBindingAllowedForSLO("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")))
				return null;
			
			return "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Returns the first of artifact, POST and redirect that qualifies, or null. Example: the peer
	 * supports POST and redirect but the policy allows only redirect; artifact fails on metadata,
	 * POST fails on policy, so redirect is chosen.
	 */
	private String getHttpLogoutBinding()
	{
		String logoutBinding = null;
		
		MeProvider me = getMeProvider();
		SSODescriptor myDescriptor = (SSODescriptor)me.getMetadata();
		SSODescriptor peerDescriptor = (SSODescriptor)me.getTrustedProvider(getProviderID()).getMetadata();
		TrustedProvider tp = me.getTrustedProvider(getProviderID());
		
		AccessPolicy acPolicy = tp.getAccessPoint(getProviderID()).getPolicy();

		// This check runs only after the metadata and policy have been fetched, so a failed lookup
		// still throws even for a provider whose SLO endpoint is ignored.
		if (tp.isIgnoreSLOEndpoint())
			return null;
		
		// Order of significance: artifact, post, redirect
		
		if (myDescriptor.supportsArtifactResolution() &&
			peerDescriptor.supportsSLOViaArtifact() &&
			acPolicy.isBindingAllowedForSLO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact")
			)
		{
			// Artifact also requires this side to support artifact resolution, while POST and
			// redirect below check only the peer's metadata and the policy.
			logoutBinding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
		}
		
		// The null test keeps an earlier, higher-ranked binding from being overwritten.
		if (logoutBinding == null &&
			peerDescriptor.supportsSLOViaPost() &&
			acPolicy.isBindingAllowedForSLO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")
			)
		{
			logoutBinding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
		}
		
		if (logoutBinding == null &&
			peerDescriptor.supportsSLOViaRedirect() &&
			acPolicy.isBindingAllowedForSLO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")
			)
		{
			logoutBinding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
		}

		// Null when no binding passes, which makes canDoHttpLogout false.
		return logoutBinding;
	}
	
	@Override
	public boolean doHttpLogout(HttpServletRequest req, HttpServletResponse resp, NIDPSession session) 
	{
		// Without a usable binding nothing is sent and false is returned.
		String logoutBinding = getHttpLogoutBinding();
		
		if (logoutBinding == null)
			return false;
	
		MeProvider me = getMeProvider();
		
		// Expiration is only passed on for provided authentications
		long expiryTime = 0;
		// Authentications that are not provided send an expiry of zero.
		if (isProvided())
			expiryTime = getExpiration();
	
		try
		{
			// Construct a logout profile and send the request.
			SAML2LogoutProfile profile = new SAML2LogoutProfile(getService(), session, me);
			
			// Look up session data and associate relay state to get user back to SP
			NIDPSessionData sessionData = session.getData(req);
			// The relay state carries the session data id so the user can be brought back after
			// the logout round trip; it stays null when the request has no session data.
			RelayState relayState = null;
			if (sessionData!=null) {
				relayState = new RelayState(sessionData.getId(), null);
			}
			
			profile.sendHttpLogoutRequest(getProviderID(), getIdentityID(), getSessionIndex(), logoutBinding, expiryTime, getFederated(), relayState);
		}
		catch (Throwable t)
		{
			StackUtil.logThrowable("Error performing HTTP SAML2 authentication using binding " + logoutBinding, t, getService().getLogging());	
		}

		// True once a binding was found, even if sending threw; such a failure is only logged.
		return true;
	}

	@Override
	public void doConfirmationLogout(final HttpServletRequest req, final HttpServletResponse resp, final NIDPSession session, final Collection<NameValuePair> nameValuePairs) 
	{
		// Exceptions are swallowed here. Unlike the send paths, getExpiration() is passed whether
		// or not the authentication is provided.
		try {
			MeProvider me = getMeProvider();
			SAML2LogoutProfile profile = new SAML2LogoutProfile(getService(), session, me);
			profile.setConfirmationLogout(getProviderID(), getIdentityID(), getSessionIndex(), getFederated(), getExpiration(), nameValuePairs);
		} catch (Exception ex) {
			// Ignored
		}
	}

	@Override
	public boolean doSoapLogout(HttpServletRequest req, HttpServletResponse resp, NIDPSession session)
	{
		// Only the SOAP binding is possible here; when it is absent, the reason is traced and
		// false is returned.
		String logoutBinding = getSoapLogoutBinding();
		
		if (logoutBinding == null)
		{
			getService().getLogging().logTrace("SAML2 SOAP logout not attempted because there is no appropriate, allowed binding.");
			return false;
		}
		
		MeProvider me = getMeProvider();
		
		// Expiration is only passed on for provided authentications
		long expiryTime = 0;
		// Same expiry rule as the HTTP path: zero unless the authentication is provided.
		if (isProvided())
			expiryTime = getExpiration();
	
		try
		{
			// Construct a logout profile and send the request.
			SAML2LogoutProfile profile = new SAML2LogoutProfile(getService(), session, me);
			// The outcome of the SOAP exchange is returned directly; a thrown failure is logged
			// and reported as false.
			return profile.sendSOAPMessage(getProviderID(), getIdentityID(), getSessionIndex(), expiryTime, getFederated(), true);
		}
		catch (Throwable t)
		{
			StackUtil.logThrowable("Error sending SOAP logout to provider " + getProviderID(), t, getService().getLogging());	
			return false;
		}
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	//
	// Card refresh
	//
	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean sendRefresh(NIDPSession session, final String returnUrl)
	{
		// Refreshes by sending a new SSO request through the stored card. This happens only when
		// the card is a SAML2IDPAuthenticationCard, and the method returns true once the request
		// is sent. A null card, another card type or any exception gives false.
		try {
			// Safety check to ensure card class is correct
			if ( (null!=getCardNoLookup()) && (getCardNoLookup() instanceof SAML2IDPAuthenticationCard) )
			{
				SAML2SSOProfile profile = new SAML2SSOProfile(getService(), session, getMeProvider());
				profile.sendRequest((SAML2IDPAuthenticationCard) getCardNoLookup(), null, returnUrl, true, null, true, false, true);
				return true;
			}
		}
		catch (Exception ex)
		{
			// Do nothing
		}
		return false;
	}
	
	

	///////////////////////////////////////////////////////////////////////////////////////
	//
	// Xml parser(s)
	//
	///////////////////////////////////////////////////////////////////////////////////////
	private static final NIDPAuthnContext.AuthnContextBuilder FROM_XML = new SAML2AuthnContextBuilder();
	@Override
	protected NIDPAuthnContext.AuthnContextBuilder getAuthnContextBuilder() {
		// One stateless builder instance is shared by all records.
		return FROM_XML;
	}
	/**
	 * Rebuilds an AuthnContext from XML: first as a SAML2AuthnContext, then, if that produces
	 * nothing, through the generic AuthenticationContract builder.
	 */
	private static class SAML2AuthnContextBuilder implements NIDPAuthnContext.AuthnContextBuilder
	{		
		@Override
		public AuthnContext fromXml(Element elem, NIDPAuthenticationService svc) {

			AuthnContext authnContext = null;
			
			try
			{
				// Selects the child elements matching the factory's namespace and local name and
				// asks the factory to build the context from them.
				XMLBaseFactory factory = SAML2AuthnContext.getFactory(svc);
				authnContext = (AuthnContext) factory.newInstance(XMLUtil.getChildElementsNS(elem, factory.getNamespace(), factory.getLocalName()));	
			}
			catch (Throwable t)
			{
				// A parse failure is logged rather than thrown, leaving authnContext null so the
				// fallback below runs.
				StackUtil.logThrowable("Unexpected error constructing SAML2AuthnContext from XML", t, svc.getLogging());
			}
			
			// The fallback also covers the case where the factory returns null without throwing.
			if (authnContext == null)
				authnContext = AuthenticationContract.getAuthnContextBuilder().fromXml(elem, svc);
			
			return authnContext;
		}

		@Override
		public AuthnContext fromXmlConcise(Element elem,
				NIDPAuthenticationService svc) {
			// The concise form has no exception handling, so only a null result triggers the
			// generic fallback; a thrown exception reaches the caller.
			final AuthnContext ac = SAML2AuthnContext.fromXmlConcise(svc, elem);
			return (ac!=null) ? ac : AuthenticationContract.getAuthnContextBuilder().fromXmlConcise(elem, svc);
		}
		
	}
}
