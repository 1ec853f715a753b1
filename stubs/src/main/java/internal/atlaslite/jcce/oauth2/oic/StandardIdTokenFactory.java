// Replaces outside code: the factory of ID tokens with standard claims of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwt.SignedJWTHeaderFactory;

import java.util.Collections;

/**
 * Makes and parses ID tokens with the standard OpenID Connect claims.
 */
public class StandardIdTokenFactory extends AbstractIdTokenFactory<StandardIdToken, OpenIdConnectClaims>
{
    private static final StandardIdTokenFactory SINGLETON = new StandardIdTokenFactory(true);

    public static StandardIdTokenFactory getInstance()
    {
        return SINGLETON;
    }

    public static StandardIdTokenFactory getNewInstance()
    {
        return new StandardIdTokenFactory(false);
    }

    private StandardIdTokenFactory(boolean immutable)
    {
        super(SignedJWTHeaderFactory.getInstance(), StandardClaimsFactory.INSTANCE, immutable);
    }

    @Override
    public StandardIdToken newInstance()
    {
        return new StandardIdToken(this);
    }

    private static final class StandardClaimsFactory extends AbstractOpenIdConnectClaimsFactory<OpenIdConnectClaims>
    {
        static final StandardClaimsFactory INSTANCE = new StandardClaimsFactory();

        private StandardClaimsFactory()
        {
            super(Collections.emptyList(), true);
        }

        @Override
        public OpenIdConnectClaims newInstance()
        {
            return new StandardClaims(this);
        }
    }

    private static final class StandardClaims extends AbstractOpenIdConnectClaims<OpenIdConnectClaims, StandardClaimsFactory>
    {
        StandardClaims(StandardClaimsFactory factory)
        {
            super(factory);
        }
    }
}
