/*
 * Wraps an AttributeAuthorityDescriptor as an Entity for a remote attribute authority. The Entity
 * base stores the metadata, with null as the second argument, and the getter casts it back.
 */
package internal.osp.oidp.service.saml2.provider;

import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.saml2.provider.metadata.AttributeAuthorityDescriptor;

/**
 * Identifies extensions specific to SAML for a remote attrProvider.
 *
 * @see SAML2TrustedProvider
 */
public class SAML2TrustedAttrProvider extends Entity
{
    public SAML2TrustedAttrProvider(AttributeAuthorityDescriptor authorityMetadata)
    {
        super(authorityMetadata, null);
    }
    
    public AttributeAuthorityDescriptor getAuthorityMetadata()
    {
        return (AttributeAuthorityDescriptor) getMetadata();
    }
}
