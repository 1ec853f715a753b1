// Replaces outside code: the registered claim names (RFC 7519 section 4.1, RFC 8693 section 4) of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * The names of the registered JWT claims.
 */
public final class JWTDefinitions
{
    public static final Collection<String> STANDARD_JWT_CLAIMS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "iss", "sub", "aud", "exp", "nbf", "iat", "jti", "act", "may_act", "scope", "client_id", "cnf")));

    private JWTDefinitions()
    {
    }

    public static boolean isStandardJwtClaim(String name)
    {
        return STANDARD_JWT_CLAIMS.contains(name);
    }
}
