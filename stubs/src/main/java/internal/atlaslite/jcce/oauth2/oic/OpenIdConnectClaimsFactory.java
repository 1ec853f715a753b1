// Replaces outside code: the ID token claims factory interface of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwt.JWTClaimsFactory;

/**
 * Makes ID token claims.
 *
 * @param <C> The claims type.
 */
public interface OpenIdConnectClaimsFactory<C extends OpenIdConnectClaims> extends JWTClaimsFactory<C>
{
}
