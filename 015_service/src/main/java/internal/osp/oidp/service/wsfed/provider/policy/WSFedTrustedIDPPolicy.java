/*
 * Trusted IDP policy for WS-Federation that adds nothing to what it inherits from
 * TrustedIDPPolicy.
 */
package internal.osp.oidp.service.wsfed.provider.policy;

import internal.osp.oidp.service.protocol.provider.policy.TrustedIDPPolicy;

public class WSFedTrustedIDPPolicy extends TrustedIDPPolicy
{
    public WSFedTrustedIDPPolicy()
    {
        super();
    }
}
