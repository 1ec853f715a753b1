package internal.osp.framework.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * Creates key pairs (a certificate and its private key) for key stores.
 */
public interface HasKeyPairCreation {
    /**
     * Creates a key pair.
     *
     * @return certificate and private key
     * @throws GeneralSecurityException if the key pair cannot be created
     */
    Map.Entry<? extends Certificate, ? extends PrivateKey> createKeyPair() throws GeneralSecurityException;
}
