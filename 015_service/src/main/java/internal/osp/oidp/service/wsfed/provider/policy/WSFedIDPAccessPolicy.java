/*
 * Decides identity persistence for a WS-Federation IDP from one name ID format string, which
 * setFederate stores. Binding aliases are returned unchanged.
 */
package internal.osp.oidp.service.wsfed.provider.policy;

import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.IDPAccessPolicy;

public class WSFedIDPAccessPolicy extends IDPAccessPolicy
{
    private String m_NameIDFormat;

    public WSFedIDPAccessPolicy()
    {
    }

    @Override
    public String mapBindingAlias(String alias)
    {
        return alias;
    }

    public boolean isTemporary()
    {
        // Null counts as temporary, so a policy that was never given a format by setFederate
        // reports true here.
        return (m_NameIDFormat == null) || (m_NameIDFormat.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient"));
    }

    @Override
    public boolean canPersistIdentity(TrustedProvider provider)
    {
        // The constant-first equals keeps a null format from throwing. A null or transient format
        // both give false, and the provider argument is never consulted.
        return ("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent".equals(m_NameIDFormat));
    }

    public void setFederate(String nameIDFormat)
    {
        m_NameIDFormat = nameIDFormat;
    }
}
