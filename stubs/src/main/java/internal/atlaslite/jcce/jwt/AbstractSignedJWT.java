// Replaces outside code: the signed JWT base class of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jws.Base64Url;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;

/**
 * A signed JWT made by a factory: header, claims and signature; serialized as a compact JWS.
 *
 * @param <T> The JWT type.
 * @param <C> The claims type.
 * @param <F> The factory type.
 */
public abstract class AbstractSignedJWT<T extends SignedJWT<C>, C extends JWTClaims, F extends AbstractSignedJWTFactory<T, C>>
                      implements SignedJWT<C>
{
    private final F      m_factory;
    private JWTSignature m_signature;
    private C            m_claims;

    protected AbstractSignedJWT(F factory)
    {
        m_factory = factory;
        m_signature = new JWTSignature(factory.getHeaderFactory().newInstance());
        m_claims = factory.getClaimsFactory().newInstance();
    }

    public F getFactory()
    {
        return m_factory;
    }

    /** Takes the parts of a parsed JWS. */
    void setParsed(SignedJWTHeader header, C claims, byte[] signature)
    {
        m_signature = new JWTSignature(header);
        m_signature.setSignature(signature);
        m_claims = claims;
    }

    @Override
    public SignedJWTHeader getHeader()
    {
        return m_signature.getHeader();
    }

    @Override
    public C getClaims()
    {
        return m_claims;
    }

    @Override
    public JWTSignature getSignature()
    {
        return m_signature;
    }

    @Override
    public void setSigningParameters(String alg, Key key) throws JWValidationException
    {
        m_signature.setSigningParameters(alg, key);
    }

    /**
     * Checks the header (a signature algorithm) and the claims. Subclasses add their checks and
     * call this first.
     */
    @Override
    public void validate() throws JWValidationException
    {
        String alg = getHeader().getAlgorithm();
        if (alg == null)
        {
            throw new JWMissingFieldsException("alg");
        }
        if (!JWA.isSignatureAlgorithm(alg))
        {
            throw new JWInvalidFieldValueException("alg", "Not a signature algorithm");
        }
        getClaims().validate();
    }

    @Override
    public String getCompactSerialization() throws JWValidationException, IOException
    {
        String signingInput = getHeader().getEncoded() + '.'
                              + Base64Url.encode(JWObject.writeJson(getClaims()).getBytes(StandardCharsets.UTF_8));
        return signingInput + '.' + m_signature.sign(signingInput);
    }

    @Override
    public String toString()
    {
        return getHeader().toJsonString() + "." + getClaims();
    }
}
