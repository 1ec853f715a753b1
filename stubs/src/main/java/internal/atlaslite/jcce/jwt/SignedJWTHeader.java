// Replaces outside code: the header of a signed JWT of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jose.JOSEHeader;

/**
 * The JWS header of a signed JWT.
 */
public class SignedJWTHeader extends JOSEHeader
{
}
