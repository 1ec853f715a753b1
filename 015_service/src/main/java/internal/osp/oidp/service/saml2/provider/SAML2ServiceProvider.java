package internal.osp.oidp.service.saml2.provider;

import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;

/**
 * Extensions specific to SAML for a remote service provider.
 *
 * @see SPSSODescriptor
 */
public interface SAML2ServiceProvider {
    /**
     * Gets meta data describing a service provider
     *
     * @return service provider meta data
     */
    SPSSODescriptor getSPMetadata();
}
