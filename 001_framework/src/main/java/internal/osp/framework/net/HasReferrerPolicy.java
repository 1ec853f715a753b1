package internal.osp.framework.net;

import internal.atlaslite.jcce.net.ReferrerPolicy;

/**
 * Something with a referrer policy for the pages it returns.
 */
public interface HasReferrerPolicy {
    /**
     * Returns the referrer policy.
     *
     * @return policy, or <code>null</code> for none
     */
    ReferrerPolicy getReferrerPolicy();
}
