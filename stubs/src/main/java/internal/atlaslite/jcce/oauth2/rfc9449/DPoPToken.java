// Replaces outside code: the DPoP proof JWT (RFC 9449 section 4) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2.rfc9449;

import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwt.AbstractSignedJWT;
import internal.atlaslite.jcce.jwt.JWTClaims;

/**
 * A DPoP proof: a JWT of type "dpop+jwt", signed with the asymmetric key in its "jwk" header,
 * carrying "jti", "htm", "htu" and "iat" (and "nonce", "ath" when used).
 */
public class DPoPToken extends AbstractSignedJWT<DPoPToken, JWTClaims, StandardDPoPTokenFactory>
{
    DPoPToken(StandardDPoPTokenFactory factory)
    {
        super(factory);
        getHeader().setType("dpop+jwt");
    }

    /** The "htm" claim. */
    public String getHttpMethod()
    {
        return getClaims().getStringValue("htm");
    }

    /** The "htu" claim. */
    public String getHttpUri()
    {
        return getClaims().getStringValue("htu");
    }

    public String getNonce()
    {
        return getClaims().getStringValue("nonce");
    }

    @Override
    public void validate() throws JWValidationException
    {
        super.validate();
        if (!"dpop+jwt".equalsIgnoreCase(getHeader().getType()))
        {
            throw new JWInvalidFieldValueException("typ", "Not a DPoP proof");
        }
        if (!JWA.isAsymmetricKeyAlgorithm(getHeader().getAlgorithm()))
        {
            throw new JWInvalidFieldValueException("alg", "DPoP proofs need an asymmetric signature");
        }
        JWKey jwk = getHeader().getJWK();
        if (jwk == null || jwk.getPublicKey() == null)
        {
            throw new JWMissingFieldsException("jwk");
        }
        if (jwk.getPrivateKey() != null)
        {
            throw new JWInvalidFieldValueException("jwk", "Private key in DPoP proof");
        }
        for (String name : new String[] { "jti", "htm", "htu", "iat" })
        {
            if (!getClaims().hasValue(name))
            {
                throw new JWMissingFieldsException(name);
            }
        }
    }
}
