// Replaces outside code: the empty key selector of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * A key selector without keys; subclasses override the lookups they support.
 */
public class NullKeySelector implements JOSEKeySelector
{
    public static final NullKeySelector INSTANCE = new NullKeySelector();

    @Override
    public PublicKey getPublicKey(String alg)
    {
        return null;
    }

    @Override
    public PublicKey getPublicKey(String alg, String keyId)
    {
        return null;
    }

    @Override
    public PublicKey getPublicKey(String alg, byte[] x5t256)
    {
        return null;
    }

    @Override
    public PublicKey getPublicKey(String alg, X509Certificate x5c)
    {
        return null;
    }

    @Override
    public PublicKey getPublicKey(String alg, PublicKey key)
    {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alg)
    {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alg, String keyId)
    {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alg, byte[] x5t256)
    {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alg, X509Certificate x5c)
    {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alg, PublicKey key)
    {
        return null;
    }

    @Override
    public SecretKey getSymmetricKey(String alg)
    {
        return null;
    }

    @Override
    public SecretKey getSymmetricKey(String alg, String keyId)
    {
        return null;
    }
}
