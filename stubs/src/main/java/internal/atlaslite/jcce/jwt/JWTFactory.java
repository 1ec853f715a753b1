// Replaces outside code: the JWT factory interface of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

/**
 * Makes signed, encrypted and nested JWTs.
 */
public interface JWTFactory
{
    /** A new signed JWT with the subject ("sub"). */
    SignedJWT<JWTClaims> newSignedInstance(String subject);

    /** A new encrypted JWT with the subject ("sub"). */
    EncryptedJWT newEncryptedInstance(String subject);

    /** A JWE that will hold the signed JWT. */
    JWTEncryptedEnvelope wrap(SignedJWT<?> jwt);
}
