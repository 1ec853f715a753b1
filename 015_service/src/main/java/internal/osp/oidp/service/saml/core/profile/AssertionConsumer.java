/*
 * Handles a SAML 1.x response that arrives at the local service provider and authenticates the
 * session from it. consumeAssertion picks the response source in a fixed order: a POST-encoded
 * SAMLResponse parameter when the policy allows POST, then a SAMLart artifact when the policy
 * allows artifacts, resolved over SOAP at the issuing provider's artifact resolution service, and
 * otherwise a response stored earlier in the session data. The chosen response goes to
 * SAMLAuthenticationHandler, and the resulting AuthState decides whether the browser is sent to
 * the target, to the application URL, or left as already handled. Every failure is logged and
 * rethrown as a CoreException.
 */
package internal.osp.oidp.service.saml.core.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.protocol.profile.ProtocolProfile;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedIdentityProvider;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.core.assertion.SAMLArtifact;
import internal.osp.oidp.service.saml.core.authentication.SAMLAuthenticationHandler;
import internal.osp.oidp.service.saml.core.pbind.SAMLArtifactProfile;
import internal.osp.oidp.service.saml.core.pbind.SAMLHttpsSoapBinding;
import internal.osp.oidp.service.saml.core.pbind.SAMLPostProfile;
import internal.osp.oidp.service.saml.core.protocol.SAMLPRequest;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml2.provider.SAML2MeServiceProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.policy.SAML2MeSPPolicy;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.logging.Level;

/**
 * The <code>AssertionConsumer</code>
 * <p>Is responsible for handling a SAML 1.x consumer request.
 * <p/>
 */
public class AssertionConsumer extends ProtocolProfile {
    /**
     * Provider used to send the SOAP artifact resolution request.
     */
    private final MeProvider m_meProvider;
    private final SAMLProtocol m_protocol;

    public AssertionConsumer(NIDPAuthenticationService oidpService, NIDPSession session,
                             MeProvider meProvider) {
        super(oidpService, session);
        m_meProvider = meProvider;
        // Resolved once from the session's service and read later for the schema validation
        // setting.
        m_protocol = (SAMLProtocol) session.getService().getDescriptor(SAMLProtocol.getProtocolId());
    }

    protected MeProvider getMeProvider() {
        return m_meProvider;
    }

    protected SAMLProtocol getProtocol() {
        return m_protocol;
    }

    /**
     * Consumes a SAML 1.x response received by POST or artifact and authenticates the session.
     *
     * @param iface
     * @throws Exception
     */

    public void consumeAssertion(CFGOHTTPInterface iface) throws Exception {
        try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {

            SAMLAuthenticationHandler sah = null; // for logging
            try {
                SAMLPResponse responseOUT = null;
                StringUtil.labelTerse(msg, "SAML 1.x assertion consumer", 0);
                // Always removes the stored response from the session data, so it is used at most
                // once even when a POST or artifact takes precedence.
                SAMLPResponse samlPResponse = (SAMLPResponse) getSessionData().removeAuthnResponse();
                SAML2MeServiceProvider meSP = (SAML2MeServiceProvider) getService().getDescriptor(SAMLProtocol.getProtocolId()).
                        getMeSP(iface);
                SAML2MeSPPolicy mePolicy = meSP.getMePolicy();
                String artefact = getRequest().getParameter("SAMLart");
                String encodedResponse = getRequest().getParameter("SAMLResponse");
                String target = getTarget();
                String binding = null;
                // POST is checked first, so a request carrying both parameters is handled as POST
                // when allowed; if the policy forbids POST, an artifact can still be used.
                if (StringUtil.isDefined(encodedResponse) && mePolicy.getAllowSSOPost()) {
                    binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
                    StringUtil.labelTerse(msg, "POST", 1);
                    StringUtil.toStringEllipsisTerse(msg, "Encoded response", encodedResponse, 2);
                    StringUtil.toStringTerse(msg, "Target", target, 2);

                    SAMLPostProfile spp = new SAMLPostProfile(getService(),
                            getSession(),
                            meSP,
                            null);

                    // The profile is created without a trusted provider; acceptPost checks the
                    // encoded response against the local provider ID.
                    responseOUT = spp.acceptPost(encodedResponse,
                            meSP.getProviderID(),
                            getProtocol().isValidateMessagesSchema(),
                            msg, 2);

                    // The confirmation method and target are set on the response so the handler
                    // and the final redirect can use them.
                    responseOUT.setConfirmationMethod(spp.getSSOConfirmationMethod());

                    responseOUT.setTarget(target);
                } else if (StringUtil.isDefined(artefact) && mePolicy.getAllowAnyArtifact()) {
                    binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
                    // Get response from artifact sender.
                    StringUtil.labelTerse(msg, "Artifact", 1);
                    StringUtil.messageTerse(msg, artefact, 2);
                    StringUtil.toStringTerse(msg, "Target", target, 2);

                    // Parse artifact.
                    SAMLArtifact a = SAMLArtifact.parseArtifact(getService(), artefact);

                    // Get trusted provider by the succinct ID.
                    SAML2TrustedIdentityProvider tp = (SAML2TrustedIdentityProvider) meSP.getTrustedProviderBySuccinctID(a.getHexSourceID());

                    // The artifact's source ID must match a trusted provider known to this service
                    // provider.
                    if (tp == null) {
                        throw new CoreException("Invalid issuer: " + a.getHexSourceID());
                    }

                    // Without an artifact resolution URL there is nowhere to send the request, so
                    // processing stops before one is built.
                    if (null == tp.getIDPMetadata().getArtifactResolutionServiceUrl()) {
                        throw new CoreException(("SAML 1.x assertion consumer SOAP endpoint not defined to handle artifact resolution."));
                    }
                    SAMLArtifactProfile p = SAMLArtifactProfile.getInstance(getService(),
                            getSession(),
                            meSP,
                            tp);

                    SAMLPRequest samlpRequestOut = p.genRequest(artefact);

                    // Sends the artifact request to the identity provider's resolution URL and
                    // takes the SOAP reply as the response.
                    responseOUT = SAMLHttpsSoapBinding.getInstance(getMeProvider(),
                            getService(),
                            getSecurityProperties()).
                            sendRequest(tp, samlpRequestOut, tp.getIDPMetadata().getArtifactResolutionServiceUrl(),
                                    getProtocol().isValidateMessagesSchema());

                    responseOUT.setConfirmationMethod(p.getSSOConfirmationMethod());
                    responseOUT.setTarget(target);
                    // SAML 1 non-standard target only.
                } else if (samlPResponse == null) {
                    // Reached only when neither parameter is usable and no response was stored; a
                    // stored response is used with binding left null.
                    throw new CoreException("No binding set at SAML 1.x assertion consumer");
                } else {
                    responseOUT = samlPResponse;
                }
                String contractID = null;
                // A contract ID is read only for a successful status; otherwise the handler gets
                // null.
                if (responseOUT.getStatus().getSuccess()) {
                    TrustedIdentityProvider tp = (TrustedIdentityProvider) responseOUT.getTrustedProvider();
                    contractID = tp.getContractId();
                }

                sah = new SAMLAuthenticationHandler(getService(),
                        contractID,
                        meSP,
                        responseOUT,
                        binding);
                // The handler authenticates the session from the response; its AuthState decides
                // the redirect below.
                AuthState as = sah.execute(getSession(),
                        getSessionData(),
                        getSecurityProperties());

                OSPRequestContext context = OSPRequestContext.getThreadLocal();
                // The return URL is the request interface base URL with the app path appended,
                // plus the session ID when session data exists.
                UriConstructor url = context.getRequestInterfaceBaseUrl(1595);
                url.appendPathComponent("app");

                // Reconstitute with session ID if supplied.
                if (getSessionData() != null)
                    getSessionData().appendIDToUrl(url);

                String returnURL = url.toString();
                // AUTHENTICATED prefers the response target and falls back to the return URL;
                // CANCEL always uses the return URL; HANDLED_REQUEST sends nothing; any other
                // state is treated as failure.
                if (as == AuthState.AUTHENTICATED) {
                    UIResponder.topDisplay((responseOUT.getTarget() != null) ? responseOUT.getTarget() : returnURL);
                } else if (as == AuthState.CANCEL) {
                    UIResponder.topDisplay(returnURL);
                } else if (as != AuthState.HANDLED_REQUEST) {
                    throw new CoreException("User account identification failed.");
                }
            } catch (Throwable t) {
                // Also catches the CoreExceptions thrown above, so each failure reaches the caller
                // wrapped in a new CoreException with the same message.
                StackUtil.logThrowable(msg, "Unexpected error consuming assertion", t, 1);
                CoreException e = new CoreException("Unexpected error consuming assertion", t);
                // The handler logs a failure only when it was created, which is after the response
                // was obtained.
                if (sah != null)
                    sah.logFailure(e);
                throw e;
            }
        }
    }
}
