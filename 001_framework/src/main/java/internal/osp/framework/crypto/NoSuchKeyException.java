package internal.osp.framework.crypto;

import java.security.GeneralSecurityException;

/**
 * Thrown when a tenant has no key for a key reference and algorithm.
 */
public class NoSuchKeyException extends GeneralSecurityException {
    private static final long serialVersionUID = 1L;

    private final int m_keyRefId;
    private final String m_algorithm;

    /**
     * Constructor.
     *
     * @param keyRefId  key reference (index)
     * @param algorithm algorithm of the key
     */
    public NoSuchKeyException(int keyRefId, String algorithm) {
        // The message names both the algorithm and the reference, because the same reference
        // number can exist for keys of different algorithms.
        super("No " + algorithm + " key with reference " + keyRefId);
        m_keyRefId = keyRefId;
        m_algorithm = algorithm;
    }

    public int getKeyRefId() {
        return m_keyRefId;
    }

    public String getAlgorithm() {
        return m_algorithm;
    }
}
