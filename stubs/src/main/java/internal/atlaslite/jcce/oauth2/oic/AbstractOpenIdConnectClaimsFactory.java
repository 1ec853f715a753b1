// Replaces outside code: the ID token claims factory base class of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwt.AbstractJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;

import java.util.Collection;

/**
 * Makes ID token claims; knows the OpenID Connect claims and those given to the constructor.
 *
 * @param <C> The claims type.
 */
public abstract class AbstractOpenIdConnectClaimsFactory<C extends OpenIdConnectClaims> extends AbstractJWTClaimsFactory<C>
                      implements OpenIdConnectClaimsFactory<C>
{
    /**
     * @param definitions The definitions of further claims.
     * @param immutable   True if the factory's settings cannot be changed.
     */
    protected AbstractOpenIdConnectClaimsFactory(Collection<? extends JWTClaimDefinition<?>> definitions, boolean immutable)
    {
        super(immutable, OpenIdConnectClaimDefinition.STANDARD_CLAIMS, definitions);
    }
}
