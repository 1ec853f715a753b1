// Replaces outside code: the claims factory interface of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;

import java.io.InputStream;
import java.util.Collection;

/**
 * Makes claims objects, new or from JSON.
 *
 * @param <C> The claims type.
 */
public interface JWTClaimsFactory<C extends JWTClaims>
{
    C newInstance();

    /** Claims from a JSON object text. */
    C newInstance(String json) throws JSONParseException;

    /** Claims from a UTF-8 JSON object stream. */
    C newInstance(InputStream json) throws JSONParseException;

    /** The definitions of the claims this factory knows (besides the registered ones). */
    Collection<? extends JWTClaimDefinition<?>> getClaimDefinitions();
}
