package internal.osp.common.crypto;

import java.security.cert.X509Certificate;

/**
 * Describes a public key: the certificate holding it and what it is used
 * for.
 */
public interface HasPublicKeyDescription {
    /**
     * Returns the certificate holding the key.
     *
     * @return certificate
     */
    X509Certificate getCertificate();

    /**
     * Returns what the key is used for.
     *
     * @return use
     */
    KeyUse getUse();
}
