/*
 * Declares one method that maps an introduction token string to an Entity.
 */
package internal.osp.oidp.service.protocol.provider;

/**
 * Service provider functions.
 */
public interface MeServiceProvider
{

    public abstract Entity getTrustedProviderFromIntroToken(String introductionToken);

}
