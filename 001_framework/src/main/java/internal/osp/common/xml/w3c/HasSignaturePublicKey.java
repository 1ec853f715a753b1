package internal.osp.common.xml.w3c;

import java.security.PublicKey;
import java.util.Collections;

import org.apache.xml.security.keys.KeyInfo;

/**
 * Something (a provider's metadata) holding the public keys that verify
 * its signatures.
 */
public interface HasSignaturePublicKey {
    /**
     * An instance without keys.
     */
    HasSignaturePublicKey NULL_INSTANCE = new HasSignaturePublicKey() {
        // With no keys and no key match, verifying a signature against this instance always
        // returns false.
        @Override
        public Iterable<? extends PublicKey> getSignatureKeys() {
            return Collections.<PublicKey>emptyList();
        }

        @Override
        public int getKeysEpoch() {
            // The keys never change, so the epoch stays 0.
            return 0;
        }

        @Override
        public PublicKey getSignatureKey(KeyInfo keyInfo) {
            return null;
        }
    };

    /**
     * Returns the public keys that verify signatures.
     *
     * @return keys
     */
    Iterable<? extends PublicKey> getSignatureKeys();

    /**
     * Returns a number that changes whenever the keys change.
     *
     * @return keys epoch
     */
    int getKeysEpoch();

    /**
     * Locates the public key whose private key made a signature, from the
     * signature's key information.
     *
     * @param keyInfo key information of the signature
     * @return the key, or <code>null</code> if none of the signer's keys
     *         matches
     */
    PublicKey getSignatureKey(KeyInfo keyInfo);
}
