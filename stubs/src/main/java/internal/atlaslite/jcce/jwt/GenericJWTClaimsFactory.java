// Replaces outside code: the claims factory for any JWT of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

/**
 * Makes claims of no particular profile: the registered claims plus any others.
 */
public class GenericJWTClaimsFactory extends AbstractJWTClaimsFactory<JWTClaims>
{
    private static final GenericJWTClaimsFactory SINGLETON = new GenericJWTClaimsFactory();

    public static GenericJWTClaimsFactory getInstance()
    {
        return SINGLETON;
    }

    private GenericJWTClaimsFactory()
    {
        super(true);
    }

    @Override
    public JWTClaims newInstance()
    {
        return new GenericJWTClaims(this);
    }

    private static final class GenericJWTClaims extends AbstractJWTClaims<JWTClaims, GenericJWTClaimsFactory>
    {
        GenericJWTClaims(GenericJWTClaimsFactory factory)
        {
            super(factory);
        }
    }
}
