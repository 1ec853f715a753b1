package internal.osp.oidp.configuration.protocol;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;

/**
 * Configuration of a protocol that signs its messages and references its HTTP interfaces with
 * decorators (such as "tls_client_auth").
 */
public interface CFGSigningProtocol
        extends CFGProtocol
{
    /**
     * Retrieves the digest algorithm of signatures; <code>null</code> or NONE for the protocol's
     * default.
     */
    HashAlgorithm getSignatureDigestAlgorithm();

    /**
     * Retrieves the canonicalization algorithm URI of signatures; <code>null</code> for the
     * protocol's default.
     */
    String getSignatureC14nAlgorithm();

    /**
     * Retrieves how the signing key is identified in signatures; DEFAULT for the protocol's
     * default.
     */
    XmlKeyIdentification getSignatureKeyIdentification();
}
