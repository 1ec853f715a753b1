package internal.osp.framework;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.osp.framework.configuration.PasswordLoader;

/**
 * Helpers for the passwords of configured keys and secrets.
 */
public final class OSPTrustUtil {
    private OSPTrustUtil() {
    }

    /**
     * Returns a configured password: the configured value is an alias
     * resolved by the password loader when there is one, otherwise the
     * password itself.
     *
     * @param password configured value; may be <code>null</code>
     * @param loader   password loader; may be <code>null</code>
     * @return password holder (empty for a <code>null</code> value); the
     * caller closes it
     */
    public static PasswordHolder getPassword(String password, PasswordLoader loader) {
        if (password == null) {
            // A null value yields an empty holder rather than null, so callers can always close
            // the result.
            return new PasswordHolder(new char[0]);
        }
        if (loader != null) {
            char[] loaded = loader.getPassword(password);
            // A null from the loader means the value is no alias, so it is taken as the password
            // itself.
            if (loaded != null) {
                return new PasswordHolder(loaded);
            }
        }
        return new PasswordHolder(password.toCharArray());
    }
}
