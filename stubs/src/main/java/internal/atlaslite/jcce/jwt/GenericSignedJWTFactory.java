// Replaces outside code: the factory of signed JWTs of any profile of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

/**
 * Makes and parses signed JWTs with generic claims.
 */
public class GenericSignedJWTFactory extends AbstractSignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims>
{
    private static final GenericSignedJWTFactory SINGLETON = new GenericSignedJWTFactory(true);

    public static GenericSignedJWTFactory getInstance()
    {
        return SINGLETON;
    }

    public static GenericSignedJWTFactory getNewInstance()
    {
        return new GenericSignedJWTFactory(false);
    }

    private GenericSignedJWTFactory(boolean immutable)
    {
        super(SignedJWTHeaderFactory.getInstance(), GenericJWTClaimsFactory.getInstance(), immutable);
    }

    @Override
    public SignedJWT<JWTClaims> newInstance()
    {
        return new GenericSignedJWT(this);
    }

    private static final class GenericSignedJWT extends AbstractSignedJWT<SignedJWT<JWTClaims>, JWTClaims, GenericSignedJWTFactory>
    {
        GenericSignedJWT(GenericSignedJWTFactory factory)
        {
            super(factory);
        }
    }
}
