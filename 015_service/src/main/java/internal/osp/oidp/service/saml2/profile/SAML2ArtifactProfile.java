/*
 * Resolves SAML 2.0 artifacts over SOAP only, and rejects the non-SOAP request and response paths
 * by throwing. processSOAPRequest parses the ArtifactResolve first as the local service provider;
 * if no trusted provider results, it parses it again as the local identity provider for the
 * current request interface. It then authenticates the SOAP client, validates the request and
 * removes the cached message stored under the artifact. That lookup is retried once a second, as
 * the policy's cluster wait allows, while the service, tenant and context keep running. A private
 * cached XML message is reparsed by root element, and the result is wrapped in an ArtifactResponse
 * with a success or request-denied status, signed according to the provider's policy.
 */
package internal.osp.oidp.service.saml2.profile;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPContext.OSPComponentState;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.saml2.HasArtifactLifetime;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.cache.CachedResource;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;
import internal.osp.oidp.service.saml2.protocol.SAML2ArtifactResolveRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2ArtifactResponse;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnResponse;
import internal.osp.oidp.service.saml2.protocol.SAML2LogoutRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2LogoutResponse;
import internal.osp.oidp.service.saml2.protocol.SAML2Message;
import internal.osp.oidp.service.saml2.protocol.SAML2Response;
import internal.osp.oidp.service.saml2.protocol.SAML2SolicitedAuthnRequest;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAML2ArtifactProfile extends SAML2Profile<SAML2ArtifactResolveRequest, SAML2Response>
{
	public SAML2ArtifactProfile(NIDPAuthenticationService service, MeProvider me) {
		super(service, me);
	}
	
	/**
	 * Static test on the root element, usable before any profile instance exists.
	 */
	public static boolean isProfileRequest(Element root) {
		return SAML2PConstants.QNAME_ARTIFACT_REQUEST.matches(root);
	}
	
	@Override
	protected String getXMLRequestName() {
		return "ArtifactResolve";
	}

	@Override
	protected String getXMLResponseName() {
		return "ArtifactResponse";
	}

	@Override
	protected XMLBaseFactory<? extends SAML2ArtifactResolveRequest> getRequestFactory(String id) {
		return SAML2ArtifactResolveRequest.getFactory(getMeProvider(), getService(), getSecurityProperties());
	}

	@Override
	protected XMLBaseFactory<? extends SAML2Response> getResponseFactory(String destination) {
		// Every response built by this factory is an authentication response for the given
		// destination.
		return SAML2AuthnResponse.getFactory(getMeProvider(), destination, getService(), getSecurityProperties());
	}

	/**
	 * processRequest is not supported here because we only support processing via SOAP.
	 * 
	 * @param request the request
	 */
	@Override
	protected boolean processRequest(SAML2ArtifactResolveRequest request) throws Exception {
		throw new UnsupportedOperationException("Requests only processed via SOAP");
	}

	/**
	 * processResponse is not supported here because we only support processing via SOAP.
	 * 
	 * @param response the response
	 */
	@Override
	protected boolean processResponse(SAML2Response response, Map<? extends String, ? extends String> params) throws Exception {
		throw new UnsupportedOperationException("Responses only processed via SOAP");
	}

	@Override
	public Document processSOAPRequest(Element root) throws CoreRequestException {
		final QName requestName = XMLUtil.getQName(root);
		
		if (SAML2PConstants.QNAME_ARTIFACT_REQUEST.matches(requestName)) {
			try {
				// The first attempt treats this endpoint as the service-provider side of the
				// current provider interface.
				MeProvider meSP = getProtocolDescriptor().getMeSP(getMeProvider().getProviderInterface());
				XMLBaseFactory<? extends SAML2ArtifactResolveRequest> factory = SAML2ArtifactResolveRequest.getFactory(meSP, getService(), getSecurityProperties());
				SAML2ArtifactResolveRequest request = null;
				TrustedProvider tp = null;
				
				// A parse failure or an unknown provider leaves tp null instead of throwing, so
				// the identity-provider attempt below still runs.
				try {
					request = factory.newInstance(root);
					tp = meSP.getTrustedProvider(request.getProviderID());
				} catch (Exception e) {
					// This might happen if we're sent an ArtifactResolve for the IdP endpoint.
				}

				if (tp == null) {
					// The second attempt uses the identity-provider side for the interface taken
					// from the thread-local request context.
					meSP = getProtocolDescriptor().getMeIDP(OSPRequestContext.getThreadLocal().getRequestInterface());
					factory = SAML2ArtifactResolveRequest.getFactory(meSP, getService(), getSecurityProperties());
					
					try {
						request = factory.newInstance(root);
						tp = meSP.getTrustedProvider(request.getProviderID());
					} catch (Exception e) {
						// swallow
					}
				}

				AccessPolicy policy = null;

				// The policy stays null when no trusted provider was found, and in that case no
				// signature parameters are set on the response.
				if (tp != null) {
					policy = tp.getAccessPointPolicy(request.getProviderID());
				}

				SAML2Message message = null;
				boolean failed = (tp == null);

				if (!failed) {
					final boolean tlsOK;
				
					try (LogMessageBuilder bldrLog = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
						StringUtil.labelDebug(bldrLog, "Artifact Profile SOAP message", 0);
						// The TLS client-authentication result is passed negated into validate, so
						// the flag given to validate is true when TLS authentication did not
						// succeed.
						tlsOK = authenticateSOAPClient(tp, bldrLog, 1);
					}
					
					failed = !request.validate(meSP, !tlsOK);

					if (!failed) {
						int waitRetries = 0;
						
						// The wait stays 0 unless the policy exposes an artifact lifetime, and
						// then only one cache lookup is made.
						if (policy instanceof HasArtifactLifetime) {
							waitRetries = ((HasArtifactLifetime)policy).getClusterArtifactWait();
						}

						CachedResource data;

						do {
							/*
							 * Remove the item from the cache. The consuming SP will only get one attempt
							 * at this anyway.
							 */
							data = getService().getCache().removeResource(request.getArtifact());
							
							if (data == null && getService().getLogging().isLoggableFiner()) {
								try (LogMessageBuilder bldrLog = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
									StringUtil.labelTerse(bldrLog, "Requested artifact not found", 0);
									StringUtil.toStringTerse(bldrLog, "Artifact", request.getArtifact(), 1);
									
									if (waitRetries > 0) {
										StringUtil.messageTerse(bldrLog, "Waiting 1 second before retrying", 1);
										StringUtil.toStringVerbose(bldrLog, "Number of retries left", waitRetries, 1);
									} else {
										StringUtil.messageTerse(bldrLog, "Returning empty resolution", 1);
									}
								}
							}

							// The post-decrement tests the value before lowering it. A cluster
							// wait of 3 gives three removeResource calls, and each miss is
							// followed by a one-second sleep while retries remain.
							if (data == null && waitRetries-- > 0) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									// Clears the interrupt flag, and zeroing the retries ends the
									// loop at its next test.
									Thread.interrupted();
									waitRetries = 0; // don't expect to come back around
								}
							}
						} while (data == null && waitRetries > 0 && 
								getService().getState() != OSPComponentState.STATE_STOPPED &&
								getService().getTenant().getState() != OSPComponentState.STATE_STOPPED &&
								OSPContext.getOSPContext().getState() != OSPComponentState.STATE_STOPPED);
						
						// Only a cached entry typed as XML and flagged private becomes a message.
						// Any other entry, or none at all, leaves message null, and the response
						// still reports success with nothing resolved.
						if (data != null && MediaType.APPLICATION_XML == data.getMediaType() && data.isOspPrivate()) {	
							// There are well-known private data in the cache only used for Artifact profile.
							Document messageDocument;
							
							try (MemoryInputStream mis = new MemoryInputStream(data.getValue())) {
								messageDocument = XMLUtil.documentFromInputStream(mis, false);
							}
	
							final Element messageAsElement = messageDocument.getDocumentElement();
							message = getMessageFactory(messageAsElement).newInstance(messageAsElement);
						}
					}
				}

				// A failure here means either no trusted provider or a failed validation. Any
				// message is discarded and the status below becomes request-denied.
				if (failed) {
					message = null;
				} else {
					/*
					 * Set up the signature hint on the assertions based on how the
					 * protocol policy is set.
					 */
					if (message instanceof SAML2AuthnResponse && policy instanceof SAML2SPAccessPolicy) {
						final Iterator<? extends SAML2Assertion> itr = ((SAML2AuthnResponse)message).getAssertions().iterator();
						SAML2Assertion assertion;
						
						while (itr.hasNext()) {
							assertion = itr.next();
							assertion.setSignAssertion(((SAML2SPAccessPolicy)policy).isSignAssertion());
						}
					}
				}

				// The response is addressed to the requesting provider and carries the request's
				// id.
				final SAML2ArtifactResponse response = new SAML2ArtifactResponse(message, meSP, request.getProviderID(), request.getId(), getService(), getSecurityProperties());
				response.setProvider(meSP, request.getProviderID());
				
				if (!failed) {
					response.setStatusSuccess();
				} else {
					response.setStatusErrorRequestDenied();
				}

				if (policy != null) {
					response.setSignatureParameters(policy.getSignatureParameters());
				}

				return(response.toDocument());
			} catch (CoreRequestException e) {
				throw e;
			} catch (Throwable t) {
				StackUtil.logThrowable("Error processing SAML 2.0 artifact resolve request", t, getService().getLogging());
				return (null);
			}
		}

		// Reached only when the root element is not an ArtifactResolve.
		throw new IllegalStateException("Unexpected content for artifact resolve endpoint");
	}
	
	/**
	 * Chooses a factory by the cached message's root element. It handles four message types, all
	 * built with a null destination, and throws for any other root.
	 */
	private XMLBaseFactory<? extends SAML2Message> getMessageFactory(Element root) {
		if (SAML2PConstants.QNAME_RESPONSE.matches(root)) {
			return (SAML2AuthnResponse.getFactory(getMeProvider(), null, getService(), getSecurityProperties()));
		} else if (SAML2PConstants.QNAME_AUTHN_REQUEST.matches(root)) {
			return (SAML2SolicitedAuthnRequest.getFactory(getMeProvider(), null, getService(), getSecurityProperties()));
		} else if (SAML2PConstants.QNAME_LOGOUT_REQUEST.matches(root)) {
			return (SAML2LogoutRequest.getFactory(getMeProvider(), null, getService(), getSecurityProperties()));
		} else if (SAML2PConstants.QNAME_LOGOUT_RESPONSE.matches(root)) {
			return (SAML2LogoutResponse.getFactory(getMeProvider(), null, getService(), getSecurityProperties()));
		} 

		throw new IllegalStateException("Unhandled message type for cached artifact message " + String.valueOf(XMLUtil.getQName(root)));
	}
}
