package internal.osp.oidp.service.saml2.provider.policy;

import internal.osp.oidp.service.protocol.provider.policy.TrustedSPPolicy;

/**
 * SAML2 trusted service provider policy.
 *
 */
public class SAML2TrustedSPPolicy extends TrustedSPPolicy {
}
