// Replaces outside code: the DPoP proof factory interface (RFC 9449) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2.rfc9449;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Parses and checks DPoP proofs.
 */
public interface DPoPTokenFactory
{
    /** The clock skew, in milliseconds, allowed when checking "iat". */
    void setMaxClockSkew(long millis);

    /** How old ("iat") a proof may be, in minutes; negative for no limit. */
    void setMaxLifetime(long minutes);

    /**
     * Parses a DPoP proof, verifies it with its own "jwk" and checks it against the request.
     *
     * @throws MissingDPoPNonceException A required nonce is absent or not accepted.
     */
    DPoPToken newInstance(String proof, HasDPoPNonce request) throws JWValidationException, JSONParseException;
}
