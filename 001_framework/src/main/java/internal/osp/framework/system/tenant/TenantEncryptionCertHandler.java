package internal.osp.framework.system.tenant;

import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.system.CertHandlerBase;

import java.security.cert.Certificate;

/**
 * Handler for <code>encryptionCertificate</code> tenant requests.
 * This request allows query for the tenant's <em>Encryption</em>
 * PublicKeyCertificate chain in one of several forms.
 *
 */
public class TenantEncryptionCertHandler extends CertHandlerBase {
    private static final String TENANT_ENCRYPTION_CERT_DESC = 
            "Get the tenant encryption public key certificate chain in one " +
            "of several forms.";
    
    /**
     * Constructor.
     */
    public TenantEncryptionCertHandler() {
        // The arguments give the key use, the endpoint name, the event name and the description to
        // the base handler.
        super("encryption",
                "encryptionCertificate",
                "EncryptionCert",
                TENANT_ENCRYPTION_CERT_DESC);
    }

    /**
     * Return the <em>system</em> encryption PublicKeyCertificate chain.
     *
     * @return  Always null; the system chain is not provided here.
     */
    @Override
    protected Certificate[] getSystemChain() {
        // This handler serves only the tenant chain. Returning null here leaves the system chain
        // to the base class.
        return null;
    }

    /**
     * Return the <em>tenant</em> encryption PublicKeyCertificate chain.
     *
     * @return  The tenant's encryption certificate chain.
     */
    @Override
    protected Certificate[] getTenantChain() {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        // The chain is looked up in the tenant key library under a fixed name, so it follows that
        // tenant's current encryption key.
        return ctx.getTenant().getKeyLibrary().getCertificateChain(
                "internal.osp.framework.enc-cert-chain");
    }
    
}
