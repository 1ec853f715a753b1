// Replaces outside code: the client authentication assertion factory (RFC 7523 section 3) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2;

/**
 * Parses client authentication JWTs: iss, sub, aud and exp are required and iss must equal sub.
 */
public class OAuth2ClientJWTFactory extends AssertionJWTFactory
{
    public static OAuth2ClientJWTFactory getNewInstance()
    {
        return new OAuth2ClientJWTFactory();
    }

    private OAuth2ClientJWTFactory()
    {
        super(false, true, "iss", "sub", "aud", "exp");
    }
}
