package internal.osp.oidp.service.protocol.provider.policy;

/**
 * Policy for trusted identity providers.
 */
public abstract class TrustedIDPPolicy extends TrustedProviderPolicy {
}
