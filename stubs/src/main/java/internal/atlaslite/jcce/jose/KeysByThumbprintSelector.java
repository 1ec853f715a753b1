// Replaces outside code: the certificate-thumbprint key selector of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jwa.JWA;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Selects keys by the SHA-256 thumbprint of their certificate ("x5t#S256").
 */
public class KeysByThumbprintSelector extends NullKeySelector
{
    /** Orders byte arrays by content (unsigned, then by length), for maps keyed by thumbprints. */
    public static final Comparator<byte[]> THUMBPRINT_COMPARATOR = new Comparator<byte[]>()
    {
        @Override
        public int compare(byte[] a, byte[] b)
        {
            return Arrays.compareUnsigned(a, b);
        }
    };

    private final Map<byte[], Key> m_keys = new TreeMap<byte[], Key>(THUMBPRINT_COMPARATOR);

    /**
     * @param keys {thumbprint, public or private key}
     */
    public KeysByThumbprintSelector(Map<byte[], ? extends Key> keys)
    {
        m_keys.putAll(keys);
    }

    @Override
    public PublicKey getPublicKey(String alg, byte[] x5t256)
    {
        Key key = x5t256 == null ? null : m_keys.get(x5t256);
        return key instanceof PublicKey && JWA.isKeyFor(alg, key) ? (PublicKey) key : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alg, byte[] x5t256)
    {
        Key key = x5t256 == null ? null : m_keys.get(x5t256);
        return key instanceof PrivateKey && JWA.isKeyFor(alg, key) ? (PrivateKey) key : null;
    }
}
