package internal.osp.oidp.configuration.auth;

/**
 * Configuration that supplies the user name itself instead of asking for it.
 */
public interface HasFixedUsername
{
    /**
     * Retrieves the user name this method uses instead of asking the user for one.
     */
    String getFixedUsername();
}
