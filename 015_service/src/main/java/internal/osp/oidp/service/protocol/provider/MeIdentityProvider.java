/*
 * Declares one method that yields an introduction identifier string.
 */
package internal.osp.oidp.service.protocol.provider;

/**
 * Identity provider functions.
 */
public interface MeIdentityProvider
{

    public abstract String getIDForIntroduction();

}
