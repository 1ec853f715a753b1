// Replaces outside code: the validation error of a JOSE/JWT library, written from its callers.
package internal.atlaslite.jcce.jw;

/**
 * A JSON web object (JWS, JWE, JWT, JWK) failed to parse, verify or validate.
 */
public class JWValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JWValidationException(String message)
    {
        super(message);
    }

    public JWValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public JWValidationException(Throwable cause)
    {
        super(cause);
    }
}
