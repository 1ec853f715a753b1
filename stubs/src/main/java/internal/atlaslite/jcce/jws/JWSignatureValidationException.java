// Replaces outside code: the signature verification error of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jws;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * A JWS signature did not verify, or no key was available to verify it.
 */
public class JWSignatureValidationException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    public JWSignatureValidationException(String message)
    {
        super(message);
    }

    public JWSignatureValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
