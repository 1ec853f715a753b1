/*
 * Represents the local SAML 2 service provider on top of MeProvider. The policy and metadata
 * stored by the base class are cast back to SAML-specific types. Only SAML2TrustedIdentityProvider
 * entities count as trusted. An introduction token is turned back into a trusted provider by
 * Base64-decoding it into a provider ID, which mirrors
 * SAML2MeIdentityProvider.getIDForIntroduction, where the provider ID is Base64-encoded.
 */
package internal.osp.oidp.service.saml2.provider;

import internal.atlaslite.jcce.util.Base64Util;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.MeServiceProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2MeSPPolicy;

import java.util.Properties;

/**
 * Identifies extensions specific to SAML for an internal service provider.
 */
public class SAML2MeServiceProvider extends MeProvider
    implements SAML2ServiceProvider, MeServiceProvider
{
    /**
     * Instantiates a new SAML2 internal service provider
     *
     * @param authService
     * @param httpIf
     * @param descrip
     */
    public SAML2MeServiceProvider(
        NIDPAuthenticationService authService, CFGOHTTPInterface httpIf, Descriptor descrip)
    {
        // Each instance gets its own new SAML2MeSPPolicy, and callers cannot pass a different
        // policy.
        super(authService, httpIf, descrip, new SAML2MeSPPolicy());
    }

    /**
     * Gets the policy of this service provider
     *
     * @return policy
     */
    public SAML2MeSPPolicy getMePolicy()
    {
        // The cast relies on the base still holding a SAML2MeSPPolicy; any other policy type would
        // throw ClassCastException here.
        return (SAML2MeSPPolicy) super.getPolicy();
    }

    /** {@inheritDoc} */
    @Override
    public SPSSODescriptor getSPMetadata()
    {
        // The constructor accepts any Descriptor, so this cast throws ClassCastException unless an
        // SPSSODescriptor was passed in.
        return (SPSSODescriptor) super.getMetadata();
    }

    /** {@inheritDoc} */
    @Override
    protected TrustedProvider loadTrustedEntity(
        final String providerID, final Properties sp)
    {
        // Returns null for every provider ID and property set.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isTrustedEntityType(Entity entity)
    {
        // Rejects service providers and attribute providers.
        return (entity instanceof SAML2TrustedIdentityProvider);
    }

    /** {@inheritDoc} */
    @Override
    public Entity getTrustedProviderFromIntroToken(final String providerID)
    {
        Entity provider;
        try {
            // new String(byte[]) uses the platform default charset to turn the decoded bytes into
            // the provider ID that is looked up.
            provider = getTrustedProvider(new String(Base64Util.decode(providerID)));
        }
        catch (Exception e) {
            // Any failure, whether malformed Base64 or a failed lookup, yields null instead of
            // propagating.
            provider = null;
        }
        return provider;
    }

}
