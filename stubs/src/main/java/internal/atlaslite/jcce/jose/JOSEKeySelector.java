// Replaces outside code: the key lookup interface of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.net.HttpException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * Finds the key to verify or decrypt a JOSE object with, from what its header names: the key id
 * ("kid"), the SHA-256 certificate thumbprint ("x5t#S256"), the certificate ("x5c"), the public
 * key ("jwk"), or nothing (the default key for the algorithm). Each method returns null when it
 * has no key of the right kind for the algorithm.
 */
public interface JOSEKeySelector
{
    PublicKey getPublicKey(String alg);

    PublicKey getPublicKey(String alg, String keyId);

    PublicKey getPublicKey(String alg, byte[] x5t256);

    PublicKey getPublicKey(String alg, X509Certificate x5c);

    PublicKey getPublicKey(String alg, PublicKey key);

    PrivateKey getPrivateKey(String alg);

    PrivateKey getPrivateKey(String alg, String keyId);

    PrivateKey getPrivateKey(String alg, byte[] x5t256);

    PrivateKey getPrivateKey(String alg, X509Certificate x5c);

    PrivateKey getPrivateKey(String alg, PublicKey key);

    SecretKey getSymmetricKey(String alg);

    SecretKey getSymmetricKey(String alg, String keyId);

    /** True if the keys come from a source that can be fetched again. */
    default boolean canRefreshKeys()
    {
        return false;
    }

    /**
     * Fetches the keys again.
     *
     * @return True if the keys changed.
     */
    default boolean refreshKeys() throws HttpException, IOException
    {
        return false;
    }
}
