// Replaces outside code: the JWT ID ("jti") claim of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;

import java.util.UUID;

/**
 * A "jti" claim with a fresh unique identifier.
 */
public class JWTId extends JWTClaim<String>
{
    /** A random (version 4) UUID as identifier. */
    public JWTId()
    {
        super(JWTClaimDefinition.JWT_ID, UUID.randomUUID().toString());
    }

    /** An identifier from the UUID factory, base64url-encoded. */
    public JWTId(UUIDFactory factory)
    {
        super(JWTClaimDefinition.JWT_ID, newId(factory));
    }

    private static String newId(UUIDFactory factory)
    {
        try
        {
            return Base64Url.encode(factory.newUUID());
        }
        catch (Exception e)
        {
            // The factory's limit was reached: a random UUID is just as unique.
            return Base64Url.encode(UUIDFactory.fromJava(UUID.randomUUID()));
        }
    }
}
