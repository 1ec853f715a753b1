package internal.osp.oidp.service.protocol.provider;

/**
 * A service provider that the OIDP hub trusts.
 */
public interface TrustedServiceProvider
{

}
