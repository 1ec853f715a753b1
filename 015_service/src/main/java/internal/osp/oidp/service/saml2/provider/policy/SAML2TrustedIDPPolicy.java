package internal.osp.oidp.service.saml2.provider.policy;

import internal.osp.oidp.service.protocol.provider.policy.TrustedIDPPolicy;

/**
 * SAML 2 trusted identity provider policy.
 *
 */
public class SAML2TrustedIDPPolicy extends TrustedIDPPolicy {
}
