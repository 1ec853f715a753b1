package internal.osp.oidp.service.saml2.provider;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2TrustedIDPPolicy;

/**
 * Identifies extensions specific to SAML for a remote identity provider.
 *
 * @see SAML2TrustedProvider
 */
public class SAML2TrustedIdentityProvider extends SAML2TrustedProvider
    implements SAML2IdentityProvider, TrustedIdentityProvider
{
    /**
     * This stays null until setAttrProvider is called, and isAttrProvider reports whether it has
     * been set.
     */
    private SAML2TrustedAttrProvider m_AttrProvider;
    /**
     * Empty SLO requests are handled unless this is cleared, the same default as
     * SAML2MeIdentityProvider.
     */
    private boolean m_handleEmptySLORequest = true;
    private String m_contractId;

    public SAML2TrustedIdentityProvider(
        NIDPAuthenticationService authService, String providerID, String displayName, IDPSSODescriptor idpSSODescrip)
    {
        // Every instance gets a new SAML2TrustedIDPPolicy.
        super(authService, providerID, displayName, idpSSODescrip, new SAML2TrustedIDPPolicy());
    }

    /** {@inheritDoc} */
    @Override
    public IDPSSODescriptor getIDPMetadata()
    {
        // The cast holds because the constructor takes only an IDPSSODescriptor.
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

    /**
     * Sets the AttrProvider
     *
     * @param attrProvider provider described by AttrProvider metadata
     */
    public void setAttrProvider(SAML2TrustedAttrProvider attrProvider)
    {
        m_AttrProvider = attrProvider;
    }

    /**
     * Gets the AttrProvider
     */
    public SAML2TrustedAttrProvider getAttrProvider()
    {
        return m_AttrProvider;
    }

    /**
     * Checks to see if the AttrProvider has been established
     */
    public boolean isAttrProvider()
    {
        // True once any non-null attribute provider has been set; setting null clears it again.
        return (m_AttrProvider != null);
    }

    /** {@inheritDoc} */
    @Override
    public String getContractId()
    {
        return m_contractId;
    }

    @Override
    public void setContractId(final String contractId)
    {
        // The value is passed through StringUtil.notEmpty before it is stored, and the result is
        // kept as is.
        this.m_contractId = StringUtil.notEmpty(contractId);
    }
}
