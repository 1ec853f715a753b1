// Replaces outside code: the client authentication JWT factory (OpenID Connect Core 1.0 section 9) of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.oauth2.AssertionJWTFactory;

/**
 * Parses OpenID Connect client authentication JWTs: iss, sub, aud, jti and exp are required and
 * iss must equal sub.
 */
public class OpenIdClientJWTFactory extends AssertionJWTFactory
{
    public static OpenIdClientJWTFactory getNewInstance()
    {
        return new OpenIdClientJWTFactory();
    }

    private OpenIdClientJWTFactory()
    {
        super(false, true, "iss", "sub", "aud", "jti", "exp");
    }
}
