// Replaces outside code: the ID token base class of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwt.AbstractSignedJWT;

/**
 * An ID token made by a factory.
 *
 * @param <T> The ID token type.
 * @param <C> The claims type.
 * @param <F> The factory type.
 */
public abstract class AbstractIdToken<T extends IdToken<C>, C extends OpenIdConnectClaims, F extends AbstractIdTokenFactory<T, C>>
                      extends AbstractSignedJWT<T, C, F> implements IdToken<C>
{
    protected AbstractIdToken(F factory)
    {
        super(factory);
    }
}
