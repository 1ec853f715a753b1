// Replaces outside code: the invalid-key error of a JOSE algorithms library, written from its callers.
package internal.atlaslite.jcce.jwa;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * A key does not suit an algorithm, or no suitable key was found.
 */
public class JWAInvalidKeyException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    public JWAInvalidKeyException(String message)
    {
        super(message);
    }

    public JWAInvalidKeyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
