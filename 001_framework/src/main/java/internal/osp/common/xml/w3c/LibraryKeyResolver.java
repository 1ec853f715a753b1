package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.crypto.KeyLibrary;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Finds the private keys that may decrypt XML encrypted for a tenant: its
 * current and aged decryption keys, from its key library.
 */
public class LibraryKeyResolver {
    /**
     * Aliases of the decryption keys, current first.
     */
    private static final String[] DECRYPTION_ALIASES = {
        "internal.osp.framework.enc-pk", "internal.osp.framework.enc-pk-aged"};

    private final KeyLibrary m_keys;

    /**
     * Constructor.
     *
     * @param keys key library
     */
    public LibraryKeyResolver(KeyLibrary keys) {
        m_keys = keys;
    }

    /**
     * Returns the decryption keys, current first.
     *
     * @return keys present in the library
     */
    public Collection<Key> getDecryptionKeys() {
        // An alias without a key is skipped, so the result may be empty. Decryption then fails
        // with "Unable to decrypt" and no cause. Callers try the keys in this order.
        Collection<Key> keys = new ArrayList<>();
        for (String alias : DECRYPTION_ALIASES) {
            Key key = m_keys.getKey(alias);
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }
}
