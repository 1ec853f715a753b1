package internal.osp.oidp.service.saml2.provider;

import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;

/**
 * Extensions specific to SAML for a remote identity provider.
 *
 * @see IDPSSODescriptor
 */
public interface SAML2IdentityProvider {
    /**
     * Gets metadata describing a trusted IDP
     *
     * @return metadata
     */
    IDPSSODescriptor getIDPMetadata();


    /**
     * Indicates whether this provider may send empty logout requests.
     *
     * @return <code>true</code> if empty SLO requests from this IDP should be
     * handled
     */
    boolean isHandleEmptySLORequest();
}
