// Replaces outside code: the DPoP key binding mismatch error (RFC 9449 section 6) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2.rfc9449;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * A DPoP proof is signed with a key other than the one the token is bound to ("jkt").
 */
public class InvalidJktDPoPException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    public InvalidJktDPoPException()
    {
        super("DPoP proof key does not match the bound key thumbprint");
    }
}
