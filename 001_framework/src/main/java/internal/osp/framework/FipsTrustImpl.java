package internal.osp.framework;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.framework.configuration.schema.CFGOSystemHasKeyStores;

import java.io.File;

/**
 * Trust in FIPS mode: key stores are of the FIPS (BCFKS) type.
 */
public class FipsTrustImpl extends TrustImpl {
    /**
     * System property holding the password of FIPS key stores.
     */
    public static final String FIPS_PASSWORD_PROPERTY = "internal.osp.framework.fips-password";

    /**
     * Constructor.
     *
     * @param config  configuration
     * @param baseDir directory against which relative store paths resolve
     * @throws CoreException if a store cannot be loaded
     */
    public FipsTrustImpl(CFGOSystemHasKeyStores config, File baseDir) throws CoreException {
        super(config, baseDir);
    }

    @Override
    protected String getDefaultKeyStoreType() {
        // BCFKS is the Bouncy Castle FIPS key store type.
        return "BCFKS";
    }

    /**
     * Returns the password protecting keys in FIPS key stores (from the
     * system property {@link #FIPS_PASSWORD_PROPERTY}).
     *
     * @return password holder (empty when the property is not set); the
     * caller closes it
     */
    public static PasswordHolder getFipsPassword() {
        String password = System.getProperty(FIPS_PASSWORD_PROPERTY);
        // An unset property gives an empty password rather than null, so callers always get a
        // holder to close.
        return new PasswordHolder(password == null ? new char[0] : password.toCharArray());
    }
}
