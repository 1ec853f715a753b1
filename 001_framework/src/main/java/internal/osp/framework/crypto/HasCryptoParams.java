package internal.osp.framework.crypto;

/**
 * Crypto parameters of a channel (which keys protect its messages).
 */
public interface HasCryptoParams {
    /**
     * Returns the reference of the encryption key.
     *
     * @return key reference
     */
    int getEncryptionKeyRefId();

    /**
     * Returns the reference of the MAC key.
     *
     * @return key reference
     */
    int getMacKeyRefId();
}
