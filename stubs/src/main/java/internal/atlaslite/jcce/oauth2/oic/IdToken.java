// Replaces outside code: the ID token interface (OpenID Connect Core 1.0 section 2) of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwt.SignedJWT;

/**
 * An ID token: a signed JWT with ID token claims.
 *
 * @param <C> The claims type.
 */
public interface IdToken<C extends OpenIdConnectClaims> extends SignedJWT<C>
{
}
