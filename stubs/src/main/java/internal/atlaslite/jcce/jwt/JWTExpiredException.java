// Replaces outside code: the expired-token error of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * The token's expiration time ("exp"), allowing for clock skew, has passed.
 */
public class JWTExpiredException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    public JWTExpiredException(String message)
    {
        super(message);
    }
}
