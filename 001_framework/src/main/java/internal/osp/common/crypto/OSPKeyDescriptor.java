package internal.osp.common.crypto;

import java.security.cert.X509Certificate;

/**
 * A public key description: a certificate and the use of its key.
 */
public class OSPKeyDescriptor implements HasPublicKeyDescription {
    private final X509Certificate m_certificate;
    private final KeyUse m_use;

    /**
     * Constructor.
     *
     * @param certificate certificate holding the key
     * @param use         what the key is used for
     */
    public OSPKeyDescriptor(X509Certificate certificate, KeyUse use) {
        m_certificate = certificate;
        m_use = use;
    }

    @Override
    public X509Certificate getCertificate() {
        return m_certificate;
    }

    @Override
    public KeyUse getUse() {
        return m_use;
    }

    @Override
    public String toString() {
        // A null certificate prints as "null" rather than failing. Otherwise only the subject
        // name, in RFC 2253 form, is shown, not the whole certificate.
        return "OSPKeyDescriptor[" + m_use + ", "
                + (m_certificate == null ? null : m_certificate.getSubjectX500Principal().getName()) + ']';
    }
}
