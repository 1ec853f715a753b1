// Replaces outside code: the one-key selector of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jwa.JWA;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * Returns its one key for every lookup where the key suits the algorithm, whatever the header
 * names. Without a key it finds nothing; subclasses then override the lookups they support.
 */
public class SingleKeySelector implements JOSEKeySelector
{
    private final Key m_key;

    public SingleKeySelector()
    {
        this(null);
    }

    public SingleKeySelector(Key key)
    {
        m_key = key;
    }

    protected Key getKey()
    {
        return m_key;
    }

    private <K> K select(String alg, Class<K> type)
    {
        return type.isInstance(m_key) && JWA.isKeyFor(alg, m_key) ? type.cast(m_key) : null;
    }

    @Override
    public PublicKey getPublicKey(String alg)
    {
        return select(alg, PublicKey.class);
    }

    @Override
    public PublicKey getPublicKey(String alg, String keyId)
    {
        return select(alg, PublicKey.class);
    }

    @Override
    public PublicKey getPublicKey(String alg, byte[] x5t256)
    {
        return select(alg, PublicKey.class);
    }

    @Override
    public PublicKey getPublicKey(String alg, X509Certificate x5c)
    {
        return select(alg, PublicKey.class);
    }

    @Override
    public PublicKey getPublicKey(String alg, PublicKey key)
    {
        return select(alg, PublicKey.class);
    }

    @Override
    public PrivateKey getPrivateKey(String alg)
    {
        return select(alg, PrivateKey.class);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, String keyId)
    {
        return select(alg, PrivateKey.class);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, byte[] x5t256)
    {
        return select(alg, PrivateKey.class);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, X509Certificate x5c)
    {
        return select(alg, PrivateKey.class);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, PublicKey key)
    {
        return select(alg, PrivateKey.class);
    }

    @Override
    public SecretKey getSymmetricKey(String alg)
    {
        return select(alg, SecretKey.class);
    }

    @Override
    public SecretKey getSymmetricKey(String alg, String keyId)
    {
        return select(alg, SecretKey.class);
    }
}
