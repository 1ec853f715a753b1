// Replaces outside code: the JWT assertion factory base (RFC 7521/7523) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2;

import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.AbstractSignedJWT;
import internal.atlaslite.jcce.jwt.AbstractSignedJWTFactory;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTHeaderFactory;

/**
 * Parses JWT assertions and validates that they carry the claims their profile requires.
 */
public abstract class AssertionJWTFactory extends AbstractSignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims>
{
    private final String[] m_required;
    private final boolean  m_selfIssued;

    /**
     * @param selfIssued True if the issuer must be the subject (client authentication).
     * @param required   The claims that must be present.
     */
    protected AssertionJWTFactory(boolean immutable, boolean selfIssued, String... required)
    {
        super(SignedJWTHeaderFactory.getInstance(), GenericJWTClaimsFactory.getInstance(), immutable);
        m_selfIssued = selfIssued;
        m_required = required;
    }

    @Override
    public SignedJWT<JWTClaims> newInstance()
    {
        return new Assertion(this);
    }

    private static final class Assertion extends AbstractSignedJWT<SignedJWT<JWTClaims>, JWTClaims, AssertionJWTFactory>
    {
        Assertion(AssertionJWTFactory factory)
        {
            super(factory);
        }

        @Override
        public void validate() throws JWValidationException
        {
            super.validate();
            for (String name : getFactory().m_required)
            {
                if (!getClaims().hasValue(name))
                {
                    throw new JWMissingFieldsException(name);
                }
            }
            if (getFactory().m_selfIssued && !getClaims().getIssuer().equals(getClaims().getSubject()))
            {
                throw new JWInvalidFieldValueException("iss", "Issuer must be the subject (client identifier)");
            }
        }
    }
}
