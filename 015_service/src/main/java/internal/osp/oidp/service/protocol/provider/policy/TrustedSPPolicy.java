package internal.osp.oidp.service.protocol.provider.policy;

/**
 * The trusted provider policy as applied to service providers.
 */
public class TrustedSPPolicy extends TrustedProviderPolicy
{

}
