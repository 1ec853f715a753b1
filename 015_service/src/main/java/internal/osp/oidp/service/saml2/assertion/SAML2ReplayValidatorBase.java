/*
 * Detects reuse of a SAML assertion by building a key from the issuer plus the assertion ID and
 * looking it up in the service's cache. A key that is already present is rejected; otherwise the
 * key is recorded until the assertion expires. Subclasses pass the service and the MeProvider to
 * the constructor and then call checkReplay, and the provider resolves the issuer to a trusted
 * provider's ID.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

/**
 * A base handler for SAML {@link SAML2Assertion} objects.
 */
abstract class SAML2ReplayValidatorBase {
    private final MeProvider  m_meProvider;

    private final NIDPAuthenticationService m_service;

    protected SAML2ReplayValidatorBase(final NIDPAuthenticationService service, final MeProvider meProvider) {
        m_service       = service;
        m_meProvider    = meProvider;
    }

    protected MeProvider getMeProvider() {
        return m_meProvider;
    }

    protected NIDPAuthenticationService getService() {
        return m_service;
    }

    /**
     * Indicates if the assertion has already been used.
     *
     * @param  assertion The assertion.
     * @param  bindingKey the binding key.
     *
     * @throws CoreException If the assertion has already been used.
     */
    protected void checkReplay(final SAML2Assertion assertion, final String bindingKey)
        throws CoreException {
        // Assertions that arrive over the HTTP-Artifact binding return early and are neither
        // checked nor recorded.
        if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(bindingKey)) {
            return;
        }
        String       issuerName = assertion.getIssuer().getName();
        // When the issuer name finds a trusted provider, that provider's ID replaces the raw name
        // in the key. For example, provider ID "idpA" and assertion ID "_42" give the key
        // "idpA_42".
        TrustedProvider trusted = getMeProvider().getTrustedProvider(assertion.getIssuer().getName());
        if (trusted != null) {
            issuerName = trusted.getProviderID();
        }
        String assertionId = issuerName + assertion.getId();

        // The lookup runs before the key is recorded, so the first use passes and a second use
        // with the same key throws.
        if (getService().getCache().isReplay(assertionId)) {
            LocalizableMessage msg = new LocalizableMessage(
                getService(),
                OIDPEndUserResDesc.SECURITY_TOKEN_INVALID
            );
            throw new CoreException(msg, "An attempt was made to replay an assertion.");
        }

        // A NotOnOrAfter of 0 counts as unset, and the first non-zero value found in the subject
        // confirmations' data is used instead. If no value is found, the key is not stored.
        long dateOnOrAfter = assertion.getConditions().getNotOnOrAfter();
        if (dateOnOrAfter == 0 && assertion.getSubject() != null) {
            for (SAML2SubjectConfirmation confirmation :
                assertion.getSubject().getSubjectConfirmation()) {
                SAML2SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                if (data != null) {
                    dateOnOrAfter = data.getNotOnOrAfter();
                    if (dateOnOrAfter != 0) {
                        break;
                    }
                }
            }
        }

        if (dateOnOrAfter > 0) {
            getService().getCache().addForAntiReplay(assertionId, dateOnOrAfter);
        }
    }

}
