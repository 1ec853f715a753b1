/*
 * Builds an HMAC-signed ID token and parses it back, checking that a token signed with a shared
 * secret is accepted only when its key id matches the client. build sets the claims and signing
 * parameters and serializes the token compactly. parse reads it with a key selector that returns
 * the given public or symmetric key for every lookup and an algorithm filter that admits all, so
 * only the token's own validation decides.
 */
package internal.osp.oidp.service.oauth2.oic.idtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.SignedJWTHeader;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * ID tokens built the way the token endpoint builds them and read back the way id_token_hint is read.
 */
class OSPIdTokenTest
{
    /**
     * Expiry is ten minutes after issue, so the token is still valid when parsed at once; both the
     * audience and the client claim are client-1.
     */
    private static String build(String alg, Key signingKey, String keyId, String subject) throws Exception
    {
        OSPIdToken idToken = OSPIdTokenFactory.getNewInstance().newInstance(subject);
        long now = System.currentTimeMillis();
        idToken.getClaims().setIssuer("https://idp.example/osp/a/t1/auth/oauth2");
        idToken.getClaims().setIssuedAt(now);
        idToken.getClaims().setAudience("client-1");
        idToken.getClaims().setExpiration(now + 600_000L);
        idToken.getClaims().setNetIQVersion(1);
        idToken.getClaims().setNetIQAuthSourceId("filesource");
        idToken.getClaims().setNetIQPrincipalUniqueId("guid-42");
        idToken.getClaims().setNetIQPrincipalEncoding(new byte[] { 1, 2, 3 });
        idToken.getClaims().setNetIQClientId("client-1");
        // Sets the algorithm and key used to sign; the key id is then put on the header reached
        // through the same signature.
        idToken.getSignature().setSigningParameters(alg, signingKey);
        ((SignedJWTHeader) (Object) idToken.getSignature().getHeader()).setKeyId(keyId);
        return idToken.getCompactSerialization();
    }

    /**
     * Every private-key lookup returns null, so only tokens the given public or symmetric key can
     * verify are read.
     */
    private static OSPIdToken parse(String serialized, PublicKey publicKey, SecretKey secretKey) throws Exception
    {
        JOSEKeySelector keys = new JOSEKeySelector()
        {
            public PublicKey getPublicKey(String alg) { return publicKey; }
            public PublicKey getPublicKey(String alg, String keyId) { return publicKey; }
            public PublicKey getPublicKey(String alg, byte[] x5t256) { return publicKey; }
            public PublicKey getPublicKey(String alg, X509Certificate x5c) { return publicKey; }
            public PublicKey getPublicKey(String alg, PublicKey key) { return publicKey; }
            public PrivateKey getPrivateKey(String alg) { return null; }
            public PrivateKey getPrivateKey(String alg, String keyId) { return null; }
            public PrivateKey getPrivateKey(String alg, byte[] x5t256) { return null; }
            public PrivateKey getPrivateKey(String alg, X509Certificate x5c) { return null; }
            public PrivateKey getPrivateKey(String alg, PublicKey key) { return null; }
            public SecretKey getSymmetricKey(String alg) { return secretKey; }
            public SecretKey getSymmetricKey(String alg, String keyId) { return secretKey; }
        };
        // The filter alg -> true admits every algorithm, leaving acceptance to the token's own
        // checks.
        return OSPIdTokenFactory.getNewInstance().newInstance(serialized, alg -> true, keys);
    }

    @Test
    void macSignedIdTokenMustNameItsClientAsKeyId() throws Exception
    {
        // A 32-byte ASCII secret, the 256 bits an HS256 key needs at the least.
        SecretKey secret = new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "HmacSHA256");

        // No public key is needed because the token is signed with the shared secret.
        OSPIdToken accepted = parse(build("HS256", secret, "client-1", "alice"), null, secret);
        assertEquals("alice", accepted.getClaims().getSubject());

        // Same secret, subject and claims, so only the key id differs, and client-2 is not the
        // token's client.
        String otherKeyId = build("HS256", secret, "client-2", "alice");
        JWValidationException refused = assertThrows(JWValidationException.class, () -> parse(otherKeyId, null, secret));
        // The message is checked too, so the refusal must come from the key-id rule and not from
        // another validation failure.
        assertTrue(refused.getMessage().contains("symmetric key identifier does not match client identifier"), refused.getMessage());
    }
}
