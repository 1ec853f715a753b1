package internal.osp.framework.crypto;

import internal.atlaslite.jcce.util.CertificateUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates key pairs with self-signed X.509 certificates.
 */
public final class SelfSignedKeyPairFactory {
    /**
     * A generated certificate and its private key.
     */
    public static final class KeyCertData {
        private final X509Certificate m_certificate;
        private final PrivateKey m_privateKey;

        KeyCertData(X509Certificate certificate, PrivateKey privateKey) {
            m_certificate = certificate;
            m_privateKey = privateKey;
        }

        public X509Certificate getCertificate() {
            return m_certificate;
        }

        public PrivateKey getPrivateKey() {
            return m_privateKey;
        }
    }

    /**
     * One shared instance, so all callers draw from the same SecureRandom.
     */
    private static final SelfSignedKeyPairFactory INSTANCE = new SelfSignedKeyPairFactory();
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private final SecureRandom m_random = new SecureRandom();

    private SelfSignedKeyPairFactory() {
    }

    public static SelfSignedKeyPairFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the X.509 key usage bits of key usages.
     *
     * @param usage key usages
     * @return key usage bits
     */
    public int getUsageBits(Collection<? extends CertificateUtil.KeyUsage> usage) {
        // Usages other than these four are ignored. An empty collection gives 0, which means no
        // key usage extension is added.
        int bits = 0;
        for (CertificateUtil.KeyUsage next : usage) {
            switch (next) {
                case DIGITAL_SIGNATURE:
                    bits |= KeyUsage.digitalSignature;
                    break;
                case KEY_ENCIPHERMENT:
                    bits |= KeyUsage.keyEncipherment;
                    break;
                case DATA_ENCIPHERMENT:
                    bits |= KeyUsage.dataEncipherment;
                    break;
                case KEY_AGREEMENT:
                    bits |= KeyUsage.keyAgreement;
                    break;
                default:
                    break;
            }
        }
        return bits;
    }

    /**
     * Generates a key pair and a self-signed certificate for it.
     *
     * @param subject       subject (and issuer) distinguished name
     * @param keyAlg        key algorithm (RSA or EC)
     * @param keySize       key size in bits
     * @param signatureAlg  signature algorithm, for example SHA256withRSA
     * @param validityDays  days the certificate is valid
     * @param keyUsageBits  X.509 key usage bits (0 for none)
     * @param critical      whether the key usage extension is critical
     * @return certificate and private key
     * @throws GeneralSecurityException if generation fails
     */
    public KeyCertData generateKeyPair(String subject, String keyAlg, int keySize, String signatureAlg,
            int validityDays, int keyUsageBits, boolean critical) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlg);
        if ("EC".equalsIgnoreCase(keyAlg)) {
            // The size names the curve: 256 gives secp256r1 and 384 gives secp384r1. A size with
            // no such named curve fails here.
            generator.initialize(new ECGenParameterSpec("secp" + keySize + "r1"), m_random);
        } else {
            generator.initialize(keySize, m_random);
        }
        KeyPair keyPair = generator.generateKeyPair();
        // Self-signed: the subject name is also the issuer name.
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, m_random).abs(), new Date(now - DAY_MILLIS),
                new Date(now + validityDays * DAY_MILLIS), name, keyPair.getPublic());
        try {
            // Not a CA; the extension is marked non-critical.
            builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
            // Bits of 0 leave the key usage extension out entirely.
            if (keyUsageBits != 0) {
                builder.addExtension(Extension.keyUsage, critical, new KeyUsage(keyUsageBits));
            }
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder(signatureAlg).build(keyPair.getPrivate())));
            return new KeyCertData(certificate, keyPair.getPrivate());
        } catch (CertIOException | OperatorCreationException e) {
            // Rewrapped so callers only need to handle GeneralSecurityException.
            throw new CertificateException("Error creating the certificate for " + subject, e);
        }
    }
}
