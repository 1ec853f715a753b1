// Replaces outside code: the provider metadata error (RFC 8414 section 3.3) of an OAuth2 client library, written from its callers.
package internal.atlaslite.jcce.oauth2.discovery;

/**
 * A provider's metadata is missing, malformed or does not match the issuer.
 */
public class ProviderMetadataValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ProviderMetadataValidationException(String message)
    {
        super(message);
    }

    public ProviderMetadataValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
