// Replaces outside code: the provider metadata factory (OpenID Connect Discovery 1.0) of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic.discovery;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

/**
 * Makes provider metadata: new for an issuer, or read (and checked) from a discovery document.
 */
public class OpenIdProviderMetadataFactory
{
    private static final OpenIdProviderMetadataFactory SINGLETON = new OpenIdProviderMetadataFactory();

    public static OpenIdProviderMetadataFactory getInstance()
    {
        return SINGLETON;
    }

    /** Empty metadata of the issuer. */
    public OpenIdProviderMetadata newInstance(String issuer)
    {
        return new OpenIdProviderMetadata(issuer);
    }

    /**
     * Metadata read from a discovery document, which must name the expected issuer (when given)
     * and at least one endpoint.
     */
    public OpenIdProviderMetadata newInstance(String json, String expectedIssuer) throws JSONParseException, ProviderMetadataValidationException
    {
        return new OpenIdProviderMetadata(json, expectedIssuer);
    }
}
