// Replaces outside code: the encrypted JWT (JWE-secured, RFC 7519) of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jwe.JWEBase;

import java.nio.charset.StandardCharsets;

/**
 * A JWT whose claims are the plaintext of a JWE.
 */
public class EncryptedJWT extends JWEBase<EncryptedJWTHeader, JWTClaims> implements JWT<JWTClaims, EncryptedJWTHeader>
{
    private final JWTClaims m_claims;

    public EncryptedJWT(JWTClaims claims)
    {
        super(new EncryptedJWTHeader());
        m_claims = claims;
    }

    @Override
    public JWTClaims getClaims()
    {
        return m_claims;
    }

    @Override
    public JWTClaims getPayload()
    {
        return m_claims;
    }

    /** The claims as UTF-8 JSON. */
    @Override
    public byte[] getRawPayload()
    {
        return JWObject.writeJson(m_claims).getBytes(StandardCharsets.UTF_8);
    }
}
