// Replaces outside code: the claim definition interface of a JWT library (RFC 7519 registered claims), written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import internal.atlaslite.jcce.json.HasToJson;

import java.util.Collection;

/**
 * The name and JSON form of one claim, and the conversion between its Java value and its JSON
 * value (held as plain Java values: String, Number, Boolean, List, Map).
 *
 * @param <T> The Java type of the claim's value.
 */
public interface JWTClaimDefinition<T>
{
    JWTClaimDefinition<String>                        ISSUER          = new JWTString("iss");
    JWTClaimDefinition<String>                        SUBJECT         = new JWTString("sub");
    JWTClaimDefinition<Collection<? extends String>>  AUDIENCE        = new JWTStringOrStrings("aud");
    JWTClaimDefinition<Long>                          EXPIRATION_TIME = new JWTNumericDate("exp");
    JWTClaimDefinition<Long>                          NOT_BEFORE      = new JWTNumericDate("nbf");
    JWTClaimDefinition<Long>                          ISSUED_AT       = new JWTNumericDate("iat");
    JWTClaimDefinition<String>                        JWT_ID          = new JWTString("jti");
    /** RFC 8693 client identifier. */
    JWTClaimDefinition<String>                        CLIENT_ID       = new JWTString("client_id");
    /** RFC 8693 space-separated scope. */
    JWTClaimDefinition<String>                        SCOPE           = new JWTString("scope");

    String getClaimName();

    /** The JSON value (plain Java form) of a Java value. */
    Object toJsonValue(T value);

    /** The Java value of a JSON value, or null when the JSON value has the wrong form. */
    T fromJsonValue(Object json);

    /** The JSON form of a Java value, for writing. */
    HasToJson newValue(T value);

    boolean isJsonString();

    boolean isJsonNumber();

    boolean isJsonBoolean();

    boolean isJsonObject();

    /** True if the value is always an array. */
    boolean isJsonArray();

    /** True if the value is a single value or an array of them. */
    boolean isJsonSingleValueOrArray();
}
