// Replaces outside code: the client secret key derivation (OpenID Connect Core 1.0 section 10.1/10.2) of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the symmetric key of an algorithm from a client secret: for HMAC signatures the UTF-8
 * octets of the secret; for encryption the left-truncated SHA-256/384/512 hash of those octets
 * (SHA-256 up to 256 bits, SHA-384 up to 384, SHA-512 up to 512).
 */
public final class IdTokenSecretKeyGenerator
{
    private IdTokenSecretKeyGenerator()
    {
    }

    public static SecretKey keyFromSecret(char[] secret, String alg) throws JWAInvalidKeyException
    {
        if (secret == null || secret.length == 0)
        {
            throw new JWAInvalidKeyException("No client secret");
        }
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
        byte[] octets = Arrays.copyOf(encoded.array(), encoded.limit());
        Arrays.fill(encoded.array(), (byte) 0);
        try
        {
            if (JWA.isMacAlgorithm(alg))
            {
                if (octets.length * 8 < JWA.getMinKeySize(alg))
                {
                    throw new JWAInvalidKeyException("Client secret too short for '" + alg + "'");
                }
                return new SecretKeySpec(octets, "Hmac" + JWA.getHashAlgorithm(alg).replace("-", ""));
            }
            if ("dir".equals(alg) || JWA.isAsymmetricKeyAlgorithm(alg)
                || !(JWA.isContentEncryptionAlgorithm(alg) || JWA.isKeyWrappingAlgorithm(alg)))
            {
                throw new JWAInvalidKeyException("No secret key derivation for '" + alg + "'");
            }
            int bits = JWA.getExactKeySize(alg);
            String hash = bits <= 256 ? "SHA-256" : bits <= 384 ? "SHA-384" : "SHA-512";
            byte[] digest = JWA.digest(hash, octets);
            byte[] key = Arrays.copyOf(digest, bits / 8);
            Arrays.fill(digest, (byte) 0);
            return new SecretKeySpec(key, "AES");
        }
        finally
        {
            Arrays.fill(octets, (byte) 0);
        }
    }
}
