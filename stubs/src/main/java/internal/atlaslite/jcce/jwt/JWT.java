// Replaces outside code: the JSON Web Token interface (RFC 7519) of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jose.JOSE;
import internal.atlaslite.jcce.jose.JOSEHeader;

import java.security.Key;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

import javax.crypto.SecretKey;

/**
 * A JWT: claims carried by a JWS or a JWE.
 *
 * @param <C> The claims type.
 * @param <H> The header type.
 */
public interface JWT<C extends JWTClaims, H extends JOSEHeader> extends JOSE<H>
{
    C getClaims();

    /**
     * The usual signature algorithm for a key: RS256 for RSA, ES256/384/512 by curve for EC, and
     * HS256/384/512 by length for secrets; null for other keys.
     */
    static String getDefaultSignatureAlgorithm(Key key)
    {
        if (key instanceof RSAKey)
        {
            return "RS256";
        }
        if (key instanceof ECKey)
        {
            switch (((ECKey) key).getParams().getCurve().getField().getFieldSize())
            {
                case 256: return "ES256";
                case 384: return "ES384";
                case 521: return "ES512";
                default: return null;
            }
        }
        if (key instanceof SecretKey)
        {
            int length = key.getEncoded() == null ? 0 : key.getEncoded().length;
            return length >= 64 ? "HS512" : length >= 48 ? "HS384" : "HS256";
        }
        return null;
    }

    /**
     * The usual key management algorithm for a key: RSA-OAEP for RSA, ECDH-ES for EC, AES key wrap
     * by length for 128/192/256-bit secrets and "dir" for other secrets; null for other keys.
     */
    static String getDefaultKeyManagementAlgorithm(Key key)
    {
        if (key instanceof RSAKey)
        {
            return "RSA-OAEP";
        }
        if (key instanceof ECKey)
        {
            return "ECDH-ES";
        }
        if (key instanceof SecretKey)
        {
            int length = key.getEncoded() == null ? 0 : key.getEncoded().length;
            switch (length)
            {
                case 16: return "A128KW";
                case 24: return "A192KW";
                case 32: return "A256KW";
                default: return "dir";
            }
        }
        return null;
    }
}
