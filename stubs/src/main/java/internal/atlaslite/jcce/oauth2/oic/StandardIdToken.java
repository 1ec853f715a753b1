// Replaces outside code: the ID token with standard claims of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

/**
 * An ID token with the standard OpenID Connect claims.
 */
public class StandardIdToken extends AbstractIdToken<StandardIdToken, OpenIdConnectClaims, StandardIdTokenFactory>
{
    StandardIdToken(StandardIdTokenFactory factory)
    {
        super(factory);
    }
}
