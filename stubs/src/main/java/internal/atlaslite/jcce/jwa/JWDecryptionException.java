// Replaces outside code: the decryption error of a JOSE algorithms library, written from its callers.
package internal.atlaslite.jcce.jwa;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * A JWE could not be decrypted: wrong key, or the content or its tag was altered.
 */
public class JWDecryptionException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    public JWDecryptionException(String message)
    {
        super(message);
    }

    public JWDecryptionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
