// Replaces outside code: the JWE envelope of a nested (signed, then encrypted) JWT of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwe.JWEBase;
import internal.atlaslite.jcce.jwe.JWEHeader;
import internal.atlaslite.jcce.jwe.JWEHeaderFactoryImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A JWE whose payload is a signed JWT ("cty": "JWT", RFC 7519 section 5.2).
 */
public class JWTEncryptedEnvelope extends JWEBase<JWEHeader, SignedJWT<?>>
{
    private final SignedJWT<?> m_jwt;

    public JWTEncryptedEnvelope(SignedJWT<?> jwt)
    {
        super(JWEHeaderFactoryImpl.getInstance().newInstance());
        m_jwt = jwt;
        getHeader().setContentType("JWT");
    }

    @Override
    public SignedJWT<?> getPayload()
    {
        return m_jwt;
    }

    /** The compact serialization of the (signed) inner JWT. */
    @Override
    public byte[] getRawPayload() throws IOException
    {
        try
        {
            return m_jwt.getCompactSerialization().getBytes(StandardCharsets.US_ASCII);
        }
        catch (JWValidationException e)
        {
            throw new IOException("Cannot sign the inner JWT: " + e.getMessage(), e);
        }
    }
}
