package internal.osp.framework.crypto;

import internal.atlaslite.jcce.net.DnsName;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Implementation for a class that creates self-signed key pairs for
 * configured tenant key stores.
 */
public class TenantKeyPairCreator implements HasKeyPairCreation {
    /**
     * Template for tenant-generated certificate subjects.
     */
    private static final String SUBJECT_TEMPLATE = "CN={0}:{1}";
    /**
     * Qualifier to use in subject name to indicate the key is used for
     * signing.
     */
    private static final String SIGNING_QUALIFIER = "Signing";
    /**
     * Qualifier to use in subject name to indicate the key is used for
     * encipherment.
     */
    private static final String ENCRYPTING_QUALIFIER = "Encrypting";
    /**
     * Qualifier to use in subject name to indicate the key is used for
     * both signing and encipherment.
     */
    private static final String MIXED_QUALIFIER = "Mixed";
    /**
     * Default RSA key size.
     */
    private static final int DEFAULT_RSA_KEY_SIZE = 2048;
    /**
     * Default EC key size.
     */
    private static final int DEFAULT_EC_KEY_SIZE = 256;
    /**
     * Default validity days.
     */
    private static final int DEFAULT_VALIDITY_DAYS = 730;
    /**
     * Tenant for keystore being created.
     */
    private final OSPTenant m_tenant;
    /**
     * Definition for keystore being created.
     */
    private final CFGOKeyStore m_definition;

    /**
     * Constructor.
     *
     * @param tenant           tenant for keystore being created; may not
     *                         be <code>null</code>
     * @param keyStoreDefition definition for keystore being created; may
     *                         not be <code>null</code>
     */
    public TenantKeyPairCreator(OSPTenant tenant, CFGOKeyStore keyStoreDefition) {
        m_tenant = tenant;
        m_definition = keyStoreDefition;
    }

    /**
     * Returns the tenant for keystore being created.
     *
     * @return tenant for keystore being created
     */
    protected OSPTenant getTenant() {
        return m_tenant;
    }

    /**
     * Returns the definition for keystore being created.
     *
     * @return definition for keystore being created
     */
    protected CFGOKeyStore getDefinition() {
        return m_definition;
    }

    /**
     * Returns the key usage to use for generated certificates.
     *
     * @return key usage to use for generated certificates
     */
    protected Collection<? extends CertificateUtil.KeyUsage> getUsage() {
        // Collected in the order of the definition's uses, one entry per use; a repeated use adds
        // a repeated usage and no uses give an empty collection.
        Collection<CertificateUtil.KeyUsage> usage = new ArrayList<>();
        for (CFGOKeyStore.KeyStoreUse nextUse : getDefinition().getUses()) {
            switch (nextUse) {
                case SIGNING:
                    usage.add(CertificateUtil.KeyUsage.DIGITAL_SIGNATURE);
                    break;
                case ENCRYPTING:
                    usage.add(CertificateUtil.KeyUsage.KEY_ENCIPHERMENT);
                    break;
                // TLS maps to key agreement only, so a TLS-only store gets neither the signing nor
                // the encrypting qualifier in its subject.
                case TLS:
                    usage.add(CertificateUtil.KeyUsage.KEY_AGREEMENT);
                    break;
                // Any use not listed above stops key creation rather than producing a certificate
                // with partial usage.
                default:
                    throw new IllegalStateException("Unsupported key use: " + nextUse);
            }
        }

        return usage;
    }

    /**
     * Returns the algorithm to use.
     *
     * @return algorithm to use
     */
    protected String getKeyAlg() {
        String retval = getDefinition().getCreationKeyAlg();

        // A missing or undefined algorithm falls back to RSA; the result is upper-cased so "rsa"
        // and "ec" match the switches in the size and signature methods.
        if (!StringUtil.isDefined(retval)) {
            retval = "RSA";
        }

        return retval.toUpperCase();
    }

    /**
     * Returns the key length.
     *
     * @return key length
     */
    protected int getKeySize() {
        int retval = getDefinition().getCreationKeySize();

        // Zero or negative means unset: RSA then gets 2048 bits and EC 256. Any other algorithm
        // has no default, so it must be given an explicit positive size or creation fails.
        if (retval <= 0) {
            switch (getKeyAlg()) {
                case "RSA":
                    retval = DEFAULT_RSA_KEY_SIZE;
                    break;
                case "EC":
                    retval = DEFAULT_EC_KEY_SIZE;
                    break;
                default:
                    throw new IllegalStateException("Unsupported key pair algorithm: " + getKeyAlg());
            }
        } else {
            // Reads the configured size a second time; it is the same value already held in
            // retval.
            retval = getDefinition().getCreationKeySize();
        }

        return retval;
    }

    /**
     * Returns the certificate signature algorithm.
     *
     * @return certificate signature algorithm
     */
    protected String getSignatureAlg() {
        String retval;
        // RSA and EC have fixed JCA names. For any other algorithm the name is built from the
        // upper-cased key algorithm, for example "DSA" with SHA-256 gives "SHA256withDSA", which
        // the provider must recognise.
        switch (getKeyAlg()) {
            case "RSA":
                switch (getDefinition().getCreationSigAlg()) {
                    case SHA_224:
                        retval = "SHA224withRSA";
                        break;
                    case SHA_256:
                        retval = "SHA256withRSA";
                        break;
                    case SHA_384:
                        retval = "SHA384withRSA";
                        break;
                    case SHA_512:
                        retval = "SHA512withRSA";
                        break;
                    default:
                        throw new IllegalStateException(
                                "Invalid certificate signature digest algorithm: " + getDefinition().getCreationSigAlg());
                }
                break;
            case "EC":
                switch (getDefinition().getCreationSigAlg()) {
                    case SHA_224:
                        retval = "SHA224withECDSA";
                        break;
                    case SHA_256:
                        retval = "SHA256withECDSA";
                        break;
                    case SHA_384:
                        retval = "SHA384withECDSA";
                        break;
                    case SHA_512:
                        retval = "SHA512withECDSA";
                        break;
                    default:
                        throw new IllegalStateException(
                                "Invalid certificate signature digest algorithm: " + getDefinition().getCreationSigAlg());
                }
                break;
            default:
                switch (getDefinition().getCreationSigAlg()) {
                    case SHA_224:
                        retval = "SHA224with" + getKeyAlg();
                        break;
                    case SHA_256:
                        retval = "SHA256with" + getKeyAlg();
                        break;
                    case SHA_384:
                        retval = "SHA384with" + getKeyAlg();
                        break;
                    case SHA_512:
                        retval = "SHA512with" + getKeyAlg();
                        break;
                    default:
                        throw new IllegalStateException(
                                "Invalid certificate signature digest algorithm: " + getDefinition().getCreationSigAlg());
                }
        }

        return retval;
    }

    /**
     * Returns the certificate validity in days.
     *
     * @return certificate validity in days
     */
    protected int getValidityDays() {
        int retval = getDefinition().getCreationValidityDays();

        // Zero or negative means unset and gives 730 days of validity.
        if (retval <= 0) {
            retval = DEFAULT_VALIDITY_DAYS;
        }

        return retval;
    }

    @Override
    public Map.Entry<? extends Certificate, ? extends PrivateKey> createKeyPair()
            throws GeneralSecurityException {
        SelfSignedKeyPairFactory factory = SelfSignedKeyPairFactory.getInstance();
        Collection<? extends CertificateUtil.KeyUsage> usage = getUsage();
        String qualifier = null;
        // Signing takes precedence: a key with both signing and encipherment usage is still
        // labelled "Signing". "Mixed" is used only when neither is present, such as a TLS-only
        // store.
        if (usage.contains(CertificateUtil.KeyUsage.DIGITAL_SIGNATURE)) {
            qualifier = SIGNING_QUALIFIER;
        }
        if (usage.contains(CertificateUtil.KeyUsage.KEY_ENCIPHERMENT) || usage.contains(CertificateUtil.KeyUsage.DATA_ENCIPHERMENT)) {
            if (qualifier == null) {
                qualifier = ENCRYPTING_QUALIFIER;
            }
        }
        if (qualifier == null) {
            qualifier = MIXED_QUALIFIER;
        }
        String tenName = getTenant().getTenantConfiguration().getDisplayName();
        // An undefined display name falls back to the tenant id, so the subject always names the
        // tenant, for example "CN=Acme:Signing".
        if (!StringUtil.isDefined(tenName)) {
            tenName = getTenant().getTenantConfiguration().getId();
        }
        String subject = MessageFormat.format(SUBJECT_TEMPLATE, tenName, qualifier);
        // Only the first interface whose proxy domain is not an IPv4 or IPv6 literal adds DC
        // components; "a.example.org" appends ",DC=a,DC=example,DC=org". When every domain is an
        // address literal the subject stays CN only.
        if (!CollectionUtil.isEmpty(getTenant().getHttpInterfaces())) {
            StringBuilder builder = new StringBuilder(subject);
            for (CFGOHTTPInterface nextIntf : getTenant().getHttpInterfaces()) {
                String proxyDomain = nextIntf.getProxyDomain();
                if (!NetAddressUtil.isIPv4(proxyDomain) && !NetAddressUtil.isIPv6(proxyDomain)) {
                    List<String> labels = new DnsName(proxyDomain).getLabels();
                    for (String nextLabel : labels) {
                        builder.append(",DC=").append(nextLabel);
                    }
                    break;
                }
            }
            subject = builder.toString();
        }
        // Usage is turned into key usage bits by the factory; the final argument is passed as true
        // unchanged.
        SelfSignedKeyPairFactory.KeyCertData keyCert = factory.generateKeyPair(
                subject,
                getKeyAlg(),
                getKeySize(),
                getSignatureAlg(),
                getValidityDays(),
                factory.getUsageBits(usage),
                true);

        return CollectionUtil.newEntry(keyCert.getCertificate(), keyCert.getPrivateKey());
    }
}
