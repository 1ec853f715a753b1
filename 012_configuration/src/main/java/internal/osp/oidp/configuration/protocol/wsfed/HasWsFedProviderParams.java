package internal.osp.oidp.configuration.protocol.wsfed;

/**
 * Provider settings of a WS-Federation trusted provider given without metadata.
 */
public interface HasWsFedProviderParams
{
    /**
     * Retrieves the URL of the provider's WS-Federation endpoint.
     */
    String getEndpoint();

    /**
     * Retrieves the provider's signing certificate (PEM or base64 DER).
     */
    String getSigningCertificate();
}
