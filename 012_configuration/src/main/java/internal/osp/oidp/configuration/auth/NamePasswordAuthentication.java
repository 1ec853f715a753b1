package internal.osp.oidp.configuration.auth;

/**
 * Settings of a method that takes a name and a password.
 */
public interface NamePasswordAuthentication extends PrincipalSelection, PrincipalAuthentication
{
    /**
     * Retrieves the effective maximum name length: {@link Integer#MAX_VALUE} when no positive maximum is set.
     */
    int getEffectiveMaxPrincipalNameLen();

    /**
     * Indicates whether the password is kept in the session for later use (such as single sign-on to applications).
     */
    boolean isCachePassword();
}
