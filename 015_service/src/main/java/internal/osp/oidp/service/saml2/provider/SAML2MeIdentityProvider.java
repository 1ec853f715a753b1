package internal.osp.oidp.service.saml2.provider;

import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2MeIDPPolicy;

import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Extensions specific to SAML for an internal identity provider.
 */
public class SAML2MeIdentityProvider extends MeProvider
    implements SAML2IdentityProvider, MeIdentityProvider
{
    /**
     * Instantiates a new SAML2 identity provider
     *
     * @param authService
     * @param httpIf
     * @param policy
     * @param descrip
     */
    public SAML2MeIdentityProvider(
        NIDPAuthenticationService authService, CFGOHTTPInterface httpIf, SAML2MeIDPPolicy policy, Descriptor descrip)
    {
        // The policy is handed on to MeProvider, and getMePolicy relies on it being a
        // SAML2MeIDPPolicy.
        super(authService, httpIf, descrip, policy);
    }

    /**
     * Gets the policy of this identity provider
     *
     * @return policy
     */
    public SAML2MeIDPPolicy getMePolicy()
    {
        // The cast holds because the only constructor passes a SAML2MeIDPPolicy to the superclass.
        return (SAML2MeIDPPolicy) super.getPolicy();
    }

    /** {@inheritDoc} */
    @Override
    public IDPSSODescriptor getIDPMetadata()
    {
        // The cast assumes the descriptor given at construction is an IDPSSODescriptor; any other
        // descriptor type fails here with ClassCastException.
        return (IDPSSODescriptor) super.getMetadata();
    }


    /** {@inheritDoc} */
    @Override
    public boolean isHandleEmptySLORequest()
    {
        return m_handleEmptySLORequest;
    }

    /**
     * Sets whether empty SLO requests from this IDP should be handled
     *
     * @param handleEmptySLORequest
     */
    public void setHandleEmptySLORequest(boolean handleEmptySLORequest)
    {
        this.m_handleEmptySLORequest = handleEmptySLORequest;
    }

    /** {@inheritDoc} */
    @Override
    protected TrustedProvider loadTrustedEntity(final String providerID, Properties sp)
    {
        // This provider loads no trusted entity by ID and always returns null.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isTrustedEntityType(Entity entity)
    {
        // Only SAML2TrustedServiceProvider entities count as trusted partners of this identity
        // provider.
        return (entity instanceof SAML2TrustedServiceProvider);
    }

    /** {@inheritDoc} */
    @Override
    public String getIDForIntroduction()
    {
        String introID;
        try {
            // The intro ID is the Base64 form of the provider ID bytes in the platform default
            // charset. SAML2MeServiceProvider.getTrustedProviderFromIntroToken undoes it with the
            // same charset.
            introID = Base64Util.encode(getProviderID().getBytes());
        }
        catch (Exception e) {
            // Any failure, including a null provider ID, gives a null intro ID instead of an
            // exception.
            introID = null;
        }

        return introID;
    }


    /**
     * Locates a TrustedProvider from those that have registered with
     * this internal identity provider, matching the supplied certificate.
     *
     * @param cert to be matched
     * @return provider with the matching certificate (if one exists), else null
     */
    public SAML2TrustedServiceProvider getTrustedProviderBySigningCert(
        X509Certificate cert)
    {
        // This is a linear scan over every trusted entity and every signing certificate. The first
        // match wins, so two providers that share a certificate resolve to whichever comes first.
        for (Entity entity : getTrustedEntities()) {
            if (entity instanceof SAML2TrustedServiceProvider) {
                SAML2TrustedServiceProvider provider = (SAML2TrustedServiceProvider)entity;
                for (X509Certificate trustedCert :
                     provider.getSPMetadata().getSigningCertificates()) {
                    // The match is X509Certificate.equals, which compares encoded certificates,
                    // not subject names.
                    if (trustedCert.equals(cert)) {
                        return provider;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Empty SLO requests are handled unless this is cleared.
     */
    private boolean m_handleEmptySLORequest = true;

    /** {@inheritDoc} */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel)
    {
        StringBuilder sb = super.buildString(builder, indentLevel);

        StringUtil.toString(
            sb, "Handle empty SLO request", isHandleEmptySLORequest(), indentLevel + 1);

        return sb;
    }
}
