// Replaces outside code: the JSON Web Key (RFC 7517) helpers of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwk;

import java.security.PublicKey;

/**
 * JSON Web Key helpers.
 */
public final class JWK
{
    private JWK()
    {
    }

    /**
     * The key id of a public key: its RFC 7638 JWK thumbprint (SHA-256, base64url), or null for a
     * key type JWK does not cover.
     */
    public static String getKeyId(PublicKey key)
    {
        if (key == null)
        {
            return null;
        }
        try
        {
            return new JWKey(key, false).getJKT();
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
