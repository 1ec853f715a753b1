// Replaces outside code: the JWS header factory interface of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jws;

import internal.atlaslite.jcce.jose.JOSEHeaderFactory;
import internal.atlaslite.jcce.jwt.SignedJWTHeader;

/**
 * Makes JWS headers.
 */
public interface JWSHeaderFactory extends JOSEHeaderFactory<SignedJWTHeader>
{
}
