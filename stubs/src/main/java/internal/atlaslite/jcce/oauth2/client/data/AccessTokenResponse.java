// Replaces outside code: the access token response (RFC 6749 section 5.1, OpenID Connect) of an OAuth2 client library, written from its callers.
package internal.atlaslite.jcce.oauth2.client.data;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWObject;

import java.util.Collection;
import java.util.Collections;

/**
 * A successful token response.
 */
public class AccessTokenResponse extends JWObject
{
    /** Reads a token response from its JSON text. */
    public AccessTokenResponse(String json) throws JSONParseException
    {
        parse(json);
    }

    public String getAccessToken()
    {
        return getStringValue("access_token");
    }

    /** The token type ("Bearer", "DPoP"). */
    public String getTokenType()
    {
        return getStringValue("token_type");
    }

    /** The lifetime in seconds, or -1 when not given. */
    public long getExpiresIn()
    {
        Long value = toLong(getValue("expires_in"));
        return value == null ? -1L : value.longValue();
    }

    public String getRefreshToken()
    {
        return getStringValue("refresh_token");
    }

    public String getIdToken()
    {
        return getStringValue("id_token");
    }

    /** The granted scopes (empty when not given). */
    public Collection<? extends String> getScope()
    {
        String scope = getStringValue("scope");
        if (scope == null || scope.trim().isEmpty())
        {
            return Collections.emptyList();
        }
        return java.util.Arrays.asList(scope.trim().split("\\s+"));
    }
}
