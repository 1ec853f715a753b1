package internal.osp.oidp.configuration.protocol;

import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;

/**
 * Configuration of a protocol that encrypts XML content for its trusted providers.
 */
public interface CFGEncryptingProtocol
{
    /**
     * Retrieves the configured content encryption algorithm URI; <code>null</code> for the
     * protocol's default.
     */
    String getContentEncryptionAlgorithm();

    /**
     * Retrieves how the encryption key is identified in encrypted content; <code>null</code> for
     * the protocol's default.
     */
    XmlKeyIdentification getEncryptionKeyIdentification();

    /**
     * Retrieves the key transport algorithm URI configured for keys of the given type (for
     * example "RSA"); <code>null</code> for the default.
     */
    String getKeyManagementAlgorithm(String keyType);

    /**
     * Retrieves the digest method URI of the key transport for keys of the given type;
     * <code>null</code> for the default.
     */
    String getDigestMethod(String keyType);

    /**
     * Retrieves the mask generation function URI of the key transport for keys of the given type;
     * <code>null</code> for the default.
     */
    String getMGF(String keyType);

    /**
     * Retrieves the OAEP parameters of the key transport for keys of the given type;
     * <code>null</code> for none.
     */
    byte[] getOAEPparams(String keyType);
}
