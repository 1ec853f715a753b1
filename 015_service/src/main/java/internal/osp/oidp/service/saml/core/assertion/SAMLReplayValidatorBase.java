package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.cache.Cache;
import internal.osp.oidp.service.protocol.provider.MeProvider;

/**
 * Shared base for replay validators; it holds the service and local provider used by checkReplay.
 */
class SAMLReplayValidatorBase {

    // STATE =============================================================================

    /** The service to use. */
    private final NIDPAuthenticationService m_service;

    /** The local provider to use. */
    private final MeProvider m_localProvider;

    // CONSTRUCTION ======================================================================

    /**
     * Create a validation instance.
     * @param service The service to use.
     * @param localProvider The local provider to use.
     */
    protected SAMLReplayValidatorBase(
            final NIDPAuthenticationService service,
            final MeProvider localProvider) {
        m_service = service;
        m_localProvider = localProvider;
    }

    // PROTECTED SUPPORT =================================================================

    /**
     * Get the service to use.
     * @return The service to use.
     */
    protected NIDPAuthenticationService getService() {
        return m_service;
    }

    /**
     * Get the local provider to use.
     * @return The local provider to use.
     */
    protected MeProvider getLocalProvider() {
        return m_localProvider;
    }

    /**
     * Reject the assertion if it is being replayed.
     * @param assertion The assertion to check.
     * @param protocolBinding The protocol binding that was used.  No anti-replay check
     * is made if the protocol binding is HTTP-Artifact.
     * @exception CoreException If the assertion is being replayed.
     */
    protected void checkReplay(final SAMLAssertion assertion, final String protocolBinding)
            throws CoreException {
        // If artifact-binding, we skip this replay check.
        if (!"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(protocolBinding)) {
            // Anti-replay protection.
            final Cache cache = getService().getCache();
            // The key is issuer and assertion ID joined with no separator, so two different pairs
            // can produce the same string. For example, "ab"+"c" and "a"+"bc" both give "abc".
            final String key = assertion.getIssuer() + assertion.getAssertionID();
            // The first sighting of a key is recorded; any later sighting before it expires is
            // rejected.
            if (cache.isReplay(key)) {
                throw new CoreException("Assertion is being replayed.");
            } else {
                // The entry is cached until the assertion's NotOnOrAfter; an assertion without
                // conditions has no expiry and is not recorded.
                if (assertion.getConditions() != null) {
                    cache.addForAntiReplay(key, assertion.getConditions().getNotOnOrAfter());
                }
            }
        }
    }
}
