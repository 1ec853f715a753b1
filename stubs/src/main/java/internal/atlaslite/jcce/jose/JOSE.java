// Replaces outside code: the common interface of JOSE objects (JWS, JWE) of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;

import java.io.IOException;

/**
 * A JWS or JWE.
 *
 * @param <H> The header type.
 */
public interface JOSE<H extends JOSEHeader>
{
    H getHeader();

    /** Signs or encrypts as needed and returns the compact serialization. */
    String getCompactSerialization() throws JWValidationException, IOException;

    /**
     * Reads the protected header of a compact serialization without verifying or decrypting it.
     */
    static <H extends JOSEHeader> H getProtectedHeader(String serialized, JOSEHeaderFactory<H> factory) throws JWValidationException, JSONParseException
    {
        JOSEType.fromCompactSerialization(serialized);
        return factory.newInstance(serialized.substring(0, serialized.indexOf('.')));
    }
}
