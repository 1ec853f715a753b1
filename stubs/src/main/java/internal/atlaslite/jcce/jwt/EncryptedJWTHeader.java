// Replaces outside code: the header of an encrypted JWT of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jwe.JWEHeader;

/**
 * The JWE header of an encrypted JWT.
 */
public class EncryptedJWTHeader extends JWEHeader
{
    public EncryptedJWTHeader()
    {
        setType("JWT");
    }
}
