// Replaces outside code: the PKCE (RFC 7636) helpers of an OAuth2 client library, written from its callers.
package internal.atlaslite.jcce.oauth2.client.util;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.jws.Base64Url;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Proof Key for Code Exchange: code verifiers and their challenges.
 */
public final class PKCEUtil
{
    private static final String       UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    private static final SecureRandom RANDOM     = new SecureRandom();

    private PKCEUtil()
    {
    }

    /**
     * A random code verifier of unreserved characters.
     *
     * @param length The length, clamped to 43..128 (RFC 7636 section 4.1).
     */
    public static String generateVerifier(int length)
    {
        int n = Math.max(43, Math.min(128, length));
        StringBuilder verifier = new StringBuilder(n);
        for (int i = 0; i < n; i++)
        {
            verifier.append(UNRESERVED.charAt(RANDOM.nextInt(UNRESERVED.length())));
        }
        return verifier.toString();
    }

    /**
     * The code challenge of a verifier: base64url(hash(ASCII(verifier))), or the verifier itself
     * for NONE ("plain").
     */
    public static String createChallenge(String verifier, HashAlgorithm algorithm) throws NoSuchAlgorithmException
    {
        if (algorithm == null || algorithm == HashAlgorithm.NONE)
        {
            return verifier;
        }
        return Base64Url.encode(MessageDigest.getInstance(algorithm.getName()).digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }
}
