package internal.osp.framework;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The keys of a tenant (its key library, trust stores and TLS socket
 * factory), and the key aliases and key-related defaults used in the
 * tenants' key libraries.
 */
public final class OSPKeys {
    /**
     * Separator between the parts of a constructed key alias.
     */
    private static final char ALIAS_SEPARATOR = '-';

    /**
     * Prefix of the framework's key library aliases.
     */
    public static final String ALIAS_PREFIX = "internal.osp.framework.";
    /**
     * Alias of the current signing certificate.
     */
    public static final String SIGNING_CERT = ALIAS_PREFIX + "signing-cert";
    /**
     * Alias of the previous (aged) signing certificate.
     */
    public static final String SIGNING_CERT_AGED = ALIAS_PREFIX + "signing-cert-aged";
    /**
     * Alias of the current signing certificate chain.
     */
    public static final String SIGNING_CERT_CHAIN = ALIAS_PREFIX + "signing-cert-chain";
    /**
     * Alias of the current encryption certificate.
     */
    public static final String ENC_CERT = ALIAS_PREFIX + "enc-cert";
    /**
     * Alias of the previous (aged) encryption certificate.
     */
    public static final String ENC_CERT_AGED = ALIAS_PREFIX + "enc-cert-aged";
    /**
     * Alias of the current decryption (private) key.
     */
    public static final String ENC_PK = ALIAS_PREFIX + "enc-pk";
    /**
     * Alias of the previous (aged) decryption (private) key.
     */
    public static final String ENC_PK_AGED = ALIAS_PREFIX + "enc-pk-aged";

    /**
     * Aliases of the signing certificates, current first.
     */
    public static final Collection<String> SIGNING_CERT_ALIASES =
            Collections.unmodifiableList(Arrays.asList(SIGNING_CERT, SIGNING_CERT_AGED));
    /**
     * Aliases of the encryption certificates, current first.
     */
    public static final Collection<String> ENCRYPTION_CERT_ALIASES =
            Collections.unmodifiableList(Arrays.asList(ENC_CERT, ENC_CERT_AGED));
    /**
     * Aliases of the signing certificate chains.
     */
    public static final Collection<String> SIGNING_CHAIN_ALIASES = Collections.singletonList(SIGNING_CERT_CHAIN);
    /**
     * Aliases of the decryption (private) keys, current first.
     */
    public static final Collection<String> DECRYPTION_KEY_ALIASES =
            Collections.unmodifiableList(Arrays.asList(ENC_PK, ENC_PK_AGED));

    /**
     * MAC algorithms whose secret keys every tenant has.
     */
    public static final Collection<HmacAlgorithm> DEFAULT_MAC_ALGORITHMS =
            Collections.singletonList(HmacAlgorithm.HMAC_SHA_256);
    /**
     * Symmetric encryption algorithms whose secret keys every tenant has.
     */
    public static final Collection<String> DEFAULT_ENC_ALGORITHMS = Collections.singletonList("AES");

    /**
     * Default maximum AES key size.
     */
    private static final int DEFAULT_MAX_AES_KEY_SIZE = 256;

    /**
     * Security property holding the tenant's system access value.
     */
    public static final String PROPERTY_SYSTEM_ACCESS = "SystemAccess";
    /**
     * Alias of the current signing (private) key.
     */
    public static final String SIGNING_PK = ALIAS_PREFIX + "signing-pk";

    private final OSPTenant m_tenant;
    /**
     * Random per instance, so only a caller that reads the tenant's security properties can
     * present it; a second OSPKeys for the same tenant replaces the stored value.
     */
    private final Long m_systemAccess = Long.valueOf(new SecureRandom().nextLong());
    /**
     * Built lazily by getSocketFactory; volatile so a factory built on one thread is seen fully
     * built on others.
     */
    private volatile SSLSocketFactory m_socketFactory;

    /**
     * Constructor; puts the tenant's system access value into its security
     * properties.
     *
     * @param tenant tenant
     */
    public OSPKeys(OSPTenant tenant) {
        m_tenant = tenant;
        tenant.getSecurityProperties().put(PROPERTY_SYSTEM_ACCESS, m_systemAccess);
    }

    public OSPTenant getTenant() {
        return m_tenant;
    }

    /**
     * Returns whether the tenant signs (it has a signing key).
     *
     * @return <code>true</code> if it does
     */
    public boolean doSigning() {
        return m_tenant.getKeyLibrary().containsAlias(SIGNING_PK);
    }

    /**
     * Returns whether a system access value is the tenant's (so that the
     * caller works with the tenant's own security properties).
     *
     * @param systemAccess value to check
     * @return <code>true</code> if it is the tenant's
     */
    public boolean allowAccess(Long systemAccess) {
        // Compared by value; null or any other value gives false.
        return m_systemAccess.equals(systemAccess);
    }

    /**
     * Returns the tenant's TLS trust store.
     *
     * @return trust store
     */
    public TrustImpl.TrustStore getTruststore() {
        return m_tenant.getTrust().getTrustStore();
    }

    /**
     * Returns the tenant's OCSP responder trust store.
     *
     * @return trust store
     */
    public TrustImpl.TrustStore getOCSPTruststore() {
        return m_tenant.getTrust().getOCSPTrustStore();
    }

    /**
     * Returns the certificate chain of the tenant's TLS client key.
     *
     * @return chain, or <code>null</code>
     */
    public Certificate[] getTlsClientCertChain() {
        return m_tenant.getTrust().getTlsClientCertChain();
    }

    /**
     * Returns a TLS socket factory trusting what the tenant trusts.
     *
     * @return socket factory
     */
    public SSLSocketFactory getSocketFactory() {
        // Read once into a local so the null check and the return see the same value. Two threads
        // may both build a factory; either one works and the last write stays.
        SSLSocketFactory factory = m_socketFactory;
        if (factory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers and random let the installed providers supply their defaults;
                // only trust comes from the tenant.
                context.init(null, new TrustManager[] {m_tenant.getTrust().getTrustManager()}, null);
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Thrown unchecked; m_socketFactory stays null, so the next call tries again.
                throw new IllegalStateException("Error creating the TLS socket factory of tenant " + m_tenant.getId(), e);
            }
            m_socketFactory = factory;
        }
        return factory;
    }

    /**
     * Builds the alias of a secret key from its algorithm and qualifying
     * parts (tenant, service, ..., key strength or index), for example
     * <code>AES-tenant1-128</code>.
     *
     * @param algorithm algorithm of the key
     * @param parts     qualifying parts, in order; <code>null</code> parts are
     *                  skipped
     * @return key alias
     */
    public static String constructKeyAlias(Object algorithm, Object... parts) {
        // String.valueOf turns a null algorithm into "null".
        StringBuilder alias = new StringBuilder(String.valueOf(algorithm));
        // constructKeyAlias("AES", "tenant1", null, 128) gives "AES-tenant1-128"; with no parts
        // the alias is the algorithm alone.
        for (Object part : parts) {
            if (part != null) {
                alias.append(ALIAS_SEPARATOR).append(part);
            }
        }
        return alias.toString();
    }

    /**
     * Returns the largest AES key size permitted by security properties:
     * <code>AESMaxKeySize</code> when set, otherwise derived from
     * <code>AES256Available</code> and <code>AES192Available</code>.
     *
     * @param securityProperties security properties; may be <code>null</code>
     * @return maximum AES key size in bits
     */
    public static int getMaxAesKeySize(Properties securityProperties) {
        if (securityProperties == null) {
            return DEFAULT_MAX_AES_KEY_SIZE;
        }
        // A Number wins over the flags and is truncated by intValue; a String such as "128" is not
        // a Number and is ignored.
        Object max = securityProperties.get("AESMaxKeySize");
        if (max instanceof Number) {
            return ((Number) max).intValue();
        }
        // Only Boolean.FALSE counts, so a missing flag or the string "false" leaves 256.
        // AES192Available is read only when AES256Available is false: both false gives 128,
        // otherwise 192.
        if (Boolean.FALSE.equals(securityProperties.get("AES256Available"))) {
            return Boolean.FALSE.equals(securityProperties.get("AES192Available")) ? 128 : 192;
        }
        return DEFAULT_MAX_AES_KEY_SIZE;
    }
}
