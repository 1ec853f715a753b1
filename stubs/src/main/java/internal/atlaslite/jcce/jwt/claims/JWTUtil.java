// Replaces outside code: the claim definition registry of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the definitions of the registered JWT claims (RFC 7519, RFC 8693) and the standard
 * OpenID Connect claims by name.
 */
public final class JWTUtil
{
    private static final Map<String, JWTClaimDefinition<?>> DEFINITIONS = new HashMap<String, JWTClaimDefinition<?>>();

    static
    {
        for (JWTClaimDefinition<?> definition : OpenIdConnectClaimDefinition.STANDARD_CLAIMS)
        {
            DEFINITIONS.put(definition.getClaimName(), definition);
        }
    }

    private JWTUtil()
    {
    }

    /** The definition of a known claim, or null. */
    public static JWTClaimDefinition<?> getClaimDefinition(String name)
    {
        return name == null ? null : DEFINITIONS.get(name);
    }
}
