// Replaces outside code: the JWT factory with generic claims of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

/**
 * Makes JWTs with generic claims.
 */
public class GenericJWTFactory implements JWTFactory
{
    private static final GenericJWTFactory SINGLETON = new GenericJWTFactory();

    public static GenericJWTFactory getInstance()
    {
        return SINGLETON;
    }

    @Override
    public SignedJWT<JWTClaims> newSignedInstance(String subject)
    {
        SignedJWT<JWTClaims> jwt = GenericSignedJWTFactory.getInstance().newInstance();
        jwt.getClaims().setSubject(subject);
        return jwt;
    }

    @Override
    public EncryptedJWT newEncryptedInstance(String subject)
    {
        EncryptedJWT jwt = new EncryptedJWT(GenericJWTClaimsFactory.getInstance().newInstance());
        jwt.getClaims().setSubject(subject);
        return jwt;
    }

    @Override
    public JWTEncryptedEnvelope wrap(SignedJWT<?> jwt)
    {
        return new JWTEncryptedEnvelope(jwt);
    }
}
