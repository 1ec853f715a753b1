// Replaces outside code: the claims set (RFC 7519 section 4) of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;

import java.util.Collection;

/**
 * The claims of a JWT. Times are milliseconds since the epoch (written as seconds); a time that is
 * absent reads as -1.
 */
public interface JWTClaims extends HasToJson
{
    String getIssuer();

    void setIssuer(String issuer);

    String getSubject();

    void setSubject(String subject);

    /** The audiences (empty when absent). */
    Collection<? extends String> getAudience();

    void setAudience(String audience);

    void setAudience(Collection<? extends String> audience);

    long getExpiration();

    void setExpiration(long millis);

    long getNotBefore();

    void setNotBefore(long millis);

    long getIssuedAt();

    void setIssuedAt(long millis);

    String getJWTId();

    void setJWTId(String id);

    /** The RFC 8693 "client_id" claim, or null. */
    String getClientId();

    void setClientId(String clientId);

    /** The RFC 8693 actor ("act"), or null. */
    JWTClaims getActor();

    void setActor(JWTClaims actor);

    /** The RFC 8693 authorized actor ("may_act"), or null. */
    JWTClaims getMayAct();

    void setMayAct(JWTClaims mayAct);

    /** Sets a claim; a null value removes it. */
    void setClaim(JWTClaim<?> claim);

    /** The claim of a definition, or null when absent or of the wrong form. */
    <T> JWTClaim<T> getClaim(JWTClaimDefinition<T> definition);

    boolean hasValue(String name);

    Collection<? extends String> getValueNames();

    boolean isEmpty();

    String getStringValue(String name);

    String getValueAsString(String name);

    Collection<String> getArrayOfStringsValue(String name);

    void setStringValue(String name, String value);

    void setLongValue(String name, long value);

    void setBooleanValue(String name, boolean value);

    void setArrayOfStringsValue(String name, Collection<? extends String> values);

    /** Sets a claim to a value given in JSON form. */
    void setJWValue(String name, HasToJson value);

    /** Sets a claim to any JSON value (a tree node, a HasToJson, or a plain value). */
    void setGenericValue(String name, Object value);

    void removeValue(String name);

    /** Checks the claims (required members, value forms). */
    void validate() throws JWValidationException;
}
