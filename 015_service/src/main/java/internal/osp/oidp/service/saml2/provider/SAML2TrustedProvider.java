package internal.osp.oidp.service.saml2.provider;

import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.HasXmlEncryptionParameters;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.protocol.provider.policy.EntityPolicy;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;

/**
 * Base class that provides basic functionality for SAML-specific trusted providers.
 */
public abstract class SAML2TrustedProvider extends TrustedProvider
{

    /**
     * Creates a SAML trusted provider with the given descriptor and policy
     *
     * @param authService
     * @param providerID
     * @param displayName
     * @param descrip
     * @param trustPolicy
     */
    public SAML2TrustedProvider(
        NIDPAuthenticationService authService,
        String providerID,
        String displayName,
        Descriptor descrip,
        EntityPolicy trustPolicy)
    {
        super(authService, providerID, displayName, descrip, trustPolicy);
    }

    /**
     * Gets meta data describing a trusted SSO provider
     *
     * @return metadata
     */
    public SSODescriptor getSSOMetadata()
    {
        // The cast assumes the subclass supplied an SSODescriptor, which both shown subclasses do.
        return (SSODescriptor) super.getMetadata();
    }


    /**
     * Call this method to indicate that this trusted provider should be treated as a SAML1 provider.
     */
    public void setSAML1Provider()
    {
        // This is one-way: no method clears the SAML1 flag.
        m_SAML1 = true;
    }

    /**
     * Return true if this trusted provider should be treated as a SAML1 provider, false otherwise
     *
     * @return true if this trusted provider should be treated as a SAML1 provider, false otherwise
     */
    public boolean isSAML1Provider()
    {
        return m_SAML1;
    }


    /**
     * Checks whether this provider supports the persistent name identifier format.
     *
     * @return true if federated identities are supported, false otherwise
     */
    public boolean supportsFederatedIdentity()
    {
        boolean supportsFederatedID = false;

        // The SAML1 check must come first, so a SAML1 provider reports false even if its metadata
        // lists the persistent format.
        if (m_SAML1) {
            // SAML1 doesn't support federated IDs, so we're done.
            supportsFederatedID = false;
        }

        else {
            for (String identifierFormat : getSSOMetadata().getNameIDFormats()) {
                // Only an exact, case-sensitive match on the SAML 2.0 persistent NameID format URN
                // counts.
                if (identifierFormat.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent")) {
                    supportsFederatedID = true;
                    break;
                }
            }
        }

        return supportsFederatedID;
    }

    /**
     * Gets the encryption parameters from the access policy, falling back to the
     * protocol level descriptor when there is no access policy.
     */
    public HasXmlEncryptionParameters getEncryptionParameters(final HasSecurityProperties secinfo)
    {
        // The access policy must implement HasXmlEncryptionParameters or this cast throws. The
        // secinfo argument is not used.
        HasXmlEncryptionParameters encryptionParameters = (HasXmlEncryptionParameters)getAccessPolicy();
        // With no access policy, the protocol-level SAML2 descriptor supplies the parameters.
        if (encryptionParameters == null)
            encryptionParameters = (HasXmlEncryptionParameters) getService().getDescriptor(
                SAML2Protocol.getProtocolId());
        return encryptionParameters;
    }

    private boolean m_SAML1 = false;
}
