// Replaces outside code: the not-yet-valid-token error of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * The token's not-before time ("nbf"), allowing for clock skew, has not been reached.
 */
public class JWTIsBeforeException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    public JWTIsBeforeException(String message)
    {
        super(message);
    }
}
