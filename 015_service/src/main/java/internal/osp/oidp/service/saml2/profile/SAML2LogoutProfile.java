package internal.osp.oidp.service.saml2.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.exception.CoreSOAPException;
import internal.atlaslite.jcce.exception.CoreSOAPRequestSendException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.zip.Flate;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.NameValuePair;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.profile.LogoutProfile;
import internal.osp.oidp.service.protocol.profile.RelayState;
import internal.osp.oidp.service.protocol.protocol.LogoutRequest;
import internal.osp.oidp.service.protocol.provider.AccessPoint;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.TrustedProviderPolicy;
import internal.osp.oidp.service.saml2.SAML2Identity;
import internal.osp.oidp.service.saml2.protocol.SAML2LogoutRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2LogoutResponse;
import internal.osp.oidp.service.saml2.protocol.SAML2Request;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SLO processing for SAML2.
 */
public class SAML2LogoutProfile extends SAML2Profile<SAML2LogoutRequest, SAML2LogoutResponse>
{
	/*
	 * Fields
	 */
	
	private static final Collection<? extends String> QUERY_ITEMS_TO_SIGN = Collections.singleton("SAMLRequest");
	
	/**
	 * Key under which processRequest stores the ID of the logout request this thread is handling,
	 * so a re-entrant call for the same request can be detected.
	 */
	private static final String REQUEST_KEY = SAML2LogoutProfile.class.getName() + ".lor";

	
	/*
	 * Constructors
	 */

	/**
	 * Initialization constructor.
	 *
	 * @param service
	 *        the OIDP authentication service.
	 * @param meProvider
	 *        the meProvider.
	 */
	public SAML2LogoutProfile(NIDPAuthenticationService service, MeProvider meProvider)
	{
		this(service, null, meProvider);
	}

	/**
	 * Initialization constructor.
	 *
	 * @param service
	 *        the OIDP authentication service.
	 * @param session
	 *        the NIDPSession object.
	 * @param meProvider
	 *        the meProvider.
	 */
	public SAML2LogoutProfile(NIDPAuthenticationService service, NIDPSession session, MeProvider meProvider)
	{
		super(service, session, meProvider);
	}
	

	/*
	 * Methods
	 */
	
	@Override
	protected String getXMLRequestName()
	{
		return "LogoutRequest";
	}
	
	@Override
	protected String getXMLResponseName()
	{
		return "LogoutResponse";
	}
	
	/**
	 * Returns true if the specified xml element is a SAML 2.0 Logout Request.
	 * 
	 * @param xml
	 *        an xml element.
	 *
	 * @return true if the specified xml element is a SAML 2.0 Logout Request.
	 */
	public static boolean isProfileRequest(Element xml)
	{
		return SAML2LogoutRequest.getRequestQName().matches(xml);
	}
	

	@Override
	protected XMLBaseFactory<? extends SAML2LogoutRequest> getRequestFactory(String remoteProviderId)
	{
		return SAML2LogoutRequest.getFactory(getMeProvider(), remoteProviderId, getService(), getSecurityProperties());
	}
	
	@Override
	protected XMLBaseFactory<? extends SAML2LogoutResponse> getResponseFactory(String remoteProviderId)
	{
		return SAML2LogoutResponse.getFactory(getMeProvider(), remoteProviderId, getService(), getSecurityProperties());
	}

	@Override
	protected boolean processRequest(SAML2LogoutRequest samlRequest) throws Exception
	{
		// The re-entry guard relies on the per-thread request context, so it only catches repeats
		// of a request on the same thread.
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
		
		String pid = requestContext.getServiceObject(REQUEST_KEY, String.class);
		// Compares references, not string contents. A nested call that passes the same request
		// object returns false instead of handling it a second time.
		if (StringUtil.areReferencesEqual(samlRequest.getId(), pid))
		{
			// This request is already being processed on this thread.
			return false;
		}
		// The ID stays set for the whole delegation to LogoutProfile, so the guard holds during
		// any nested call back into this profile.
		requestContext.putServiceObject(REQUEST_KEY, samlRequest.getId());
		
		try
		{
			// Mark which role received the request before validation and delegation, since both
			// may depend on it.
			samlRequest.setReceivedByIDP(isIDP());
			
			SAML2LogoutResponse samlResponse;
			
			// The binding and endpoint are resolved before the session checks. An untrusted or
			// unreachable requester throws here rather than getting an error status.
			String binding = getSendBinding(samlRequest.getProviderID());
			
			Endpoint ep = getResponseEndpoint(samlRequest.getProvider(), binding);
			
			samlResponse = new SAML2LogoutResponse(samlRequest.getId(), samlRequest.getProvider(), samlRequest.getProviderID(), ep, binding, 
					getMeProvider(), getService(), getSecurityProperties());
	
			// A logout for a session that is not authenticated counts as already done, so the
			// requester gets success rather than an error.
			if (!getSession().isAuthenticated())
			{
				getService().getLogging().logTrace("A SAML logout was attempted on an unauthenticated session. " +
						"Returning success."); 
				samlResponse.setStatusSuccess();
			}
			else if (!getSession().isLogout() && samlRequest.validate(getMeProvider(), true))
			{
				// Delegate the processing to the session handler that does logout for all the sessions.
				if (LogoutProfile.getInstance(getService(), getSession()).processRequest(samlRequest, isIDP()))
				{
					// The logout profile has taken over responding to the requester.
					return true;
				}
				
				// If this is only a partial logout we need to send that status.
				// Otherwise just send success.
				if (samlRequest.isPartial())
				{
					samlResponse.setStatusSuccess("urn:oasis:names:tc:SAML:2.0:status:PartialLogout");
				}
				else
				{
					samlResponse.setStatusSuccess();
				}
			}
			else 
			{
				getService().getLogging().logTrace("SAML logout failed because a logout has already been initiated on this session " +
						"OR because the request failed validation.");
				// Covers both an already-started logout and a request that failed validation. The
				// requester cannot tell these apart from the status.
				samlResponse.setStatusErrorResponder();
			}
	
			// When the request asks for a confirmation page, that page takes the place of the
			// protocol response, so nothing is sent here.
			if (!LogoutProfile.doConfirmationResponse(getRequest(), samlResponse.isStatusSuccess()))
				sendMessage(samlResponse, samlRequest.getRelayState());
			
			return true;
		}
		finally
		{
			// Always cleared, even on an exception or early return, so a later request with the
			// same ID on a reused thread is not wrongly skipped.
			requestContext.removeServiceObject(REQUEST_KEY);
		}
	}
	
	/**
	 * Completes an SLO by sending a response to the remote provider.
	 *  
	 * @throws Exception if there is a problem sending the response.
	 */
	public void completeSLO() throws Exception
	{
		// Answers the logout request stored on the session once the cascade has finished. A
		// partial flag set meanwhile by processResponse is reflected in the status sent.
		SAML2LogoutRequest samlRequest = (SAML2LogoutRequest)getSession().getLogoutRequest();
		SAML2LogoutResponse samlResponse;

		String binding = getSendBinding(samlRequest.getProviderID());
		Endpoint ep = getResponseEndpoint(samlRequest.getProvider(), binding);
		samlResponse = new SAML2LogoutResponse(samlRequest.getId(), samlRequest.getProvider(), samlRequest.getProviderID(), ep, binding, 
				getMeProvider(), getService(), getSecurityProperties());

		// If this is only a partial logout we need to send that status.
		// Otherwise just send success.
		if (samlRequest.isPartial())
		{
			samlResponse.setStatusSuccess("urn:oasis:names:tc:SAML:2.0:status:PartialLogout");
		}
		else
		{
			samlResponse.setStatusSuccess();
		}
		if (!LogoutProfile.doConfirmationResponse(getRequest(), samlResponse.isStatusSuccess()))
			sendMessage(samlResponse, samlRequest.getRelayState());
	}
	
	/**
	 * Same as completeSLO, but for a request passed in by the caller rather than read from the
	 * session. The cast fails if the request is not a SAML2LogoutRequest.
	 */
	public void sendResponse(LogoutRequest request) throws Exception
	{
		SAML2LogoutRequest samlRequest = (SAML2LogoutRequest)request;
		SAML2LogoutResponse samlResponse;
		
		String binding = getSendBinding(samlRequest.getProviderID());
		
		Endpoint ep = getResponseEndpoint(samlRequest.getProvider(), binding);
		
		samlResponse = new SAML2LogoutResponse(samlRequest.getId(), samlRequest.getProvider(), samlRequest.getProviderID(), ep, binding, 
				getMeProvider(), getService(), getSecurityProperties());


		// If this is only a partial logout we need to send that status.
		// Otherwise just send success.
		if (samlRequest.isPartial())
		{
			samlResponse.setStatusSuccess("urn:oasis:names:tc:SAML:2.0:status:PartialLogout");
		}
		else
		{
			samlResponse.setStatusSuccess();
		}
		if (!LogoutProfile.doConfirmationResponse(getRequest(), samlResponse.isStatusSuccess()))
			sendMessage(samlResponse, ((SAML2Request)request).getRelayState());
	}

	/**
	 * Returns a binding for sending a request or response against the meProvider.
	 * 
	 * @param remoteProviderId - the entity ID of the provider to whom we are sending a request.
	 * 
	 * @return The binding for sending a request or response 
	 * @throws CoreException if unable to find a binding to use for the remote provider
	 */
	private String getSendBinding(String remoteProviderId) throws CoreException
	{
		// Picks the outgoing SLO binding in order of preference: artifact, then POST, then
		// redirect. Each must be supported by the metadata on both sides where checked, and
		// allowed by the remote access policy.
		SSODescriptor localDescriptor = (SSODescriptor)getMeProvider().getMetadata();
		// getTrustedProvider is dereferenced before the metadata null check, so that check only
		// covers a provider that is found but has no metadata.
		SSODescriptor remoteDescriptor = (SSODescriptor)getMeProvider().getTrustedProvider(remoteProviderId).getMetadata();
		if (remoteDescriptor == null)
		{
			throw new CoreException("Untrusted provider: "+remoteProviderId);
		}
		// As in getEndpoint, a missing access point means no policy applies.
		AccessPoint accessPoint = getMeProvider().getTrustedProvider(remoteProviderId).getAccessPoint(remoteProviderId);
		AccessPolicy policy = accessPoint == null ? null : accessPoint.getPolicy();

		// Find a binding.  To be used, it must be both
		// - supported on this provider and on the remote provider
		// - allowed by configured policies on the meTrustedProvider
		
		// First try artifact
		String binding = null;
		// Artifact is the only binding that also needs local support, because this side must then
		// resolve the artifact.
		if (localDescriptor.supportsArtifactResolution()
				&& remoteDescriptor.supportsSingleLogoutServiceArtifact()
				&& (policy == null || policy.isBindingAllowedForSLO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact")))
		{
			binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
		}
		// then POST
		if (binding == null && remoteDescriptor.supportsSingleLogoutServicePost()
				&& (policy == null || policy.isBindingAllowedForSLO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")))
		{
			binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
		}
		// else REDIRECT
		if (binding == null && remoteDescriptor.supportsSingleLogoutServiceRedirect()
				&& (policy == null || policy.isBindingAllowedForSLO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")))
		{
			binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
		}
		// No common, allowed binding; the caller gets an exception instead of a null binding.
		if (!StringUtil.isDefined(binding))
		{
			throw new CoreException("Unable to find binding to use for sending logout message");
		}
		
		return binding;
	}

	@Override
	protected boolean processResponse(SAML2LogoutResponse samlResponse, Map<? extends String, ? extends String> m) throws Exception
	{
		getService().getLogging().logFiner("Processing SAML 2.0 logout return response");

		// Mark the logout request as partial if the logout response isn't a full success.
		if (samlResponse.isPartialStatus() || !samlResponse.getStatus().getSuccess())
		{
			LogoutRequest request = getSession().getLogoutRequest();
			// Only SAML2 requests have a partial flag. Logouts started by other protocols are left
			// unchanged.
			if ((request instanceof SAML2Request))
			{
				((SAML2LogoutRequest)request).setPartial();
			}
		}
		
		// Partial logout still counts as success when the cascade continues. Only a plain failure
		// is reported as unsuccessful.
		LogoutProfile.getInstance(getService(), getSession()).processResponse(isIDP(), (samlResponse.getStatus().getSuccess() || samlResponse.isPartialStatus()));
		return true;
	}

	
	@Override
	public Document processSOAPRequest(Element xmlRequest) throws CoreRequestException
	{
		// Inbound SOAP logout is refused with HTTP 400. Outbound SOAP logout is still supported
		// through sendSOAPMessage.
		throw new CoreRequestException("SOAP logout is not supported", XdasOutcome.XDAS_OUT_FAILURE, 400);
	}

	/**
	 * Creates a SAML2LogoutRequest to send to a remote provider.
	 * 
	 * @param remoteProviderId the remote IDP
	 * @param selectedIdentityId the identity id
	 * @param sessionIndex the last seen session index on an initiator or login response
	 * @param time the actual time (since Jan 1 1970) when the request expires
	 * @param includeFederation whether the NameID identifies the principal's IDP's persistent principal.
	 * @param validate if the consuming remote provider should return with information about the 
	 * status of the logout request
	 * @param binding which binding to use when sending this request.
	 * @return a new logout request.
	 * @throws CoreException if unable to construct the request.
	 */
	public SAML2LogoutRequest createRequest(String remoteProviderId, String selectedIdentityId, String sessionIndex, long time, boolean includeFederation,
			boolean validate, String binding) throws CoreException
	{
		try(LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
		{
			// MeIdentityProvider means this side acts as IDP. This affects how the identity is
			// found for the NameID.
			boolean isProvidedProfile = (getMeProvider() instanceof MeIdentityProvider);

			StringUtil.labelTerse(lmb, "Create SAML 2.0 HTTP logout request", 0);
			StringUtil.toStringTerse(lmb, "Binding", binding, 1);
			StringUtil.toStringTerse(lmb, "Provider identifier", remoteProviderId, 1);
			StringUtil.toStringVerbose(lmb, "Identity identifier", selectedIdentityId, 1);
			StringUtil.toStringVerbose(lmb, "Index", sessionIndex, 1);
			StringUtil.toStringVerbose(lmb, "Expires", time, 1);
			StringUtil.toStringVerbose(lmb, "Federated", includeFederation, 1);
			StringUtil.toStringVerbose(lmb, "Provided", isProvidedProfile, 1);
			
			// Both IDs must be defined before any identity lookup. Otherwise the request could not
			// name the principal or the destination.
			if (!StringUtil.isDefined(selectedIdentityId) || !StringUtil.isDefined(remoteProviderId))
			{
				String error = "Cannot create logout request without valid provider and identity";
				StringUtil.toStringTerse(lmb, "Error", error, 1);
				throw new CoreException(new LoggableMessage(error, Level.WARNING));
			}
			
			// Find the identity that is federated to the remote provider, if any. This value gets
			// used in the NameID of this SLO request.
			NIDPIdentity identity = getPrincipal().getIdentity(getSession().getImmutableId(), 
					selectedIdentityId, includeFederation, isProvidedProfile);
			
			if (identity == null)
			{
				String error = "No identity found for logout";
				StringUtil.toStringTerse(lmb, "Error", error, 1);
				throw new CoreException(new LoggableMessage(error, Level.WARNING));
			}
	
			SAML2Identity id = new SAML2Identity(getService(), identity);
			SAML2TrustedProvider remoteProvider = getTrustedProvider(remoteProviderId);
			return new SAML2LogoutRequest(id, getMeProvider(), remoteProvider, remoteProviderId, 
					getRequestEndpoint(remoteProvider, binding), sessionIndex, time, validate, binding, getService(), getSecurityProperties());
		}
	}
	
	/**
	 * Returns endpoint for sending <LogoutRequest> to a remote provider using the given binding. Also verifies that
	 * the binding is allowed in the remote provider policy.
	 * 
	 * @param remoteProvider - the meProvider for the remote TP. Used to validate that given endpoint and
	 * 	binding are valid.
	 * @param binding The desired binding for sending.
	 * 
	 * @return the request endpoint
	 * @throws CoreException if no binding is specified, there is no common binding shared between
	 * 		the local and remote provider, or all other access policies fail.
	 */
	private Endpoint getRequestEndpoint(TrustedProvider remoteProvider, String binding) throws CoreException
	{
		return getEndpoint(remoteProvider, binding, "LogoutRequest");
	}

	/**
	 * Returns endpoint for sending <LogoutResponse> to a remote provider using the given binding. Also verifies that
	 * the binding is allowed in the remote provider policy.
	 * 
	 * @param remoteProvider - the meProvider for the remote TP. Used to validate that given endpoint and
	 * 	binding are valid.
	 * @param binding The desired binding for sending.
	 * 
	 * @return the response endpoint
	 * @throws CoreException if no binding is specified, there is no common binding shared between
	 * 		the local and remote provider, or all other access policies fail.
	 */
	private Endpoint getResponseEndpoint(TrustedProvider remoteProvider, String binding) throws CoreException
	{
		return getEndpoint(remoteProvider, binding, "LogoutResponse");
	}

	/**
	 * Returns endpoint for sending a SAML message to a remote provider using the given binding. Also verifies that
	 * the binding is allowed in the remote provider policy.
	 * 
	 * @param remoteProvider - the meProvider for the remote TP. Used to validate that given endpoint and
	 * 	binding are valid.
	 * @param binding The desired binding for sending.
	 * @param type the type of message to be sent: LogoutRequest, LogoutResponse, etc
	 * 
	 * @return the request endpoint
	 * @throws CoreException if no binding is specified, there is no common binding shared between
	 * 		the local and remote provider, or all other access policies fail.
	 */
	private Endpoint getEndpoint(TrustedProvider remoteProvider, String binding, String type) throws CoreException
	{
		// Resolves where a logout message goes. A URL from the access policy takes precedence over
		// the SLO endpoint in the remote metadata.
		if (!StringUtil.isDefined(binding)) 
		{
			throw new CoreException("No binding specified for SAML 2.0 "+type);
		}
		
		// The endpoint and binding specified in our network policies take precedence
		Endpoint ep = null;
		SSODescriptor remoteRoleDescriptor = (SSODescriptor)remoteProvider.getMetadata();
		AccessPolicy accessPolicy = null;
		AccessPoint accessPoint = remoteProvider.getAccessPoint(remoteProvider.getProviderID());
		// Without an access point, no policy applies. Every binding supported by the metadata is
		// then allowed, and metadata endpoints are used.
		if (accessPoint != null)
		{
			accessPolicy = accessPoint.getPolicy();
		}
		
		// For artifacts, select the POST or Redirect binding to deliver them.
		if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(binding))
		{
			String newBinding = null;
			if (remoteRoleDescriptor.supportsSingleLogoutServicePost()
					&& (accessPolicy == null || accessPolicy.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")))
			{
				newBinding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
			}
			if (!StringUtil.isDefined(newBinding) && remoteRoleDescriptor.supportsSingleLogoutServiceRedirect()
					&& (accessPolicy == null || accessPolicy.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")))
			{
				newBinding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
			}
			binding = newBinding;
		}

		if (StringUtil.isDefined(binding))
		{
			// check policy first
			String accessPolicyUrl = accessPolicy == null ? null :
				accessPolicy.getSingleLogoutServiceEndpoint(binding);
			if (StringUtil.isDefined(accessPolicyUrl)) 
			{
				// A policy URL does not need to appear in metadata; an endpoint is built from the
				// URL and the binding.
				ep = new SAML2Profile.ManufacturedEndpoint(accessPolicyUrl, binding);
			}
			else 
			{
				// otherwise, check metadata
				ep = remoteRoleDescriptor.getSingleLogoutServiceEndpoint(binding);
			}
		}

		// Covers both an unresolved artifact delivery binding and a binding with no endpoint in
		// either source.
		if (ep == null)
		{
			throw new CoreException("SAML 2.0 "+type+": No binding available at remote provider SingleLogoutService or not configured to use any available binding");
		}
		return ep;
	}
	
	/**
	 * Sends a Single Logout HTTP Request using the Redirect or POST binding.
	 * 
	 * @param remoteProviderId the remote IDP
	 * @param selectedIdentityId the identity id
	 * @param sessionIndex the last seen session index on an initiator or login response
	 * @param binding the HTTP binding to use for sending the logout request
	 * @param time the actual time (since Jan 1 1970) when the request expires
	 * @param includeFederation whether the NameID identifies the principal's IDP's persistent principal.
	 * @param relayState state to be carried with logout
	 * @throws Exception if there is a problem sending the logout request
	 */
	public void sendHttpLogoutRequest(String remoteProviderId, String selectedIdentityId, String sessionIndex, 
			String binding, long time, boolean includeFederation, RelayState relayState) throws Exception
	{
		SAML2LogoutRequest request = createRequest(remoteProviderId, selectedIdentityId, sessionIndex, time, includeFederation, true, binding);
		
		// Relay state is optional. Null is passed through when none is given.
		this.sendMessage(request, relayState != null ? relayState.toEncoded() : null);
	}
	
	/**
	 * Sends a SAML2 logout SOAP message to the specified provider.
	 * 
	 * @param remoteProviderId 
	 * 		the remote IDP's entity ID 
	 * @param selectedIdentityId 
	 * 		the identity ID to log out
	 * @param sessionIndex 
	 * 		the index associated with the selectedIdentityId
	 * @param time
	 * 		the time when logout expires
	 * @param includeFederation 
	 * 		whether to search for the NIDPIdentity associated with the provider in the NameID
	 * @param validate 
	 * 		whether the response is "standard" (value is true) or "return-only" (value is false).
	 * @return true if the response is validated with success status.  For a return only response,
	 * 		success is returned if there are no errors
	 * @throws CoreSOAPException if the message is unsuccessful. For backchannel processing.
	 */
	public boolean sendSOAPMessage(String remoteProviderId,
			String selectedIdentityId, String sessionIndex, long time, boolean includeFederation,
			boolean validate)
		throws CoreSOAPException 
	{
		// Log the SOAP request
		if (getService().getLogging().isLoggableTrace())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Sending SAML2 SOAP Logout\n");
			sb.append(" Provider Id: ").append(remoteProviderId).append("\n");
			sb.append(" Identity Id: ").append(selectedIdentityId).append("\n");
			sb.append(" Session Index: ").append(sessionIndex).append("\n");
			sb.append(" Expires: ").append(time).append("\n");
			sb.append(" Federated: ").append(includeFederation).append("\n");
			sb.append(" Validate: ").append(validate).append("\n");
			getService().getLogging().logTrace(sb.toString());
		}
		try
		{
			// createRequest does validation of the input parameters
			SAML2LogoutRequest samlRequest = createRequest(remoteProviderId, selectedIdentityId, sessionIndex, 
					time, includeFederation, validate, "urn:oasis:names:tc:SAML:2.0:bindings:SOAP");
			Document requestDoc = samlRequest.toDocument();
	
			// lookup the trusted provider and get the AccessPolicy, if any
			TrustedProviderPolicy pm = ((TrustedProvider)getTrustedProvider(remoteProviderId)).getProviderPolicy();
			// The returned document replaces the request document and is parsed as the response
			// below.
			requestDoc =  soapSend(samlRequest.getEndpointUrl(), requestDoc, 
					getProtocolDescriptor().isValidateMessagesSchema(), pm);
	
			// Return-only mode skips parsing the response, so any SOAP exchange without an
			// exception counts as success.
			if (!samlRequest.getValidate())
			{
				return true;
			}
			SAML2LogoutResponse samlResponse = SAML2LogoutResponse.getFactory(getMeProvider(), 
					"urn:oasis:names:tc:SAML:2.0:bindings:SOAP", getService(), getSecurityProperties()).newInstance(requestDoc.getDocumentElement());
			return samlResponse.getStatus().getSuccess();
		}
		catch (CoreSOAPException e)
		{
			// SOAP exceptions are rethrown unchanged so the caller sees the original failure.
			// Other core exceptions are wrapped as send failures.
			throw e;
		}
		catch (CoreException e)
		{
			throw new CoreSOAPRequestSendException("Unexpected error sending SAML2 SOAP Logout.", Level.WARNING, e);
		}
	}
	

	/**
	 * Adds a signed HTTP-Redirect logout URL for the specified provider, paired with the provider's
	 * display name, to the Collection.
	 * 
	 * @param remoteProviderId
	 *        the provider ID.
	 * @param selectedIdentityId
	 *        the identity ID.
	 * @param sessionIndex
	 *        the session index.
	 * @param includeFederation
	 *        whether to include the federation.
	 * @param time
	 *        the time.
	 * @param confirmationLogout
	 *        the logout result object.
	 *
	 * @throws Exception if there is a problem creating the confirmation logout
	 */
	public void setConfirmationLogout(String remoteProviderId, String selectedIdentityId, String sessionIndex, boolean includeFederation, long time, 
			Collection<NameValuePair> confirmationLogout) throws Exception
	{
		try
		{
			// validate is false, and the query parameter "ConfirmationLogoutResponse" is added.
			// The URL is meant to be followed by the user, and the remote reply then carries that
			// confirmation marker.
			SAML2LogoutRequest samlRequest = createRequest(remoteProviderId, selectedIdentityId, sessionIndex, time, includeFederation, false, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
			
			String url = samlRequest.getEndpointUrl();
			// The destination must equal the URL before serializing, because the signed, deflated
			// request carries it.
			samlRequest.setDestination(url);
			String unsignedRequest = samlRequest.toDocumentString();
			UriConstructor redirectUri = new GenericURI(url);
			redirectUri.addQueryItem("SAMLRequest", new String[]{Flate.deflateToBase64(StringUtil.toUTF8Bytes(unsignedRequest))});

			// Only SAMLRequest is covered by the signature. ConfirmationLogoutResponse is added
			// after signing and is therefore unsigned.
			redirectUri = samlRequest.signQuery(redirectUri, QUERY_ITEMS_TO_SIGN, getSecurityProperties());
			redirectUri.addQueryItem("ConfirmationLogoutResponse", new String[]{Boolean.TRUE.toString()});

			// The thread's request context locale, when present, overrides the HTTP request
			// locale. This locale is used for the provider display name shown to the user.
			Locale requestLocale = (null != getRequest()) ? getRequest().getLocale() : null;
			if (null != OSPRequestContext.getThreadLocal())
			{
				requestLocale = OSPRequestContext.getThreadLocal().getLocale();
			}

			confirmationLogout.add(new NameValuePair(redirectUri.toString(), samlRequest.getProviderDisplayName(requestLocale)));
			
		} 
		catch (Exception e)
		{
			// Any failure, including from createRequest, is rewrapped as a CoreException at
			// warning level that keeps the cause.
			throw new CoreException(new LoggableMessage("Exception setting a confirmation logout: " + e.getLocalizedMessage(), Level.WARNING), e);
		}
	}
}
