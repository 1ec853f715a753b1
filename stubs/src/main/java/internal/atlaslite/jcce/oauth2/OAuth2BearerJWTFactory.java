// Replaces outside code: the JWT bearer grant assertion factory (RFC 7523 section 2.1) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2;

/**
 * Parses JWT authorization grants: iss, sub, aud and exp are required.
 */
public class OAuth2BearerJWTFactory extends AssertionJWTFactory
{
    public static OAuth2BearerJWTFactory getNewInstance()
    {
        return new OAuth2BearerJWTFactory();
    }

    private OAuth2BearerJWTFactory()
    {
        super(false, false, "iss", "sub", "aud", "exp");
    }
}
