// Replaces outside code: the signed JWT factory interface of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwe.GenericJWE;
import internal.atlaslite.jcce.jws.JWSHeaderFactory;

/**
 * Makes signed JWTs: new ones, or parsed (and verified and validated, as set) from a compact
 * serialization, possibly nested in a JWE.
 *
 * @param <J> The JWT type.
 * @param <C> The claims type.
 */
public interface SignedJWTFactory<J extends SignedJWT<C>, C extends JWTClaims>
{
    J newInstance();

    /**
     * Parses a JWS, verifies its signature with a key from the selector and validates it.
     *
     * @throws internal.atlaslite.jcce.jws.JWSignatureValidationException The signature did not verify.
     * @throws JWTExpiredException    The token has expired.
     * @throws JWTIsBeforeException   The token is not yet valid.
     */
    J newInstance(String serialized, JOSEAlgValidator algValidator, JOSEKeySelector keySelector) throws JWValidationException, JSONParseException;

    /** As above; a JWE is first decrypted with the encryption validator and selector. */
    J newInstance(String serialized, JOSEAlgValidator encAlgValidator, JOSEKeySelector encKeySelector,
                  JOSEAlgValidator sigAlgValidator, JOSEKeySelector sigKeySelector) throws JWValidationException, JSONParseException;

    /** Decrypts a JWE holding a JWT; the payload is the inner JWT. */
    GenericJWE unwrap(String serialized, JOSEAlgValidator algValidator, JOSEKeySelector keySelector) throws JWValidationException, JSONParseException;

    /** A JWE that will hold the signed JWT ("cty": "JWT"). */
    JWTEncryptedEnvelope wrap(J jwt);

    JWSHeaderFactory getHeaderFactory();

    JWTClaimsFactory<C> getClaimsFactory();

    /** True if the text looks like a JWS or JWE compact serialization. */
    boolean isLikelyCompactSerialization(String serialized);

    /** The clock skew, in milliseconds, allowed when checking times. */
    void setMaxClockSkew(long millis);

    /** Whether signatures are verified when parsing. */
    void setVerify(boolean verify);

    /** Whether parsed tokens are validated. */
    void setValidate(boolean validate);

    /** Whether "exp" and "nbf" are checked when validating. */
    void setValidateTimeWindow(boolean validate);

    /** Whether a confirmation key ("cnf" "jwk") must be the key that verified the signature. */
    void setVerifyKeyPossession(boolean verify);
}
