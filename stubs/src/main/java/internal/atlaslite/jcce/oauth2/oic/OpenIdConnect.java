// Replaces outside code: the OpenID Connect helpers of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jws.Base64Url;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * OpenID Connect helpers.
 */
public final class OpenIdConnect
{
    private OpenIdConnect()
    {
    }

    /**
     * The "at_hash" / "c_hash" value of a token (OpenID Connect Core 1.0 section 3.1.3.6): the
     * base64url encoding of the left half of the hash of its ASCII octets, with the hash of the ID
     * token's signature algorithm.
     *
     * @throws NoSuchAlgorithmException The algorithm has no hash.
     */
    public static String calcTokenHash(String jwsAlg, String token) throws NoSuchAlgorithmException
    {
        String hash = JWA.getHashAlgorithm(jwsAlg);
        if (hash == null)
        {
            throw new NoSuchAlgorithmException("No hash for algorithm '" + jwsAlg + "'");
        }
        byte[] digest = MessageDigest.getInstance(hash).digest(token.getBytes(StandardCharsets.US_ASCII));
        return Base64Url.encode(Arrays.copyOf(digest, digest.length / 2));
    }
}
