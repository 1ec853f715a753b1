// Replaces outside code: the missing/invalid DPoP nonce error (RFC 9449 section 8) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2.rfc9449;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * A DPoP proof lacks the required server nonce, or its nonce is not accepted ("use_dpop_nonce").
 */
public class MissingDPoPNonceException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    public MissingDPoPNonceException(String message)
    {
        super(message);
    }
}
