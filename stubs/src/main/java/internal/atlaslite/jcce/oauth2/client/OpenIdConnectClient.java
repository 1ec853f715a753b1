// Replaces outside code: the OpenID Connect relying party client (OpenID Connect Core 1.0 section 3.1.3.7) of an OAuth2/OIDC client library, written from its callers.
package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectClaims;
import internal.atlaslite.jcce.oauth2.oic.StandardIdToken;
import internal.atlaslite.jcce.oauth2.oic.StandardIdTokenFactory;

import java.io.IOException;

/**
 * An OpenID Connect client: an OAuth 2.0 client that also checks ID tokens.
 */
public class OpenIdConnectClient extends OAuth2ClientJwtBase
{
    public OpenIdConnectClient(String issuer)
    {
        super(issuer);
    }

    /**
     * Checks an ID token issued by the provider: signature by its published keys (or the client
     * secret for HMAC), the required claims, time window, issuer, audience (the given one, else
     * this client's id when set), the authorized party of multi-audience tokens, and any
     * confirmation binding to the presenter.
     *
     * @return The token's claims.
     */
    public OpenIdConnectClaims getClaims(String idToken, String audience, HasHttpRequestData request, LogMessageBuilder log, int indent)
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException
    {
        StandardIdToken token = verify(StandardIdTokenFactory.getNewInstance(), idToken, log, indent);
        OpenIdConnectClaims claims = token.getClaims();
        String expected = audience != null ? audience : getClientId();
        checkIssuerAndAudience(claims, expected);
        if (expected != null && claims.getAudience().size() > 1 && claims.getAuthorizedParty() != null
            && !expected.equals(claims.getAuthorizedParty()))
        {
            throw new JWInvalidFieldValueException("azp", "Token not authorized for " + expected);
        }
        checkBinding(claims, request);
        return claims;
    }
}
