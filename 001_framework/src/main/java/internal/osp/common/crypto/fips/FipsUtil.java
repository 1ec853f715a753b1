package internal.osp.common.crypto.fips;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * FIPS mode: whether it is on (system property
 * <code>internal.osp.fips</code>), and loading of FIPS (BCFKS) key stores.
 */
public final class FipsUtil {
    /**
     * System property turning FIPS mode on.
     */
    public static final String FIPS_MODE_PROPERTY = "internal.osp.fips";
    /**
     * Type of FIPS key stores.
     */
    public static final String FIPS_KEY_STORE_TYPE = "BCFKS";

    private static final FipsUtil INSTANCE = new FipsUtil();

    private FipsUtil() {
    }

    /**
     * Returns the instance.
     *
     * @return instance
     */
    public static FipsUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns whether FIPS mode is on.
     *
     * @return <code>true</code> in FIPS mode
     */
    public boolean isFipsMode() {
        // The property is read on every call, so changing it at runtime takes effect. It is on
        // only when the value is "true", ignoring case.
        return Boolean.getBoolean(FIPS_MODE_PROPERTY);
    }

    /**
     * Loads a FIPS key store.
     *
     * @param file     key store file
     * @param password key store password
     * @return key store
     * @throws IOException              if the file cannot be read
     * @throws GeneralSecurityException if the store cannot be loaded
     */
    public KeyStore getFipsKeyStore(File file, char[] password) throws IOException, GeneralSecurityException {
        // A provider supplying the BCFKS type must be registered, or this throws
        // KeyStoreException.
        KeyStore keyStore = KeyStore.getInstance(FIPS_KEY_STORE_TYPE);
        // The file is closed even when load throws.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            keyStore.load(in, password);
        }
        return keyStore;
    }
}
