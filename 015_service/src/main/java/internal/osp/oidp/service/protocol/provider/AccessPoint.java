/*
 * Holds, in two final fields set once, an access policy and an affiliation flag; TrustedProvider
 * creates these per provider ID and returns them from its access point lookups.
 */
package internal.osp.oidp.service.protocol.provider;

import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;

/**
 * Internal model object for access point.
 */
public class AccessPoint
{

    private final AccessPolicy m_Policy;
    private final boolean m_Affiliation;

    /**
     * Both arguments are stored as given, so a null policy is kept and later returned as null.
     */
    public AccessPoint(AccessPolicy policy, boolean isAffiliation)
    {
        this.m_Policy = policy;
        this.m_Affiliation = isAffiliation;
    }

    public AccessPolicy getPolicy() {
        return m_Policy;
    }

    public boolean isAffiliation() {
        return m_Affiliation;
    }

}
