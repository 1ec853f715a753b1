// Replaces outside code: the header factory interface of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Makes headers of one kind, new or from their base64url encoding.
 *
 * @param <H> The header type.
 */
public interface JOSEHeaderFactory<H extends JOSEHeader>
{
    H newInstance();

    H newInstance(String encodedHeader) throws JWValidationException, JSONParseException;
}
