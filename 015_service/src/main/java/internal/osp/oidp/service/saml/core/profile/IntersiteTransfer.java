package internal.osp.oidp.service.saml.core.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.profile.Profile;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.authentication.card.SAMLSPAuthenticationCard;
import internal.osp.oidp.service.saml.core.assertion.SAMLNameIdentifier;
import internal.osp.oidp.service.saml.core.authentication.SAMLAuthentication;
import internal.osp.oidp.service.saml.core.pbind.SAMLArtifactProfile;
import internal.osp.oidp.service.saml.core.pbind.SAMLPostProfile;
import internal.osp.oidp.service.saml2.provider.SAML2MeIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2MeIDPPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAMLSPAccessPolicy;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;

import java.util.Collection;
import java.util.logging.Level;

/**
 * Runs Intersite Transfer Profile responder
 *
 */
public class IntersiteTransfer extends Profile {

    /**
     * Create new ITP flow
     * 
     * @param service
     * @param session
     */
    public IntersiteTransfer(NIDPAuthenticationService service, NIDPSession session) {
        super(service, session);
    }
    
    /**
     * Start ITP processing
     * @throws CoreException 
     */
    @SuppressWarnings("null")
    public void transfer() throws CoreException {
        
        // Both are read before the try block, so a missing target or a card that is not an SP card
        // fails with its own exception rather than the generic "Intersite Transfer error" wrapper.
        String target = getTarget();
        SAMLSPAuthenticationCard card = getSPCard();
        
        try {
            SAML2MeIdentityProvider idP = (SAML2MeIdentityProvider) getService()
                    .getDescriptor(SAMLProtocol.getProtocolId()).getMeIDP(card.getMeProvider().getProviderInterface());
            
            // A null provider or a provider without an access point policy stops the transfer
            // before any target validation or assertion is sent.
            SAML2TrustedServiceProvider provider = (SAML2TrustedServiceProvider) idP.getTrustedEntity(card.getProviderID());
            SAMLSPAccessPolicy policy;
            if (provider == null || (policy = (SAMLSPAccessPolicy) provider.getAccessPointPolicy(card.getProviderID())) == null)
                throw new CoreException("No provider or an invalid provider is specified.");

            // The validated target is what gets sent, and the transfer-service policy check
            // below is given that same validated target.
            String validatedTarget = validateTarget(getService(), target);
            policy.validateTransferService(getService(), getRequest(), getSession(), getSession().getRoles(), card, provider.getProviderID(), validatedTarget);

            // An authenticated session is required before anything is sent
            NIDPAuthnContext authnContext = getSession().getConsumedAuthentications().getUnsolicitedContext(true);
            // The lookup is asked for the unsolicited context; without one, nothing is sent to the
            // provider.
            if (null == authnContext) throw new CoreException("An authenticated session is required.");
            
            AuthClassType auth = authnContext.getContext().getAuthClassType();
            String authClass = null;
            if (null != auth) {
                SAMLProtocol samlProtocol = (SAMLProtocol) getService().getDescriptor(SAMLProtocol.getProtocolId());
                // Only the first protocol class mapped for the authentication class is used; with
                // no mapping the result stays null and falls back to unspecified.
                authClass = (String) CollectionUtil.getFirst(samlProtocol.getProtocolClasses(auth));
            }
            
            // use unspecified if no mapping found
            if (null == authClass) authClass = "urn:oasis:names:tc:SAML:1.0:am:unspecified";
            
            // transmit appropriate profile
            SAMLNameIdentifier nameIdentifier;              
            // Artifact binding takes priority when both are allowed; if neither is usable the call
            // throws and nothing is sent.
            if (useArtifactBinding(idP.getMePolicy(), provider)) {
                SAMLArtifactProfile artifactProfile = SAMLArtifactProfile.getInstance(getService(), getSession(), idP, provider);
                artifactProfile.sendArtifact(validatedTarget, authClass, getAuthnAttributes(provider));
                nameIdentifier = artifactProfile.getNameIdentifier();
            } else { 
                SAMLPostProfile postProfile = SAMLPostProfile.getInstance(getService(), getSession(), idP, provider);
                postProfile.sendPost(validatedTarget, authClass, getAuthnAttributes(provider));
                nameIdentifier = postProfile.getNameIdentifier();
            }

            // Add a temporary identity to the principal and associate the provided info with it so SLO can get done.
            NIDPIdentity identity = new NIDPIdentity(
                getService(), nameIdentifier != null ? nameIdentifier.getName() : null, provider.getProviderID(),
                "Format",
                "Qualifier",
                getSession().getImmutableId(), provider.getProviderID(), "saml",
                true
            );
            // The identity is temporary and only exists to tie this transfer to the session for
            // single logout; its name may be null when the profile produced no name identifier.
            identity.setTemporary(true);       
            getSession().getPrincipal().addIdentity(identity, true);
            
            // Set the provided data
            SAMLAuthentication samlAuth = new SAMLAuthentication(getService(), false, identity, provider.getProviderID(), idP.getProviderInterface());
            
            // Add the authentication we consumed to the SAMLAuthentication's authn context list
            samlAuth.addAuthnContext(authnContext);
            
            // The provided authentication is recorded only after a successful send, so a failed
            // send leaves the session without it.
            getSession().setProvidedAuthentication(samlAuth, getSecurityProperties());
        } catch (Throwable e) {
            // Every failure, including the CoreExceptions thrown above, is rewrapped here as a
            // severe loggable error.
            throw new CoreException(new LoggableMessage("Intersite Transfer error", Level.SEVERE), e);
        }
    }
    

    /**
     * Super getCard is OK, but we have to be an SP card
     * 
     * @return
     * @throws CoreException
     */
    protected SAMLSPAuthenticationCard getSPCard() throws CoreException {
        // Any other card type, including null, falls through to the exception below, which carries
        // both a log message and a localized end-user message.
        AuthenticationCard card = getCard();
        if (card instanceof SAMLSPAuthenticationCard)
            return (SAMLSPAuthenticationCard) card;

        LoggableMessage exceptionMessage = new LoggableMessage("This url for this request included a card id that did not resolve to an SP card type.", Level.WARNING);
        LocalizableMessage uiMessage = new LocalizableMessage((IResourceKeyResolver) getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, OSPRequestContext.getThreadLocal().getLocale());
        throw new CoreException(uiMessage, exceptionMessage);
    }
    
    /**
     * Determines whether the artifact binding or the post binding is used.
     * 
     * @param mePolicy
     * @param provider
     * @return true for artifact binding, false for post binding
     */
    private boolean useArtifactBinding(SAML2MeIDPPolicy mePolicy, SAML2TrustedServiceProvider provider) throws Exception {
        // The access policy is cast without a check; a provider with a different policy type fails
        // with ClassCastException.
        SAMLSPAccessPolicy policy = (SAMLSPAccessPolicy) provider.getAccessPolicy();

        // get the consumer service endpoints
        SPSSODescriptor metadata = provider.getSPMetadata();
        // An undefined response profile allows either binding; a defined one restricts to the
        // matching binding only.
        Endpoint artifactAcs = metadata.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact");

        // identity provider policy allow artifact binding transmitted assertions
        if (!StringUtil.isDefined(policy.getResponseProfile()) || "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(policy.getResponseProfile())) {
            // he must have an artifact endpoint or this truly isn't possible at all
            if (mePolicy.getAllowAnyArtifact() && null != artifactAcs) return true;
        }
        
        // Reached when artifact is not allowed by the IdP policy, not permitted by the response
        // profile, or the SP has no artifact endpoint.
        Endpoint postAcs = metadata.getAssertionConsumerServiceEndpoint("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

        // identity provider policy allow post binding transmitted assertions
        if (!StringUtil.isDefined(policy.getResponseProfile()) || "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST".equals(policy.getResponseProfile())) {
            // he must have an SSO post endpoint or this truly isn't possible at all
            if (mePolicy.getAllowSSOPost() && null != postAcs) return false;
        }

        // unsupported
        throw new CoreException("No binding available or set for profile.");
    }
    
    /**
     * Get the authentication attributes configured for the provider
     * 
     * @param provider
     * @return
     * @throws Exception
     */
    private Collection<? extends String> getAuthnAttributes(SAML2TrustedServiceProvider provider) throws Exception {
        // Returns whatever attribute set the provider's access policy holds; it is passed straight
        // to the artifact or post profile.
        return provider.getAccessPolicy().getAuthAttrs();
    }

}
