// Replaces outside code: the JWS signature part (RFC 7515) of a signed JWT of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jws.Base64Url;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;

/**
 * The protected header of a JWS and the key and algorithm it is signed with.
 */
public class JWTSignature
{
    private final SignedJWTHeader m_header;
    private Key                   m_key;
    private byte[]                m_signature;

    public JWTSignature(SignedJWTHeader header)
    {
        m_header = header;
    }

    public SignedJWTHeader getHeader()
    {
        return m_header;
    }

    /**
     * Sets the signature algorithm ("alg") and the signing key (private key or HMAC secret).
     *
     * @throws JWAInvalidKeyException The key does not suit the algorithm.
     */
    public void setSigningParameters(String alg, Key key) throws JWValidationException
    {
        if (!JWA.isSignatureAlgorithm(alg))
        {
            throw new JWAInvalidKeyException("Not a signature algorithm: '" + alg + "'");
        }
        if (!JWA.isKeyFor(alg, key) || (JWA.isAsymmetricKeyAlgorithm(alg) && !(key instanceof PrivateKey)))
        {
            throw new JWAInvalidKeyException("Key not suitable for signing with '" + alg + "'");
        }
        m_header.setAlgorithm(alg);
        m_key = key;
    }

    /** The signature of the last signing or parse, or null. */
    public byte[] getSignature()
    {
        return m_signature == null ? null : m_signature.clone();
    }

    void setSignature(byte[] signature)
    {
        m_signature = signature;
    }

    /** Signs "header.payload" and returns the base64url signature. */
    String sign(String signingInput) throws JWValidationException
    {
        if (m_key == null || m_header.getAlgorithm() == null)
        {
            throw new JWValidationException("No signing parameters set");
        }
        m_signature = JWA.sign(m_header.getAlgorithm(), m_key, signingInput.getBytes(StandardCharsets.US_ASCII));
        return Base64Url.encode(m_signature);
    }
}
