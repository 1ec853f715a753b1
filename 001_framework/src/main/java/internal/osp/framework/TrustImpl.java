package internal.osp.framework;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.util.LoadKeyStoreParams;
import internal.osp.common.crypto.fips.FipsUtil;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOSystemHasKeyStores;
import internal.osp.framework.configuration.schema.KeyStoreResolver;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * What a configuration (the system's or a tenant's) trusts: its TLS trust
 * store and its OCSP responder trust store, and the trust manager built
 * from the TLS trust store (the platform's default trust when none is
 * configured).
 */
public abstract class TrustImpl {
    /**
     * A loaded trust store.
     */
    public static final class TrustStore {
        /**
         * Null when the store is not configured or is disabled.
         */
        private final KeyStore m_keyStore;

        TrustStore(KeyStore keyStore) {
            m_keyStore = keyStore;
        }

        /**
         * Returns the key store.
         *
         * @return key store, or <code>null</code> when none is configured
         */
        public KeyStore getKeyStore() {
            return m_keyStore;
        }
    }

    private final TrustStore m_trustStore;
    private final TrustStore m_ocspTrustStore;
    private final X509TrustManager m_trustManager;
    private final Certificate[] m_tlsClientCertChain;

    /**
     * Constructor; loads the trust stores of a configuration.
     *
     * @param config  configuration
     * @param baseDir directory against which relative store paths resolve
     * @throws CoreException if a store cannot be loaded
     */
    protected TrustImpl(CFGOSystemHasKeyStores config, File baseDir) throws CoreException {
        KeyStoreResolver resolver = config.getKeyStoreResolver();
        if (resolver == null) {
            resolver = newKeyStoreResolver(config, baseDir);
        }
        // A store that is absent or disabled yields a TrustStore holding null, never a null
        // TrustStore.
        m_trustStore = new TrustStore(load(config, config.getKeyStoreTLSTrust(), resolver));
        m_ocspTrustStore = new TrustStore(load(config, config.getKeyStoreOCSPTrust(), resolver));
        CFGOKeyStore tls = config.getKeyStoreTLS();
        // The TLS key store is loaded only to read the client chain from it; it is not kept.
        KeyStore tlsStore = load(config, tls, resolver);
        try {
            // KeyStore.getCertificateChain gives null when the alias is missing or is not a key
            // entry, so the chain can be null even with a store configured.
            m_tlsClientCertChain = tlsStore == null ? null : tlsStore.getCertificateChain(tls.getKeyPairAlias());
        } catch (KeyStoreException e) {
            throw new CoreInitializationException("Error reading the TLS client certificate.", e);
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising the factory with a null key store makes it use the platform's default
            // trust.
            factory.init(m_trustStore.getKeyStore());
            X509TrustManager trustManager = null;
            // Takes the first X509 manager the factory offers; the field stays null if none is
            // offered.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            m_trustManager = trustManager;
        } catch (GeneralSecurityException e) {
            throw new CoreInitializationException("Error creating the trust manager.", e);
        }
    }

    /**
     * Creates the trust of a configuration, in FIPS form when FIPS mode is
     * on.
     *
     * @param config  configuration
     * @param baseDir directory against which relative store paths resolve
     * @return trust
     * @throws CoreException if a store cannot be loaded
     */
    public static TrustImpl newInstance(CFGOSystemHasKeyStores config, File baseDir) throws CoreException {
        // FIPS mode is read when the trust is created, so a later change of mode affects only
        // trusts created afterwards.
        return FipsUtil.getInstance().isFipsMode() ? new FipsTrustImpl(config, baseDir)
                : new StandardTrustImpl(config, baseDir);
    }

    /**
     * Creates the resolver of a configuration's key store paths: absolute
     * paths stay as they are, relative ones resolve against the base
     * directory, or else the configuration's location.
     *
     * @param config  configuration
     * @param baseDir base directory; may be <code>null</code>
     * @return resolver; it gives <code>null</code> for a store that does not
     * exist
     */
    public static KeyStoreResolver newKeyStoreResolver(CFGOSystemHasKeyStores config, File baseDir) {
        return keyStore -> {
            // An absolute path is used as it stands, but only if it names an existing regular
            // file.
            if (keyStore.isAbsolute()) {
                return keyStore.isFile() ? keyStore : null;
            }
            // The base directory takes precedence. The configuration's location is read each time
            // a path is resolved, not when the resolver is built.
            File dir = baseDir != null ? baseDir : config.getLocation();
            // With no directory at all, the relative path resolves against the process's working
            // directory.
            File resolved = dir == null ? keyStore : new File(dir, keyStore.getPath());
            return resolved.isFile() ? resolved : null;
        };
    }

    /**
     * Returns the key store type used when a store's configuration names
     * none.
     *
     * @return key store type
     */
    protected abstract String getDefaultKeyStoreType();

    private KeyStore load(CFGOSystemHasKeyStores config, CFGOKeyStore storeConfig, KeyStoreResolver resolver)
            throws CoreException {
        // A missing or disabled store is not an error. Only a store that is configured and enabled
        // must exist.
        if (storeConfig == null || !storeConfig.isEnabled()) {
            return null;
        }
        File file = resolver.resolveKeyStore(new File(storeConfig.getKeyStore()));
        if (file == null) {
            throw new CoreInitializationException("Key store " + storeConfig.getKeyStore() + " not found.");
        }
        // The subclass supplies the type when the configuration names none, e.g. PKCS12 for the
        // standard trust.
        String type = storeConfig.getType() == null ? getDefaultKeyStoreType() : storeConfig.getType();
        // The password holder is closed once the store is loaded, and also when loading fails.
        try (PasswordHolder password = OSPTrustUtil.getPassword(storeConfig.getKeyStorePassword(),
                config.getPasswordLoader())) {
            return new LoadKeyStoreParams(file, password, type).getKeyStore();
        } catch (GeneralSecurityException e) {
            throw new CoreInitializationException("Error loading key store " + file, e);
        }
    }

    /**
     * Returns the trust manager for TLS connections.
     *
     * @return trust manager
     */
    public X509TrustManager getTrustManager() {
        return m_trustManager;
    }

    /**
     * Returns the certificate chain of the TLS client key.
     *
     * @return chain, or <code>null</code> when no TLS client key is
     * configured
     */
    public Certificate[] getTlsClientCertChain() {
        // Clones the array so callers cannot replace entries in the stored chain. The certificates
        // themselves are shared.
        return m_tlsClientCertChain == null ? null : m_tlsClientCertChain.clone();
    }

    public TrustStore getTrustStore() {
        return m_trustStore;
    }

    public TrustStore getOCSPTrustStore() {
        return m_ocspTrustStore;
    }
}
