// Replaces outside code: the signed JWT interface (JWS-secured, RFC 7519) of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWValidationException;

import java.security.Key;

/**
 * A JWT secured by a JWS.
 *
 * @param <C> The claims type.
 */
public interface SignedJWT<C extends JWTClaims> extends JWT<C, SignedJWTHeader>
{
    /** Sets the signature algorithm and key used when serializing. */
    void setSigningParameters(String alg, Key key) throws JWValidationException;

    JWTSignature getSignature();

    /** Checks the header and claims (called after parsing and signature verification). */
    void validate() throws JWValidationException;
}
