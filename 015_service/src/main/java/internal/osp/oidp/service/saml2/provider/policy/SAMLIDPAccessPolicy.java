package internal.osp.oidp.service.saml2.provider.policy;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2Constants;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.IDPSessionAccessPolicy;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

/**
 * SAML IDP Access Policy.
 *
 */
public class SAMLIDPAccessPolicy extends IDPSessionAccessPolicy {
    private String m_SAML1ContractUri;
    private boolean m_EncryptIdentifier = false;
    private boolean m_SAML1;

    @Override
    public String mapBindingAlias(final String sAlias) {
        // get binding from alias
        String sBinding = SAML2Constants.ALIAS_TO_BINDING.get(sAlias);

        // An alias with no known binding is passed through unchanged, so a full binding URI maps
        // to itself.
        if (!StringUtil.isDefined(sBinding)) {
            sBinding = sAlias;
        }

        return sBinding;
    }

    // ENCRYPTION

    /**
     * Turn on encryption of principal name identifiers.
     *
     * @param bEncrypt True to encrypt principal name identifiers.
     */
    public void setEncryptIdentifier(final boolean bEncrypt) {
        m_EncryptIdentifier = bEncrypt;
    }

    /**
     * Whether principal name identifiers are encrypted.
     *
     * @return true If principal name identifiers should be encrypted.
     */
    public boolean getEncryptIdentifier() {
        return m_EncryptIdentifier;
    }

    public String getSAML1ContractUri() {
        // An unset or empty contract URI falls back to the anyauthentication contract. The setter
        // stores empty input in a way that triggers this fallback.
        return m_SAML1ContractUri != null ? m_SAML1ContractUri : "/uri/anyauthentication";
    }

    public void setSAML1ContractUri(final String sUri) {
        m_SAML1ContractUri = StringUtil.notEmpty(sUri);
    }

    /**
     * There is no way to clear this flag. Once set, identity persistence stays off for this
     * policy.
     */
    public void setSAML1() {
        m_SAML1 = true;
    }

    @Override
    public boolean canPersistIdentity(final TrustedProvider provider) {
        // Identities are never persisted when speaking SAML 1.1.

        if (m_SAML1) {
            return false;
        }

        // The casts assume every card is a SAML2 IDP card and the provider is a SAML2 trusted
        // provider. Any other type throws ClassCastException. The first card that qualifies
        // returns true, and no cards means false.
        for (final AuthenticationCard card : provider.getAuthenticationCards()) {
            final String sNameIDFormat = ((SAML2IDPAuthenticationCard) card).getNameIDFormat();

            // A persistent identifier can always be persisted.

            if ("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent".equals(sNameIDFormat)) {
                return true;
            }

            // An unspecified identifier can be persisted if the provider
            // supports federated identity.

            if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(sNameIDFormat)
                    && ((SAML2TrustedProvider) provider).supportsFederatedIdentity()) {
                return true;
            }
        }

        return false;
    }
}
