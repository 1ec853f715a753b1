package internal.osp.oidp.service.saml2.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.zip.Flate;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.SoapSecurityMethod;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.oidp.configuration.protocol.saml2.HasArtifactLifetime;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.cache.CachedResource;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.protocol.profile.ProtocolProfile;
import internal.osp.oidp.service.protocol.profile.RelayState;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.TrustedProviderPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.saml2.authentication.card.SAML2SPAuthenticationCard;
import internal.osp.oidp.service.saml2.protocol.SAML2Artifact;
import internal.osp.oidp.service.saml2.protocol.SAML2ArtifactResolveRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2ArtifactResponse;
import internal.osp.oidp.service.saml2.protocol.SAML2ArtifactType4;
import internal.osp.oidp.service.saml2.protocol.SAML2Message;
import internal.osp.oidp.service.saml2.protocol.SAML2Request;
import internal.osp.oidp.service.saml2.protocol.SAML2Response;
import internal.osp.oidp.service.saml2.provider.SAML2MeIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.IndexedEndpoint;
import internal.osp.oidp.service.saml2.provider.metadata.IndexedEndpointContainer;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.session.NIDPSession;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SAML2Profile<Q extends SAML2Request,S extends SAML2Response>
extends ProtocolProfile
{
	public static final String PROTOCOL = "SAML2";
 
	/** Whether to validate locally generated messages for debugging */
	public static final String PROP_VALIDATE_OUTGOING_MESSAGES = "internal.osp.oidp.service.saml2.profile.SAML2Profile.validateOutgoingMessages";

	/**
	 * Constructor for card authentication
	 * @param service
	 * @param me
	 */
	protected SAML2Profile(NIDPAuthenticationService service, MeProvider me)
	{
		// A profile built for card authentication has no session.
		this(service,null,me);
	}

	/**
	 * Constructor for profile authentication
	 * @param service
	 * @param session
	 * @param me
	 */
	protected SAML2Profile(NIDPAuthenticationService service, NIDPSession session, MeProvider me)
	{
		super(service,session);
		m_Me = me;
		// The SAML2 protocol descriptor is looked up once at construction and reused for schema
		// validation settings.
		m_MeDescriptor = (SAML2Protocol)getService().getDescriptor(SAML2Protocol.getProtocolId());
		// Outgoing-message validation is read once from the system properties and defaults to
		// false.
		m_validateOutgoingMessages = PropertiesUtil.getBooleanProperty(System.getProperties(),PROP_VALIDATE_OUTGOING_MESSAGES,false);
	}

	/**
	 * Get the local name of the incoming request
	 * @return the name, e.g. <code>AuthnRequest</code>
	 */
	protected abstract String getXMLRequestName();
	
	/**
	 * Get the local name of the incoming response
	 * @return the name, e.g. <code>Response</code>
	 */
	protected abstract String getXMLResponseName();
	
	/**
	 * Get the factory to create an incoming request object
	 * @param binding
	 * @return the factory
	 */
	protected abstract XMLBaseFactory<? extends Q> getRequestFactory(String binding);

	/**
	 * Get the factory to create an incoming response object
	 * @param binding
	 * @return the factory
	 */
	protected abstract XMLBaseFactory<? extends S> getResponseFactory(String binding);
	
	/**
	 * Process an incoming request.
	 * @param request
	 * @return <code>true</code> if should continue processing
	 * @throws Exception
	 */
	protected abstract boolean processRequest(Q request)
	throws Exception;

	/**
	 * Process an incoming response.
	 * @param response the incoming response
	 * @param additionalData relay state additional persisted data
	 * @return <code>true</code> if response was effectively processed
	 * @throws Exception
	 */
	protected abstract boolean processResponse(S response, Map<? extends String,? extends String> additionalData)
	throws Exception;

	/**
	 * Process a SOAP request e.g. for MNI or SLO
	 * @param request the incoming request
	 * @return a SOAP response
	 * @throws CoreRequestException on error or failure
	 */
	abstract public Document processSOAPRequest(Element request)
	throws CoreRequestException;

	/**
	 * Get the underlying provider
	 * @return the provider
	 */
	protected MeProvider getMeProvider()
	{
		return m_Me;
	}
	
	/**
	 * Get the protocol descriptor for SAML2 protocol handling
	 * @return the protocol
	 */
	protected SAML2Protocol getProtocolDescriptor()
	{
		return m_MeDescriptor;
	}
	
	/**
	 * Whether we intend to validate messages we send for debugging
	 * @return <code>true</code> to validate each outgoing message; default is <code>false</code>
	 * @see #PROP_VALIDATE_OUTGOING_MESSAGES
	 */
	protected boolean isValidateOutgoingMessages()
	{
		return m_validateOutgoingMessages;
	}

	/**
	 * Default indicates to validate
	 * @return <code>true</code> to validate incoming responses here
	 */
	protected boolean validateHere()
	{
		return true;
	}

	protected SAML2TrustedProvider getTrustedProvider(String id)
	{
		try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER,Level.FINEST,getService().getLogging())) {
			return getTrustedProvider(id,builder,0);
		}
	}
	
	protected SAML2TrustedProvider getTrustedProvider(String id, LogMessageBuilder builder, int indent)
	{
		return (SAML2TrustedProvider)getMeProvider().getTrustedProvider(id,builder,indent);
	}
	
	/**
	 * Get the trusted provider descriptor
	 * @param entityID
	 * @return the metadata; must not be <code>null</code>
	 * @throws Exception 
	 */
	protected SSODescriptor getTrustedProviderDescriptor(String entityID)
	throws Exception
	{
		try {
			SAML2TrustedProvider tp = getTrustedProvider(entityID);
			// Any failure, including an unknown id or metadata that is not an SSODescriptor, is
			// reported as an invalid provider.
			return (SSODescriptor)tp.getMetadata();
		} catch (Exception ex) {
			throw new CoreException("Invalid provider: "+entityID,ex);
		}
	}

	/**
	 * Determine if this instance is an IDP
	 * @return <code>true</code> if this instance is an IDP; <code>false</code> if an SP
	 */
	protected boolean isIDP()
	{
		return (getMeProvider() instanceof SAML2MeIdentityProvider);
	}

	/**
	 * Obtain a new request
	 * @param element the document element
	 * @param binding the incoming binding
	 * @return the request
	 */
	protected Q getRequest(Element e, String binding)
	{
		return getRequestFactory(binding).newInstance(e);
	}
	
	/**
	 * Obtain a new response
	 * @param element the document element
	 * @param binding the incoming binding
	 * @return the response
	 */
	protected S getResponse(Element e, String binding)
	{
		return getResponseFactory(binding).newInstance(e);
	}

	/**
	 * Handle incoming message in either artifact profile, HTTP POST, or HTTP Redirect
	 * @return <code>true</code> if processed
	 * @throws Exception for system errors
	 */
	public boolean handleInBoundMessage()
	throws Exception
	{
		SAML2Message message = null;
		String method = getRequest().getMethod();
		String binding = null;
		String relayState = OSPRequestContext.getThreadLocal().getParameter("RelayState");
		final String artifact = OSPRequestContext.getThreadLocal().getParameter("SAMLart");

		// is either request parameter or response parameter; not both
		String message_str = OSPRequestContext.getThreadLocal().getParameter("SAMLRequest");
		String message_response_str = OSPRequestContext.getThreadLocal().getParameter("SAMLResponse");

		if (getService().getLogging().isLoggableFiner()) {
		    try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER,Level.FINEST,getService().getLogging())) {
		        StringUtil.labelTerse(builder,"Received SAML 2.0 message",0);
		        StringUtil.toStringTerse(builder,"Method",method,1);
		        StringUtil.toStringTerse(builder,"Relay state",relayState,1);
		        StringUtil.toStringTerse(builder,"Artifact",artifact,1);
                if (StringUtil.isDefined(message_str)) {
                    if (StringUtil.isDefined(message_response_str)) {
                        StringUtil.messageTerse(builder,"Error: received both request and response",1);
                    } else {
                        StringUtil.messageTerse(builder,"Message is request",1);
                    }
                } else if (StringUtil.isDefined(message_response_str)) {
                    StringUtil.messageTerse(builder,"Message is response",1);
                } else if (!StringUtil.isDefined(artifact)) {
                    StringUtil.messageTerse(builder,"No message value received",1);
                }
		    }
		}
		// An artifact takes precedence over both SAMLRequest and SAMLResponse. Artifact failures
		// are audited and handled inside the artifact path, so this always returns true.
		if (StringUtil.isDefined(artifact)) {
			handleArtifactProfile(artifact,relayState);
			return true;
		}
		// When both parameters are present, SAMLRequest wins and the response is ignored. This is
		// logged only at FINER.
		String msg = null;
		if (StringUtil.isDefined(message_str)) {
			msg = message_str;
		} else if (StringUtil.isDefined(message_response_str)) {
			msg = message_response_str;
		}
		if (!StringUtil.isDefined(msg)) {
			return false;
		}
		try {
			byte[] decoded;
			boolean redirect_query_signed = false;
			String query = null;
			MessageProfile profile = ProtocolProfile.MessageProfile.POST;
			// POST carries plain base64. Every other method is treated as HTTP-Redirect, which
			// carries deflated data inflated here. A null result from inflation or decoding ends
			// processing with false.
			if ("post".equalsIgnoreCase(method)) {
				binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
				decoded = Base64Util.decodeAutoDetect(msg);
			} else {
				profile = ProtocolProfile.MessageProfile.REDIRECT;
				query = getRequest().getQueryString();
				if (StringUtil.isDefined(query))
				{
					GenericURI uri = new GenericURI(getRequest().getRequestURI()+'?'+query);
					redirect_query_signed = uri.existsQueryItem("Signature");
				}
				binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
				decoded = Flate.inflateToBytes(msg);
				if (decoded == null && getService().getLogging().isLoggableFinest()) {
					LogEntry le = getService().getLogging().buildAuthenticationLog("Error during message inflation",Level.FINER);
					getService().getLogging().log(le);
				}
			}
			if (decoded == null) {
				return false;
			}

			Document document;
			try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER,Level.FINEST,getService().getLogging())) {
			    StringUtil.labelTerse(builder,"Parsing serialized XML message",0);
                StringUtil.toStringTerse(builder,"Validate against schema",Boolean.valueOf(getProtocolDescriptor().isValidateMessagesSchema()),1);
                document = XMLUtil.documentFromInputStream(new MemoryInputStream(decoded),getProtocolDescriptor().isValidateMessagesSchema());
                if (getService().getLogging().isLoggableFiner()) {
                    appendMessage(builder,1,PROTOCOL,null,profile,document,relayState);
                }
			}
			// The signing-required marker is cleared on the freshly parsed document before any
			// request or response object is built from it.
			XMLSignable.resetSigningRequiredMarker(document);
			Element e = document.getDocumentElement();
			// The request name is checked before the response name. A root element matching
			// neither returns false with no audit record.
			if (e.getLocalName().equals(getXMLRequestName()))
			{
				message = getRequest(e,binding);
				checkDestinationURL(message,((SAML2Request) message).getLocation(getMeProvider(),binding),binding,redirect_query_signed);
				((SAML2Request) message).setRelayState(relayState);
				((SAML2Request) message).setURLQuery(query);
				boolean doMore = processRequest((Q)message);
				auditReceive(message,binding,XdasOutcome.XDAS_OUT_SUCCESS);
				return doMore;
			}
			if (!e.getLocalName().equals(getXMLResponseName()))
			{
				return false;
			}
			message = getResponse(e,binding);
			((SAML2Response) message).setOriginalDocument(decoded);
			checkDestinationURL(message,((SAML2Response) message).getLocation(getMeProvider(),binding),binding,redirect_query_signed);
			((SAML2Response) message).setURLQuery(query);
			RelayState rs = handleRelayState(relayState);
			if (rs.getTarget() != null)
			{
				((SAML2Response) message).setTarget(rs.getTarget());
			}
			// Subclasses may override validateHere to skip validation at this point. When
			// validation runs, it is forced, and a failure shows only a generic end-user message.
			if (validateHere()) {
    			// force response validation
    			if (!((SAML2Response) message).validate(getMeProvider(),true))
    			{
    				LocalizableMessage lm = new LocalizableMessage((IResourceKeyResolver)getService(),OIDPEndUserResDesc.AUTHCARD_FAILED,OSPRequestContext.getThreadLocal().getLocale());
    				// do not leak internal details
    				throw new CoreException(lm);
    			}
			}
			boolean doMore = processResponse((S)message,rs.getAdditionalData());
			auditReceive(message,binding,XdasOutcome.XDAS_OUT_SUCCESS);
			return doMore;
		} catch (CoreExceptionWithOutcome cewo) {
			auditReceive(message,binding,cewo.getReason());
			processException(cewo);
			return false;
		} catch (Exception ex) {
			auditReceive(message,binding,XdasOutcome.XDAS_OUT_FAILURE);
			processException(ex);
			return false;
		}
	}

	/**
	 * Check validity of destination URL
	 * @param message source to check outcome
	 * @param location to provide location to match destination
	 * @param binding to provide binding
	 * @param redirect_query_signed to indicate if URL redirect was signed
	 * @throws Exception in case of any error
	 */
	private void checkDestinationURL(SAML2Message message, String location, String binding, boolean redirect_query_signed)
	throws Exception
	{
		String destination = message.getDestination();
		// Validate destination only for signed incoming messages or signed Redirects
		boolean demand = message.isSigned() || redirect_query_signed;
		if (!StringUtil.isDefined(destination))
		{
			if (demand)
			{
				// do not leak
				LocalizableMessage lm = new LocalizableMessage((IResourceKeyResolver)getService(),OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR);
				throw new CoreException(lm,"Destination URL validation failed. No destination URL was included in the signed SAML2 message.");
			}
			// no issue -- no destination had been specified
			return;
		}
		GenericURI dest = new GenericURI(destination);
		GenericURI resource = null;
		if (StringUtil.isDefined(location))
		{
			resource = new GenericURI(location);
		}
		// Must match the expected location
		if (resource != null)
		{
			if (dest.equals(resource))
			{
				// validated
				return;
			}
		}
		// do not leak these details
		LocalizableMessage lm = new LocalizableMessage((IResourceKeyResolver)getService(),OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR);
		throw new CoreException(lm,"Destination URL validation failed. The destination URL \""+destination+"\" included in the SAML2 message did not match the expected destination URL \""+location+"\".");
	}

	private void handleArtifactProfile(String artifact, String relayState)
	throws CoreException
	{	
		final SAML2ArtifactResolveRequest artifactRequest;
		String destination;
		Document document;
		ArtifactResolver ar;
		try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER,Level.FINEST,getService().getLogging())) {
		    StringUtil.labelTerse(builder,"Resolve artifact to message",0);
		    // Given: this instance and artifact
		    ar = getResolverFromArtifact(artifact);
		    String artifactProviderID = ar.getProvider().getProviderID();
            StringUtil.toStringTerse(builder,"Artifact provider",artifactProviderID,1);
            StringUtil.toStringTerse(builder,"Provider endpoint index",Integer.valueOf(ar.getEndpointIndex()),1);
            StringUtil.toStringTerse(builder,"Relay state",relayState,1);
		    // Can determine:
		    //	 this client
		    //	 destinationID
		    //	 sourceID
		    // Obtain:
		    //	 provider's endpoint information if not in metadata
		    artifactRequest = new SAML2ArtifactResolveRequest(getMeProvider(),
		                                                    ar.getProvider(),
		                                                    artifactProviderID,
		                                                    artifact,
		                                                    ar.getEndpointIndex(),
		                                                    getService(),
		                                                    getSecurityProperties());
            destination = artifactRequest.getEndpointUrl();
            // If the artifact request has no endpoint URL, the SOAP artifact resolution endpoint
            // from the access policy is used instead. When neither exists, resolution fails.
            if (!StringUtil.isDefined(destination))
            {
                AccessPolicy ap = ar.getProvider().getAccessPolicy();
                if (ap != null)
                {
                    destination = ap.getArtifactResolutionServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:SOAP");
                }
                if (!StringUtil.isDefined(destination))
                {		    				    
                    StringUtil.messageTerse(builder,"Error: Unable to obtain artifact resolution endpoint from provider metadata",1);
                    throw new CoreException("Unable to obtain artifact resolution endpoint from provider metadata; index from artifact: "+ar.getEndpointIndex());
                }
                artifactRequest.setEndpoint(destination,"urn:oasis:names:tc:SAML:2.0:bindings:SOAP");
            }
            StringUtil.toStringVerbose(builder,"Artifact resolution endpoint",destination,1);
            // generate SOAP
            document = artifactRequest.toDocument();
            if (builder.isLoggableVerbose()) {
                appendMessage(builder,1,PROTOCOL,destination,MessageProfile.SOAP,document,null);
            }
		}
		try {
		    TrustedProviderPolicy tpp = ar.getProvider().getProviderPolicy();
            Document reply = soapSend(destination,document,getProtocolDescriptor().isValidateMessagesSchema(),tpp);
            if (getService().getLogging().isLoggableFiner()) {
                try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER,Level.FINEST,getService().getLogging())) {
                    appendMessage(builder,0,PROTOCOL,null,MessageProfile.SOAP,reply,null);
                }
            }
            SAML2ArtifactResponse response = SAML2ArtifactResponse.getFactory(getMeProvider(),getService(),getSecurityProperties()).newInstance(reply.getDocumentElement());
            // Artifact response must validate (which can include wrapped signature processing)
            response.validate();
            boolean wrapper_signed = response.isSigned();
            boolean force_response_validation = true;			
            // An unsigned artifact response is still treated as signed when the resolution
            // endpoint uses HTTPS, so the inner message is then validated without forcing
            // signature checks. Over plain HTTP, or any scheme other than https, validation of the
            // inner message is forced.
            if (!wrapper_signed)
            {
                String artifactSvcScheme = (new GenericURI(destination)).getScheme();
                boolean artifactHTTPS = "https".equalsIgnoreCase(artifactSvcScheme);
                force_response_validation = !artifactHTTPS;			    
                // Under HTTPS an unsigned wrapper is treated as signed
                if (!force_response_validation) {
                    wrapper_signed = true;
                }
            }
            // Use policy determined above
            if (!response.validate(getMeProvider(),force_response_validation))
            {
                LocalizableMessage lm = new LocalizableMessage((IResourceKeyResolver)getService(),OIDPEndUserResDesc.AUTHCARD_FAILED,OSPRequestContext.getThreadLocal().getLocale());
                throw new CoreException(lm,"Signature validation failed.");
            }
            SAML2Message m = response.getMessage();
            if (m == null) {
                LocalizableMessage lm = new LocalizableMessage((IResourceKeyResolver)getService(),OIDPEndUserResDesc.AUTHCARD_FAILED,OSPRequestContext.getThreadLocal().getLocale());
                throw new CoreException(lm,"No message returned in response.");
            }
            // The wrapper-signed flag is placed in the request context only while the resolved
            // message is processed, and the finally block always removes it, even when processing
            // throws.
            OSPRequestContext os = OSPRequestContext.getThreadLocal();
            try {
                if (os != null) {
                    os.putServiceObject("SAML2Type.wrapperSigned",Boolean.valueOf(wrapper_signed));
                }
                // The resolved message is routed by matching its namespace and local name against
                // the factories for the artifact binding. A message that matches neither is
                // dropped with no audit record and no error.
                XMLBaseFactory<? extends SAML2Request> f_request = getRequestFactory("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact");
                if (f_request.getNamespace().equals(m.getNamespace()) && f_request.getLocalName().equals(m.getLocalName())) {
                    // Cannot impart relay state so do it here
                    ((SAML2Request) m).setRelayState(relayState);
                    processRequest((Q)m);
                    auditReceive(artifactRequest,"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact",XdasOutcome.XDAS_OUT_SUCCESS);
                    // artifact has been processed
                    return;
                }
                XMLBaseFactory<? extends SAML2Response> f_response = getResponseFactory("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact");
                if (f_response.getNamespace().equals(m.getNamespace()) && f_response.getLocalName().equals(m.getLocalName())) {
                    S ms = (S)m;				    				    
                    RelayState rs = handleRelayState(relayState);
                    if (rs.getTarget() != null) {
                        ((SAML2Response) ms).setTarget(rs.getTarget());
                    }
                    processResponse(ms,rs.getAdditionalData());
                    auditReceive(artifactRequest,"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact",XdasOutcome.XDAS_OUT_SUCCESS);
                }
            } finally {
                if (os != null) {
                    os.removeServiceObject("SAML2Type.wrapperSigned");
                }
            }
		} catch (CoreExceptionWithOutcome cewo) {
			auditReceive(artifactRequest,"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact",cewo.getReason());
			processException(cewo);
		} catch (Exception ex) {
			auditReceive(artifactRequest,"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact",XdasOutcome.XDAS_OUT_FAILURE);
			processException(ex);
		}
	}
	
	/**
	 * Send a message in the appropriate binding
	 * @param message the message to be sent
	 * @param relayState the relay state to send with the message
	 * @throws CoreException if cannot send the message for any reason
	 */
	public void sendMessage(SAML2Message message, String relayState)
	throws CoreException
	{
        try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER,Level.FINEST,getService().getLogging())) {
            sendMessage(message,relayState,builder,0);
        }
	}

	/**
	 * Send a message in the appropriate binding
	 * @param message the message to be sent
	 * @param relayState the relay state to send with the message
	 * @param builder for logging
	 * @param indent for log file location
	 * @throws CoreException if cannot send the message for any reason
	 */
	protected void sendMessage(SAML2Message message, String relayState, LogMessageBuilder builder, int indent)
	throws CoreException
	{
		String binding = message.getBinding();
		if (!StringUtil.isDefined(binding)) {
			throw new CoreException("No binding specified for SAML 2.0 "+message.getMessageType()+" message to be sent");
		}
		String destinationURL = message.getEndpointUrl();
		if (!StringUtil.isDefined(destinationURL)) {
			throw new CoreException("No destinationURL specified for SAML 2.0 "+message.getMessageType()+" message to be sent");
		}
		String parm = message.getMessageType();
		try {
		    StringUtil.labelTerse(builder,"Sending SAML 2.0 message",indent);
            StringUtil.toStringTerse(builder,"Binding",binding,indent+1);
            StringUtil.toStringTerse(builder,"URL",destinationURL,indent+1);
            StringUtil.toStringTerse(builder,"Type",parm,indent+1);
            StringUtil.toStringTerse(builder,"Relay state",relayState,indent+1);
		    final AccessPolicy ap;
		    TrustedProvider tp = message.getProvider();
		    if (tp != null) {
		        ap = tp.getAccessPolicy();
		    } else {
		        ap = null;
		    }
		    if (ap != null) {
		        message.setSignatureParameters(tp.getAccessPolicy().getSignatureParameters());
		    }
			// The destination attribute is set for every binding except HTTP-Artifact, where the
			// message is stored and fetched later by artifact resolution instead of being
			// delivered to the endpoint URL.
			if (!"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(binding)){
				message.setDestination(destinationURL);
			}
			Document doc = message.toDocument();
			byte[] bytes = getDocumentBytes(doc);
			if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect".equals(binding)) {
				UriConstructor uri = new GenericURI(destinationURL);
				Collection<String> toSign = new ArrayList<String>(2);
				String msg = Flate.deflateToBase64(bytes);
				uri.addQueryItem(parm,msg);
				toSign.add(parm);
				// The relay state is added and signed even when it is an empty string, because
				// only null is excluded here. The artifact path below skips an empty relay state.
				if (relayState != null) {
					uri.addQueryItem("RelayState",relayState);
					toSign.add("RelayState");
				}
				String resource = message.signQuery(uri,toSign,getSecurityProperties()).toString();
				redirect(resource);
				if (builder.isLoggableTerse()) {
				    appendMessage(builder,indent+1,PROTOCOL,resource,MessageProfile.REDIRECT,doc,relayState);
				}
			} else if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST".equals(binding)) {
				String msg = Base64Util.encode(bytes);
				sendPost(destinationURL,parm,msg,relayState);
				if (builder.isLoggableVerbose()) {
				    appendMessage(builder,indent+1,PROTOCOL,destinationURL,MessageProfile.POST,doc,relayState);
				}
			} else if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(binding)) {
				String artifactEndpointBinding = message.getEndpointBinding();
				// Assumed to use this instance's metadata only
	            StringUtil.labelTerse(builder,"Create artifact",indent+1);
				final IndexedEndpointContainer arls = ((SSODescriptor)getMeProvider().getMetadata()).getArtifactResolutionServices();
				final int index;
				// Endpoint index 1 is chosen only when more than one resolution service exists and
				// the trusted provider uses MUTUAL SOAP security. Otherwise index 0 is used. If tp
				// is null, the non-null ap check is bypassed and the getProviderPolicy call would
				// fail.
				if (arls.size() > 1 && tp.getProviderPolicy().getSecurityMethod() == SoapSecurityMethod.MUTUAL) {
				    index = 1;
				} else {
				    index = 0;
				}
	            StringUtil.toStringVerbose(builder,"Endpoint index",Integer.valueOf(index),indent+2);
				IndexedEndpoint artifactResolutionServiceEndpoint = arls.get("urn:oasis:names:tc:SAML:2.0:bindings:SOAP",index);
				if (artifactResolutionServiceEndpoint == null) {
	                StringUtil.messageTerse(builder,"No SOAP endpoint for artifact resolution is configured for this provider",indent+2);
					throw new IllegalStateException("No SOAP endpoint for artifact resolution in this provider");
				}
				// Without a configured lifetime the artifact lives 120 seconds. For example, a ttl
				// of 120 gives 120000 ms added to the current time.
				final int ttl;
				if (ap instanceof HasArtifactLifetime) {
					ttl = ((HasArtifactLifetime)ap).getArtifactTTL();
				} else {
					ttl = 120;
				}
				long expiration = ttl*1000L+System.currentTimeMillis();
				// This is index of instance's artifact resolution service
				String artifact = createArtifact(artifactResolutionServiceEndpoint.getIndex(),expiration);
                StringUtil.toStringTerse(builder,"Target endpoint binding",artifactEndpointBinding,indent+2);
                StringUtil.toStringTerse(builder,"Artifact",artifact,indent+2);
                StringUtil.toStringLogDateVerbose(builder,"Expiration",expiration,indent+2);
                StringUtil.toStringSizeVerbose(builder,"Message size",bytes.length,indent+2);
				// An artifact cannot itself be delivered by artifact. POST is used unless the
				// policy forbids it and allows Redirect.
				if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(artifactEndpointBinding)) {
					// recursive situation -- use default POST binding for artifact endpoint
					String suggested = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
					if (ap != null && !ap.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
	                    if (ap.isBindingAllowedForArtifact("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
	                    	suggested = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
	                    }
					}
					artifactEndpointBinding = suggested;
				}
				// The serialized message is cached under the artifact string until expiration, and
				// is later resolved from there.
				CachedResource rsrc = new CachedResource(bytes,MediaType.APPLICATION_XML,expiration,true,true);
				getService().getCache().addResource(artifact,rsrc);				
				if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect".equals(artifactEndpointBinding)) {
					GenericURI uri = new GenericURI(destinationURL);
					uri.addQueryItem("SAMLart",artifact);
	                if (StringUtil.isDefined(relayState)) {
	                    uri.addQueryItem("RelayState",relayState);
	                }
	                String targetURI = uri.toString();
	                StringUtil.toString(builder,"Redirect to",targetURI,indent+1);
					redirect(targetURI);
				} else {
				    StringUtil.toString(builder,"POST to",destinationURL,indent+1);
					sendPost(destinationURL,"SAMLart",artifact,relayState);
				}
			}
			auditSend(message,binding,destinationURL,XdasOutcome.XDAS_OUT_SUCCESS);
			return;
		} catch (CoreException | InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
		    if (builder.isLoggable(Level.WARNING)) {
		        StackUtil.logThrowable(builder,"Error sending SAML 2.0 message.",ex,indent+1);
		    } else {
		        StackUtil.logThrowable("Error sending SAML 2.0 message.",ex,getService().getLogging());
		    }
			auditSend(message,binding,destinationURL,XdasOutcome.XDAS_OUT_FAILURE);
			if (ex instanceof CoreException) {
				throw (CoreException)ex;
			}
			throw new CoreException("Error sending SAML 2.0 message: "+ex.getMessage(),ex);
		}
	}

	/**
	 * Obtain serialization of document
	 * @return the document bytes ready to transmit
	 * @throws XmlTransformException
	 */
	private byte[] getDocumentBytes(Document document)
	throws XmlTransformException
	{
	    final byte[] bytes;
	    try (MemoryOutputStream mos = new MemoryOutputStream(2048)) {
	        XMLUtil.documentToStream(document,mos);
	        bytes = mos.toByteArray();
	    }
	    // Debug validation re-parses the serialized bytes with schema validation. Failures are
	    // only logged, and the bytes are returned unchanged.
	    if (isValidateOutgoingMessages()) {
	        try (MemoryInputStream mis = new MemoryInputStream(bytes)) {
	            try {
	                XMLUtil.documentFromInputStream(mis,true);
	            } catch (XmlParseException ex) {
	                try (LogMessageBuilder builder = new LogMessageBuilder(Level.SEVERE,getService().getLogging())) {
	                    StringUtil.messageTerse(builder,"Debug validation of outgoing messages is enabled and a message failed to validate",0);
	                    StackUtil.logThrowable(builder,"Error",ex,1);
	                }
	            }
	        } catch (Throwable ex) {
	            StackUtil.logThrowable("Unexpected error parsing outgoing message",ex,getService().getLogging());
	        }
	    }
	    return bytes;
	}

    /**
     * Create record in audit log of an incoming message
     * @param message
     * @param binding
     * @param outcome
     */
	private void auditReceive(SAML2Message message, String binding, XdasOutcome outcome)
	{
    	NIDPLogging logging = getService().getLogging();
    	XdasTaxonomy ev = XdasTaxonomy.XDAS_AE_CREATE_PEER_ASSOC;
    	// Auditing stops early unless the peer-association event is auditable at FINEST, so none
    	// of the request fields are read otherwise.
    	if (!logging.isAuditable(ev,Level.FINEST)) {
    		return;
    	}
    	String issuer = null;
    	if (message != null && message.getIssuer() != null)
    	{
    		issuer = message.getIssuer().getName();
    	}
    	String localName = (message != null) ? message.getLocalName() : "unknown";
    	String event = "SAMLReceive"+localName;
    	String desc = MessageFormat.format(AUDIT_RECEIVE_MSG_TEMPLATE,localName,(StringUtil.isDefined(issuer) ? issuer : "unknown"),binding);
    	AuditEvent le = logging.buildAuthenticationAudit(ev,Level.FINEST);
    	le.eventLogData(event).eventDescription(desc).protocolName(binding).xdasOutcome(outcome);
    	le.put(FrameworkFields.OSP_FIELD_SERVICEID,getService().getId());
		// This overrides the protocol name set above with the servlet request protocol.
		le .protocolName(getRequest().getProtocol())
	            .initiatorHostOrAddress(getRequest().getRemoteHost())
	            .initiatorSysAddr(getRequest().getRemoteAddr())
	            .initiatorPort(TcpUtil.getPort(getRequest().getProtocol(),getRequest().getRemotePort()))
	            .initiatorSvcComp(issuer);
		le .targetHostOrAddress(getRequest().getServerName())
	            .targetSysAddr(getRequest().getLocalAddr())
	            .targetPort(TcpUtil.getPort(getRequest().getProtocol(),getRequest().getServerPort()));
    	if (getSession() != null)
    	{
            le.put(SessionFields.OIDP_FIELD_SESSIONID,getSession().getImmutableId());
    	}
    	logging.audit(le);
	}

    /**
     * Create record in audit log of an outgoing message
     * @param message
     * @param binding
     * @param endpoint
     * @param outcome
     */
    private void auditSend(SAML2Message message, String binding, String endpoint, XdasOutcome outcome)
    {
        NIDPLogging logging = getService().getLogging();
        XdasTaxonomy ev = XdasTaxonomy.XDAS_AE_CREATE_PEER_ASSOC;
        if (!logging.isAuditable(ev,Level.FINEST)) {
            return;
        }
        OSPRequestContext os = OSPRequestContext.getThreadLocal();
        String initiator;
        if (os != null) {
            initiator = LogEntry.constructHostString(os.getAuditData(),InitiatorFields.FIELD_INITIATORSYSNAME,InitiatorFields.FIELD_INITIATORSYSADDR,InitiatorFields.FIELD_INITIATORPORT);
        } else {
            initiator = "";
        }
        String event = "SAMLSend"+message.getLocalName();
        String desc = MessageFormat.format(AUDIT_SEND_MSG_TEMPLATE,message.getLocalName(),initiator,binding);
        AuditEvent le = logging.buildAuthenticationAudit(ev,Level.FINEST);
        le.eventLogData(event).eventDescription(desc).protocolName(binding).xdasOutcome(outcome);
        le.put(FrameworkFields.OSP_FIELD_SERVICEID,getService().getId());
        GenericURI target = new GenericURI(endpoint);
        le .targetHostOrAddress(target.getHost())
                .targetPort(TcpUtil.getPort(target.getScheme(),target.getPort()));
        if (getSession() != null)
        {
            le.put(SessionFields.OIDP_FIELD_SESSIONID,getSession().getImmutableId());
        }
        logging.audit(le);
    }

	/**
	 * Send a POST form.
	 * The code is actually fairly general-purpose.
	 * @param destinationURL the target endpoint
	 * @param parmName the name of the authentication parameter
	 * @param parmValue the value of the authentication parameter
	 * @param relayState the <code>RelayState</code>
	 */
	private void sendPost(String destinationURL, String parmName, String parmValue, String relayState)
	{
		if (StringUtil.isDefined(parmName) && StringUtil.isDefined(parmValue)) {
			getRequest().setAttribute("parmName",parmName);
			getRequest().setAttribute("parmValue",parmValue);
		}
		getRequest().setAttribute("url",destinationURL);
		if (StringUtil.isDefined(relayState)) {
			getRequest().setAttribute("RelayState",relayState);
		}
		// Request attributes feed the saml2post page. The parameter pair is set only when both the
		// name and the value are defined.
		UIResponder.jspResponse("saml2post");
	}

	/**
	 * Get an IDP card
	 * @return the card
	 * @throws Exception on error
	 */
	protected SAML2IDPAuthenticationCard getIDPCard()
	throws Exception
	{
		AuthenticationCard c = getCard();
		if (c instanceof SAML2IDPAuthenticationCard) {
			return (SAML2IDPAuthenticationCard)c;
		}
		Level level = Level.WARNING;
		LoggableMessage lm = new LoggableMessage("This url for this request included a card id that did not resolve to an IDP card type.",level);
		LocalizableMessage lm2 = new LocalizableMessage((IResourceKeyResolver)getService(),OIDPEndUserResDesc.AUTHCARD_FAILED,OSPRequestContext.getThreadLocal().getLocale());
		throw new CoreException(lm2,lm);
	}

	/**
	 * Get an SP card
	 * @return the card
	 * @throws Exception on error
	 */
	protected SAML2SPAuthenticationCard getSPCard()
	throws Exception
	{
		AuthenticationCard c = getCard();
		if (c instanceof SAML2SPAuthenticationCard) {
			return (SAML2SPAuthenticationCard)c;
		}
		Level level = Level.WARNING;
		LoggableMessage lm = new LoggableMessage("This url for this request included a card id that did not resolve to an SP card type.",level);
		LocalizableMessage lm2 = new LocalizableMessage((IResourceKeyResolver)getService(),OIDPEndUserResDesc.AUTHCARD_FAILED,OSPRequestContext.getThreadLocal().getLocale());
		throw new CoreException(lm2,lm);
	}
	
	/**
	 * Generate a SAML 2.0 artifact representing this <code>endpointIndex</code>
	 * @param endpointIndex the resolution service index in this instance
	 * @param expiration the expiration time in milliseconds
	 * @return the artifact
	 */
	private String createArtifact(int endpointIndex, long expiration)
	{
		// The endpoint index identifies this instance's own resolution service, and the artifact
		// also carries the local provider.
		return new SAML2ArtifactType4(endpointIndex,expiration,getMeProvider()).toArtifact();
	}

	/**
	 * Get the artifact resolver for an artifact
	 * @param artifact the artifact
	 * @return the originating provider
	 */
	private ArtifactResolver getResolverFromArtifact(String artifact)
	throws CoreException
	{
		SAML2Artifact a;
		try {
			a = SAML2Artifact.fromArtifact(artifact);
		} catch (IllegalArgumentException ex) {
			throw new CoreException("Invalid SAML 2.0 artifact",ex);
		}
		// only type 4 artifacts are supported
		if (SAML2Artifact.TYPE_4 != a.getTypeCode()) {
			throw new CoreException("Unsupported SAML 2.0 artifact type 0x"+Integer.toString(a.getTypeCode(),16));
		}
		return new ArtifactResolver((SAML2TrustedProvider)getTrustedProviderFromArtifact(getMeProvider(), ((SAML2ArtifactType4)a).getSourceId()), a.getEndpointIndex());
	}

	/**
	 * Get trusted provider from artifact information
	 * @param provider
	 * @param sourceId
	 * @return the trusted provider
	 * @throws CoreException if the artifact does not map to an entity this provider trusts
	 */
	protected TrustedProvider getTrustedProviderFromArtifact(MeProvider provider, byte[] sourceId)
	throws CoreException
	{
		// The source id is the succinct provider id carried in a type 4 artifact. An unknown id is
		// logged and rejected.
		TrustedProvider tp = provider.getTrustedProviderBySuccinctID(sourceId);
		if (tp == null) {
			getService().getLogging().logWarning("Invalid artifact.");
			throw new CoreException(new LoggableMessageBuilder("Invalid artifact.").level(Level.SEVERE).build());
		}
		return tp;
	}
	
	/**
	 * Special purpose class to associate a metadata and endpoint index
	 * @immutable
	 */
	private static class ArtifactResolver
	{
		private final SAML2TrustedProvider m_provider;
		private final int m_endpointIndex;
		
		/**
		 * Constructor
		 * @param provider
		 * @param endpointIndex
		 */
		private ArtifactResolver(SAML2TrustedProvider provider, int endpointIndex)
		{
			m_provider = provider;
			m_endpointIndex = endpointIndex;
		}
		
		public SAML2TrustedProvider getProvider() { return m_provider; }
		public int getEndpointIndex() { return m_endpointIndex; }
	}

	public String authenticateClient()
	{
		String ap = null;
		
		HttpUtil.HttpAuthorization ha = ServletHttpUtil.getAuthorization(getRequest());
		Map.Entry auth = ha.parseCredentials();
		X509Certificate[] certChain = (X509Certificate[])getRequest().getAttribute("javax.security.request.X509Certificate");
		// Only Basic credentials are examined. The result is the provider id when validation
		// succeeds, otherwise null.
		if (auth != null && "Basic".equalsIgnoreCase((String)auth.getKey())) {
			ap = authenticateClientBasic(ha);
		}
		return ap;
	}

	private String authenticateClientBasic(HttpUtil.HttpAuthorization auth)
	{
		String ap = null;
		
		// Any failure during lookup or validation is logged at trace level and swallowed.
		try (HttpUtil.SecureBasicCredentials cred = HttpUtil.getSecureBasicAuthorization(auth)) {
			SAML2TrustedProvider tp = (SAML2TrustedProvider)getMeProvider().getTrustedEntity(cred.getUsername());
			if (tp != null) {
				tp.getProviderPolicy().validateHttpBasicAuth(this.getRequest());
				ap = tp.getProviderID();
			}
		} catch (Throwable t) {
			getService().getLogging().logTrace("An error occured authenticating a client request using basic authentication" +t);
			return null;
		}
		return ap;
	}

	/** Whether we plan to validate locally generated messages for debugging. */
	private final boolean m_validateOutgoingMessages;

	/** Local entity */
	private final MeProvider m_Me;
	
	/** SAML 2.0 protocol */
	private final SAML2Protocol m_MeDescriptor;
	
	private static final String AUDIT_SEND_MSG_TEMPLATE = "SAML 2.0 send {0} message from {1} using binding {2}.";
	private static final String AUDIT_RECEIVE_MSG_TEMPLATE = "SAML 2.0 receive {0} message from {1} using binding {2}.";
	
	/**
	 * Endpoint constructed locally from a binding and location.
	 */
	public static final class ManufacturedEndpoint
	extends Endpoint
	{
		/**
		 * Constructor
		 * @param location
		 * @param binding
		 */
		public ManufacturedEndpoint(String location, String binding)
		{
			// The element name is fixed as Endpoint and no response location is set.
			super("Endpoint",location,null,binding);
		}
		
		/**
		 * Copy constructor
		 * @param j to copy
		 */
		public ManufacturedEndpoint(ManufacturedEndpoint j)
		{
			super(j);
		}
		
		@Override
		public Endpoint copy()
		{
			return new ManufacturedEndpoint(this);
		}
	}
}
