// Replaces outside code: the OpenID Connect request parameter and claim names of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Names defined by OpenID Connect Core 1.0.
 */
public final class OpenIdConnectDefinitions
{
    /** The authentication request parameters OpenID Connect adds to OAuth 2.0 (section 3.1.2.1, 6). */
    public static final Collection<String> OPENID_STANDARD_REQUEST_PARAMETERS = Collections.unmodifiableList(Arrays.asList(
        "nonce", "display", "prompt", "max_age", "ui_locales", "id_token_hint", "login_hint", "acr_values",
        "claims_locales", "claims", "request", "request_uri", "registration", "response_mode"));

    private OpenIdConnectDefinitions()
    {
    }

    /** True for the ID token and standard user claims of OpenID Connect. */
    public static boolean isStandardOpenIdClaim(String name)
    {
        for (JWTClaimDefinition<?> definition : OpenIdConnectClaimDefinition.STANDARD_CLAIMS)
        {
            if (definition.getClaimName().equals(name))
            {
                return true;
            }
        }
        return false;
    }
}
