package internal.osp.oidp.configuration.protocol.oauth2.jwt;

/**
 * The encryption settings of the JWTs issued for a client.
 */
public interface HasJWTConfiguration
{
    /**
     * Retrieves the key management algorithm; NONE when the tokens are not encrypted.
     */
    KeyManagementAlgorithm getKeyManagementAlgorithm();

    /**
     * Retrieves the content encryption algorithm; DEFAULT for the protocol's default.
     */
    ContentEncryptionAlgorithm getContentEncryptionAlgorithm();
}
