// Replaces outside code: the OAuth 2.0 request parameter names (RFC 6749 and extensions) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Names defined by OAuth 2.0.
 */
public final class OAuth2Definitions
{
    /** The request parameters of the authorization and token endpoints. */
    public static final Collection<String> OAUTH2_STANDARD_REQUEST_PARAMETERS = Collections.unmodifiableList(Arrays.asList(
        "response_type", "client_id", "redirect_uri", "scope", "state", "code", "grant_type", "refresh_token",
        "username", "password", "client_secret", "client_assertion", "client_assertion_type", "assertion",
        "code_challenge", "code_challenge_method", "code_verifier", "resource", "audience",
        "subject_token", "subject_token_type", "actor_token", "actor_token_type", "requested_token_type",
        "token", "token_type_hint", "dpop_jkt"));

    private OAuth2Definitions()
    {
    }
}
