// Replaces outside code: the JSON Web Key Set key selector of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.crypto.SecretKey;

/**
 * Selects keys from a JSON web key set: by key id, certificate thumbprint, certificate or public
 * key; without a reference, the first key that suits the algorithm and its use.
 */
public class JWKeySetSelector implements JOSEKeySelector
{
    private final JWKeySet m_keySet;

    public JWKeySetSelector(JWKeySet keySet)
    {
        m_keySet = keySet;
    }

    /** The key set to select from (null when there is none). */
    protected JWKeySet getSelectableKeySet()
    {
        return m_keySet;
    }

    private Collection<? extends JWKey> keys()
    {
        JWKeySet set = getSelectableKeySet();
        return set == null ? Collections.<JWKey>emptyList() : set.getKeys();
    }

    private static boolean suits(JWKey jwk, String alg, Key key)
    {
        if (key == null || !JWA.isKeyFor(alg, key) || (jwk.getAlgorithm() != null && !jwk.getAlgorithm().equals(alg)))
        {
            return false;
        }
        if (JWA.isSignatureAlgorithm(alg))
        {
            return jwk.allows(key instanceof PrivateKey ? "sign" : "verify", "sig");
        }
        if (JWA.isContentEncryptionAlgorithm(alg) || "dir".equals(alg))
        {
            return jwk.allows(key instanceof PublicKey ? "encrypt" : "decrypt", "enc");
        }
        return jwk.allows(key instanceof PublicKey ? "wrapKey" : "unwrapKey", "enc");
    }

    private static Key keyOf(JWKey jwk, Class<? extends Key> type)
    {
        if (type == PublicKey.class)
        {
            return jwk.getPublicKey();
        }
        return type == PrivateKey.class ? jwk.getPrivateKey() : jwk.getSecretKey();
    }

    private <K extends Key> K find(String alg, Class<K> type, String keyId, byte[] thumbprint, X509Certificate cert, PublicKey publicKey)
    {
        byte[] der = null;
        if (cert != null)
        {
            try
            {
                der = cert.getEncoded();
            }
            catch (CertificateEncodingException e)
            {
                return null;
            }
        }
        for (JWKey jwk : keys())
        {
            Key key = keyOf(jwk, type);
            if (!suits(jwk, alg, key))
            {
                continue;
            }
            if (keyId != null && !keyId.equals(jwk.getKeyId()))
            {
                continue;
            }
            if (thumbprint != null && !Arrays.equals(thumbprint, jwk.getCertificateThumbprint_S256()))
            {
                continue;
            }
            if (der != null)
            {
                try
                {
                    if (jwk.getCertChain().isEmpty() || !Arrays.equals(der, jwk.getCertChain().iterator().next().getEncoded()))
                    {
                        continue;
                    }
                }
                catch (CertificateEncodingException e)
                {
                    continue;
                }
            }
            if (publicKey != null && !publicKey.equals(jwk.getPublicKey()))
            {
                continue;
            }
            return type.cast(key);
        }
        return null;
    }

    @Override
    public PublicKey getPublicKey(String alg)
    {
        return find(alg, PublicKey.class, null, null, null, null);
    }

    @Override
    public PublicKey getPublicKey(String alg, String keyId)
    {
        return keyId == null ? null : find(alg, PublicKey.class, keyId, null, null, null);
    }

    @Override
    public PublicKey getPublicKey(String alg, byte[] x5t256)
    {
        return x5t256 == null ? null : find(alg, PublicKey.class, null, x5t256, null, null);
    }

    @Override
    public PublicKey getPublicKey(String alg, X509Certificate x5c)
    {
        return x5c == null ? null : find(alg, PublicKey.class, null, null, x5c, null);
    }

    @Override
    public PublicKey getPublicKey(String alg, PublicKey key)
    {
        return key == null ? null : find(alg, PublicKey.class, null, null, null, key);
    }

    @Override
    public PrivateKey getPrivateKey(String alg)
    {
        return find(alg, PrivateKey.class, null, null, null, null);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, String keyId)
    {
        return keyId == null ? null : find(alg, PrivateKey.class, keyId, null, null, null);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, byte[] x5t256)
    {
        return x5t256 == null ? null : find(alg, PrivateKey.class, null, x5t256, null, null);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, X509Certificate x5c)
    {
        return x5c == null ? null : find(alg, PrivateKey.class, null, null, x5c, null);
    }

    @Override
    public PrivateKey getPrivateKey(String alg, PublicKey key)
    {
        return key == null ? null : find(alg, PrivateKey.class, null, null, null, key);
    }

    @Override
    public SecretKey getSymmetricKey(String alg)
    {
        return find(alg, SecretKey.class, null, null, null, null);
    }

    @Override
    public SecretKey getSymmetricKey(String alg, String keyId)
    {
        return keyId == null ? null : find(alg, SecretKey.class, keyId, null, null, null);
    }
}
