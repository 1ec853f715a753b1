package internal.osp.oidp.service.saml2.provider;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2TrustedSPPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Identifies extensions specific to SAML for a remote service provider.
 *
 * @see SAML2TrustedProvider
 */
public class SAML2TrustedServiceProvider extends SAML2TrustedProvider
    implements SAML2ServiceProvider, TrustedServiceProvider
{
    /**
     * Creates a SAML trusted provider with the given descriptor
     *
     * @param authService
     * @param providerID
     * @param displayName
     * @param spdescrip
     */
    public SAML2TrustedServiceProvider(
        NIDPAuthenticationService authService, String providerID, String displayName, SPSSODescriptor spdescrip)
    {
        super(authService, 
            providerID,
            displayName,
            spdescrip,
            new SAML2TrustedSPPolicy());
    }

    /** {@inheritDoc} */
    @Override
    public SPSSODescriptor getSPMetadata()
    {
        return (SPSSODescriptor) super.getMetadata();
    }


    /**
     * Gets the authentication source reference ids
     *
     * @return unmodifiable collection of ids
     */
    public Collection<? extends String> getAuthSourceRefIds()
    {
        // This is a read-only view: later calls to setAuthSourceRefIds show through it.
        return Collections.unmodifiableCollection(m_authSourceIds);
    }

    /**
     * Replaces the authentication source reference ids
     *
     * @param authSourceIds
     */
    public void setAuthSourceRefIds(Collection<? extends String> authSourceIds)
    {
        // The ids are copied into the owned list, so the caller's collection can change afterwards
        // without affecting this provider.
        CollectionUtil.copy(m_authSourceIds, authSourceIds);
    }


    /**
     * This starts empty and is never null, so getAuthSourceRefIds always returns a collection.
     */
    private final Collection<String> m_authSourceIds = new ArrayList<>();
}
