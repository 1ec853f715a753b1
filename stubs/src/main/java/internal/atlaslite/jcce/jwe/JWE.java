// Replaces outside code: the JSON Web Encryption object interface (RFC 7516) of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSE;
import internal.atlaslite.jcce.jw.JWValidationException;

import java.io.IOException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * A JWE: a payload encrypted with a content encryption key ("enc"), which is itself managed by a
 * key management algorithm ("alg").
 *
 * @param <H> The header type.
 * @param <P> The payload type.
 */
public interface JWE<H extends JWEHeader, P> extends JOSE<H>
{
    /**
     * Sets the key management algorithm and the key it uses: the recipient's public key (RSA,
     * ECDH-ES), the key encryption key (AES key wrap), or null for "dir".
     */
    void setKeyManagement(String alg, Key key);

    void setEncryptionAlgorithm(String enc);

    /** Sets the content encryption key (required for "dir", otherwise generated when not set). */
    void setCEK(SecretKey cek);

    /** Sets the content encryption algorithm and key. */
    void setCEK(String enc, SecretKey cek);

    /** The plaintext. */
    byte[] getRawPayload() throws IOException;

    /** The payload. */
    P getPayload();

    /** Encrypts the payload and returns the compact serialization. */
    @Override
    String getCompactSerialization() throws JWValidationException, IOException;
}
