/*
 * Trusted SP policy for WS-Federation that adds nothing to what it inherits from TrustedSPPolicy.
 */
package internal.osp.oidp.service.wsfed.provider.policy;

import internal.osp.oidp.service.protocol.provider.policy.TrustedSPPolicy;

public class WSFedTrustedSPPolicy extends TrustedSPPolicy
{
    public WSFedTrustedSPPolicy()
    {
        super();
    }
}
