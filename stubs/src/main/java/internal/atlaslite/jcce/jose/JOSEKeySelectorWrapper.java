// Replaces outside code: the delegating key selector of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.net.HttpException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * Hands every lookup to a wrapped selector.
 */
public class JOSEKeySelectorWrapper implements JOSEKeySelector
{
    private final JOSEKeySelector m_selector;

    public JOSEKeySelectorWrapper(JOSEKeySelector selector)
    {
        if (selector == null)
        {
            throw new IllegalArgumentException("No key selector");
        }
        m_selector = selector;
    }

    protected JOSEKeySelector getWrapped()
    {
        return m_selector;
    }

    @Override
    public PublicKey getPublicKey(String alg)
    {
        return m_selector.getPublicKey(alg);
    }

    @Override
    public PublicKey getPublicKey(String alg, String keyId)
    {
        return m_selector.getPublicKey(alg, keyId);
    }

    @Override
    public PublicKey getPublicKey(String alg, byte[] x5t256)
    {
        return m_selector.getPublicKey(alg, x5t256);
    }

    @Override
    public PublicKey getPublicKey(String alg, X509Certificate x5c)
    {
        return m_selector.getPublicKey(alg, x5c);
    }

    @Override
    public PublicKey getPublicKey(String alg, PublicKey key)
    {
        return m_selector.getPublicKey(alg, key);
    }

    @Override
    public PrivateKey getPrivateKey(String alg)
    {
        return m_selector.getPrivateKey(alg);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, String keyId)
    {
        return m_selector.getPrivateKey(alg, keyId);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, byte[] x5t256)
    {
        return m_selector.getPrivateKey(alg, x5t256);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, X509Certificate x5c)
    {
        return m_selector.getPrivateKey(alg, x5c);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, PublicKey key)
    {
        return m_selector.getPrivateKey(alg, key);
    }

    @Override
    public SecretKey getSymmetricKey(String alg)
    {
        return m_selector.getSymmetricKey(alg);
    }

    @Override
    public SecretKey getSymmetricKey(String alg, String keyId)
    {
        return m_selector.getSymmetricKey(alg, keyId);
    }

    @Override
    public boolean canRefreshKeys()
    {
        return m_selector.canRefreshKeys();
    }

    @Override
    public boolean refreshKeys() throws HttpException, IOException
    {
        return m_selector.refreshKeys();
    }
}
