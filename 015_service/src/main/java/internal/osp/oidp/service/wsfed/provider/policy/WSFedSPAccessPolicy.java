/*
 * Fixes the identifier rules for a WS-Federation SP: persistent identifiers are allowed, transient
 * ones are refused, and identity is never persisted. It reports a SAML 1.0 assertion token type
 * and carries a name extraction pattern that its caller sets.
 */
package internal.osp.oidp.service.wsfed.provider.policy;

import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;

public class WSFedSPAccessPolicy extends SPAccessPolicy
{
    private String m_nameExtractionPattern;

    public WSFedSPAccessPolicy()
    {
        super();
    }

    @Override
    public boolean allowPersistentIdentifier()
    {
        return true;
    }

    @Override
    public boolean allowTransientIdentifier()
    {
        return false;
    }

    @Override
    public String mapBindingAlias(String alias)
    {
        return alias;
    }

    public String getTokenType()
    {
        return "urn:oasis:names:tc:SAML:1.0:assertion";
    }

    @Override
    public boolean canPersistIdentity(TrustedProvider provider)
    {
        // Returns false whatever the provider. The IDP-side policy instead decides from its name
        // ID format.
        return false;
    }

    public String getNameExtractionPattern()
    {
        // Stays null until setNameExtractionPattern is called, since no default is supplied.
        return m_nameExtractionPattern;
    }

    public void setNameExtractionPattern(String nameExtractionPattern)
    {
        m_nameExtractionPattern = nameExtractionPattern;
    }
}
