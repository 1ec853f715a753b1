package internal.osp.framework;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySetFactory;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.DriverHandle;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LoadKeyStoreParams;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.util.uuid.UUIDVersion;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.framework.authentication.AuthService;
import internal.osp.framework.cluster.ClusterMessagingManager;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.KeyStoreResolver;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.cluster.CFGOCluster;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.HasCryptoParams;
import internal.osp.framework.crypto.OSPKeyManager;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorIncomingHTTP;
import internal.osp.framework.persistence.PersistentStorageCryptoManager;
import internal.osp.framework.roles.OSPRole;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A running tenant: its configuration, keys, logging, and the services
 * created from the service configurations it holds (each configuration
 * names the class of its service).
 */
public class OSPTenant implements IResourceKeyResolver, LoggingSink, AuditSink, HasLoggableName {
    /**
     * Role of a tenant administrator.
     */
    public static final OSPRole ROLE_TENANT_ADMINISTRATOR = new OSPRole(OSPConstants.SYSTEM_ROLE_SET, "tenantAdmin");

    /**
     * Security property holding the tenant's key library.
     */
    public static final String PROPERTY_KEY_LIBRARY = "internal.osp.framework.key-library";

    /**
     * Security property holding the resolver of the tenant's decryption keys.
     */
    public static final String PROPERTY_KEY_RESOLVER = "internal.osp.framework.library-key-resolver";

    /**
     * Tenant property turning branding injection on or off.
     */
    public static final String PROPERTY_BRANDING_INJECTION = "brandingInjection";

    /**
     * Key references protecting cluster messages.
     */
    private static final HasCryptoParams CLUSTER_CRYPTO_PARAMS = new HasCryptoParams() {
        @Override
        public int getEncryptionKeyRefId() {
            return SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST;
        }

        @Override
        public int getMacKeyRefId() {
            return SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_STRONGEST;
        }
    };

    private final Object m_lock = new Object();
    private volatile CFGOOSP.TenantConfig m_tenantConfig;
    private final String m_id;
    private final Map<String, OSPService<?>> m_services = new LinkedHashMap<>();
    private volatile OSPContext.OSPComponentState m_state = OSPContext.OSPComponentState.STATE_STOPPED;
    private volatile Level m_level = Level.INFO;
    private final OSPTenantLogger m_logging;
    private final TenantKeyLibrary m_keyLibrary = new TenantKeyLibrary();
    private final Properties m_securityProperties = new Properties();
    private final OSPKeys m_keys;
    private final UUIDFactory m_uuidFactory = UUIDFactory.getInstance(UUIDVersion.V4);
    private TrustImpl m_trust;
    private final CryptoProvider m_cryptoProvider;
    private final MonitorIncomingHTTP m_incomingHTTPMonitor = new MonitorIncomingHTTP();
    private OSPStorageProviders m_storageProviders;
    private ClusterMessagingManager.RegistrationHandle m_clusterChannel;
    private final Collection<DriverHandle> m_loggerHandles = new ArrayList<>();

    /**
     * Constructor for a tenant of the running system configuration (not
     * started).
     *
     * @param tenantId tenant identifier
     * @throws OSPNotFoundException if the system configuration has no such
     *                              tenant
     */
    public OSPTenant(String tenantId) throws OSPNotFoundException {
        this(findConfig(tenantId));
    }

    /**
     * Constructor (the tenant is not started).
     *
     * @param tenantConfig tenant configuration
     */
    public OSPTenant(CFGOOSP.TenantConfig tenantConfig) {
        m_tenantConfig = tenantConfig;
        m_id = tenantConfig.getId();
        // The security properties hold this tenant's single key library, which loadKeys clears and
        // refills, so services given the properties see the keys of each restart.
        m_securityProperties.put(PROPERTY_KEY_LIBRARY, m_keyLibrary);
        m_securityProperties.put(PROPERTY_KEY_RESOLVER, new LibraryKeyResolver(m_keyLibrary));
        m_logging = new OSPTenantLogger(this, "Tenant", m_id);
        m_keys = new OSPKeys(this);
        m_cryptoProvider = new CryptoProvider(m_id, m_keyLibrary);
    }

    private static CFGOOSP.TenantConfig findConfig(String tenantId) throws OSPNotFoundException {
        CFGOOSP config = OSPContext.getOSPContext().getConfig();
        // A missing system configuration is reported as not found, like a missing tenant.
        CFGOOSP.TenantConfig tenantConfig = config == null ? null : config.getTenantConfigUnqualified(tenantId);
        if (tenantConfig == null) {
            throw new OSPNotFoundException("Not found: " + tenantId);
        }
        return tenantConfig;
    }

    /* Identity and configuration */

    public String getId() {
        return m_id;
    }

    @Override
    public String getLoggableName() {
        String name = getTenantConfiguration().getDisplayName();
        // For example, display name "Sales" and id "t1" give "Sales (t1)"; a missing or empty
        // display name gives just "t1".
        return name == null || name.isEmpty() ? m_id : name + " (" + m_id + ')';
    }

    public CFGOOSP.TenantConfig getConfig() {
        return m_tenantConfig;
    }

    /**
     * Replaces the tenant's configuration (services are not restarted).
     *
     * @param tenantConfig new configuration
     */
    public void setConfig(CFGOOSP.TenantConfig tenantConfig) {
        // A null configuration is ignored and the current one is kept.
        if (tenantConfig != null) {
            m_tenantConfig = tenantConfig;
        }
    }

    public CFGOTenant getTenantConfiguration() {
        return m_tenantConfig.getConfig();
    }

    /**
     * Returns the system configuration the tenant belongs to.
     *
     * @return system configuration
     */
    public CFGOOSP getSystemConfig() {
        return OSPContext.getOSPContext().getConfig();
    }

    public CFGOOSP.AdminScope getAdminScope() {
        return m_tenantConfig.getAdminScope();
    }

    public Collection<? extends String> getOtherAuthTenantIds() {
        return m_tenantConfig.getOtherAuthTenants();
    }

    /**
     * Returns the directory of the tenant's context (its files outside the
     * configuration).
     *
     * @return directory
     */
    public File getTenantContextDir() {
        return m_tenantConfig.getContextDir();
    }

    public File getLocation() {
        return getTenantConfiguration().getLocation();
    }

    public PasswordLoader getPasswordLoader() {
        return getTenantConfiguration().getPasswordLoader();
    }

    public OSPContext.OSPComponentState getState() {
        return m_state;
    }

    @Override
    public ResDesc resolve(String key) {
        return OSPContext.getOSPContext().resolve(key);
    }

    /* Interfaces */

    public Collection<? extends CFGOHTTPInterface> getHttpInterfaces() {
        return getTenantConfiguration().getHttpInterfaces();
    }

    /**
     * Returns an HTTP interface of the tenant.
     *
     * @param id interface identifier
     * @return interface, or <code>null</code>
     */
    public CFGOHTTPInterface getHttpInterface(String id) {
        for (CFGOHTTPInterface iface : getHttpInterfaces()) {
            if (iface.getId().equals(id)) {
                return iface;
            }
        }
        return null;
    }

    /**
     * Returns the first (primary) HTTP interface of the tenant.
     *
     * @return interface, or <code>null</code> when there is none
     */
    public CFGOHTTPInterface getPrimaryInterface() {
        for (CFGOHTTPInterface iface : getHttpInterfaces()) {
            return iface;
        }
        return null;
    }

    /**
     * Returns the interface on which a request arrived.
     *
     * @param request request
     * @return interface, or the primary one when none matches
     */
    public CFGOHTTPInterface mapToInterface(HttpServletRequest request) {
        for (CFGOHTTPInterface iface : getHttpInterfaces()) {
            String domain = iface.isReverseProxy() ? iface.getProxyDomain() : iface.getDomainName();
            int port = iface.isReverseProxy() ? iface.getProxyPort() : iface.getPort();
            // Host names are compared without case and ports exactly. A reverse-proxied interface
            // is matched on its proxy domain and port.
            if (request.getServerName().equalsIgnoreCase(domain) && request.getServerPort() == port) {
                return iface;
            }
        }
        // With no match, this falls back to the primary interface, which is null when the tenant
        // has none.
        return getPrimaryInterface();
    }

    /**
     * Returns descriptions of the tenant's interfaces (their base URLs).
     *
     * @return descriptions
     */
    public Collection<String> getInterfaceDescriptions() {
        Collection<String> result = new ArrayList<>();
        for (CFGOHTTPInterface iface : getHttpInterfaces()) {
            result.add(OSPRequestContext.getRequestInterfaceBaseUrl(iface, 1595,
                    OSPContext.getOSPContext().getWebAppContextPath(), m_id, null).toString());
        }
        return result;
    }

    /**
     * Returns the tenant's issuer URI (used in tokens between tenants): the
     * base URL of its primary interface.
     *
     * @return issuer URI
     */
    public String getIssuerUri() {
        CFGOHTTPInterface iface = getPrimaryInterface();
        if (iface == null) {
            // Without any interface, the issuer is "urn:osp:tenant:" plus the id, e.g.
            // "urn:osp:tenant:t1".
            return "urn:osp:tenant:" + m_id;
        }
        return OSPRequestContext.getRequestInterfaceBaseUrl(iface, 1595,
                OSPContext.getOSPContext().getWebAppContextPath(), m_id, null).toString();
    }

    /* Keys */

    public KeyLibrary getKeyLibrary() {
        return m_keyLibrary;
    }

    public Properties getSecurityProperties() {
        return m_securityProperties;
    }

    public OSPKeys getKeys() {
        return m_keys;
    }

    public TrustImpl getTrust() {
        return m_trust;
    }

    public UUIDFactory getUUIDFactory() {
        return m_uuidFactory;
    }

    /**
     * Returns a new random UUID.
     *
     * @return UUID octets
     */
    public byte[] newUUID() {
        try {
            return m_uuidFactory.newUUID();
        } catch (CoreLimitExceededException e) {
            // The limit exception is rethrown unchecked, so callers have nothing to handle.
            throw new IllegalStateException("Unexpected error generating random UUID", e);
        }
    }

    /**
     * Loads the keys of the tenant's enabled key stores into the key
     * library: a signing store gives the signing key, certificate and chain,
     * an encrypting store the decryption key, encryption certificate and
     * chain; and the aged certificates (and decryption key) a key roll left.
     *
     * @throws CoreException if a store cannot be loaded
     */
    private void loadKeys() throws CoreException {
        // A restart reads the stores again: keys deleted from them (aged ones) are gone.
        m_keyLibrary.clear();
        CFGOTenant config = getTenantConfiguration();
        KeyStoreResolver resolver = config.getKeyStoreResolver();
        // Without a configured resolver, one is built from the configuration and the tenant's
        // context directory.
        if (resolver == null) {
            resolver = TrustImpl.newKeyStoreResolver(config, getTenantContextDir());
        }
        // Disabled stores, and stores the resolver cannot find, are skipped without error.
        for (CFGOKeyStore keyStoreConfig : config.getKeyStores()) {
            if (!keyStoreConfig.isEnabled()) {
                continue;
            }
            File file = resolver.resolveKeyStore(new File(keyStoreConfig.getKeyStore()));
            if (file == null) {
                continue;
            }
            // Both password holders are closed once the store has been read, including when the
            // loop continues past a store without a key pair.
            try (PasswordHolder storePass = OSPTrustUtil.getPassword(keyStoreConfig.getKeyStorePassword(), getPasswordLoader());
                 PasswordHolder keyPass = OSPTrustUtil.getPassword(keyStoreConfig.getKeyPairPassword(), getPasswordLoader())) {
                KeyStore keyStore = new LoadKeyStoreParams(file, storePass, keyStoreConfig.getType()).getKeyStore();
                // Every secret key entry is added under its own alias, whether or not the store
                // has a key pair.
                for (String entryAlias : Collections.list(keyStore.aliases())) {
                    if (keyStore.entryInstanceOf(entryAlias, KeyStore.SecretKeyEntry.class)) {
                        m_keyLibrary.addKey(keyStore.getKey(entryAlias, keyPass.getPassword()), entryAlias);
                    }
                }
                String alias = keyStoreConfig.getKeyPairAlias();
                if (alias == null) {
                    continue; // a store used only for trust holds no key pair
                }
                Key key = keyStore.getKey(alias, keyPass.getPassword());
                Certificate cert = keyStore.getCertificate(alias);
                Certificate[] chain = keyStore.getCertificateChain(alias);
                // Aged entries use the key pair alias plus AGED_SUFFIX. When the store has no such
                // entry, the KeyStore lookups give null and put stores nothing, so the aged
                // aliases stay absent.
                String agedAlias = alias + OSPKeyManager.AGED_SUFFIX;
                // A store used for both signing and encrypting fills both sets from the same key
                // pair. A later store with the same use overwrites the entries it has.
                for (CFGOKeyStore.KeyStoreUse use : keyStoreConfig.getUses()) {
                    if (use == CFGOKeyStore.KeyStoreUse.SIGNING) {
                        m_keyLibrary.put("internal.osp.framework.signing-pk", key, null);
                        m_keyLibrary.put(OSPKeys.SIGNING_CERT, null, cert);
                        m_keyLibrary.putChain(OSPKeys.SIGNING_CERT_CHAIN, chain);
                        m_keyLibrary.put(OSPKeys.SIGNING_CERT_AGED, null, keyStore.getCertificate(agedAlias));
                    } else if (use == CFGOKeyStore.KeyStoreUse.ENCRYPTING) {
                        m_keyLibrary.put(OSPKeys.ENC_PK, key, null);
                        m_keyLibrary.put(OSPKeys.ENC_CERT, null, cert);
                        m_keyLibrary.putChain(OSPKeys.ALIAS_PREFIX + "enc-cert-chain", chain);
                        m_keyLibrary.put(OSPKeys.ENC_PK_AGED, keyStore.getKey(agedAlias, keyPass.getPassword()), null);
                        m_keyLibrary.put(OSPKeys.ENC_CERT_AGED, null, keyStore.getCertificate(agedAlias));
                    }
                }
            } catch (Exception e) {
                throw new CoreInitializationException("Error loading key store " + keyStoreConfig.getKeyStore()
                        + " of tenant " + m_id, e);
            }
        }
    }

    public CryptoProvider getCryptoProvider() {
        return m_cryptoProvider;
    }

    /**
     * Returns the JSON web key set of the tenant's public keys (signing and
     * encryption certificates).
     *
     * @return key set
     */
    public JWKeySet getJwks() {
        JWKeySet keySet = JWKeySetFactory.getInstance().newInstance();
        // A certificate that both signs and encrypts is one key of the set.
        java.util.Set<Certificate> added = new java.util.HashSet<>();
        for (String alias : CollectionUtil.aggregate(OSPKeys.SIGNING_CERT_ALIASES, OSPKeys.ENCRYPTION_CERT_ALIASES)) {
            Certificate cert = m_keyLibrary.getCertificate(alias);
            // Certificates are taken in signing, then encryption, alias order. A certificate
            // already added (equal by equals) is skipped, as are entries that are not X.509.
            if (cert instanceof X509Certificate && added.add(cert)) {
                keySet.addKey(new JWKey(Collections.singletonList((X509Certificate) cert)));
            }
        }
        return keySet;
    }

    /* Storage */

    /**
     * Returns a persistent storage provider of the tenant.
     *
     * @param id provider identifier; <code>null</code> for the default one
     * @return provider, or <code>null</code>
     */
    public PersistentStorage getStorageProvider(String id) {
        OSPStorageProviders providers = m_storageProviders;
        // Before the tenant has started, and after it has stopped, there are no providers and
        // every lookup gives null.
        if (providers == null) {
            return null;
        }
        // A null identifier asks for the default provider.
        return id == null ? providers.getDefaultProvider() : providers.getProvider(id);
    }

    /**
     * Returns the crypto manager protecting a storage provider's data.
     *
     * @param storage storage provider
     * @return crypto manager
     * @throws CoreInitializationException if the manager cannot be created
     */
    public PersistentStorageCryptoManager getStorageCryptoManager(PersistentStorage storage)
            throws CoreInitializationException {
        return m_storageProviders.getCryptoManager(storage);
    }

    /* References */

    public TernaryValue isResolvable(int refId, ReferenceType type) {
        return getTenantConfiguration().isResolvable(refId, type);
    }

    public TernaryValue isResolvable(String refId, ReferenceType type) {
        return getTenantConfiguration().isResolvable(refId, type);
    }

    public <T> T resolve(int refId, ReferenceType type, Class<? extends T> resultClass) {
        return getTenantConfiguration().resolve(refId, type, resultClass);
    }

    public <T> T resolve(String refId, ReferenceType type, Class<? extends T> resultClass) {
        return getTenantConfiguration().resolve(refId, type, resultClass);
    }

    /* User interface */

    public ReferrerPolicy getReferrerPolicy() {
        return getTenantConfiguration().getReferrerPolicy();
    }

    /**
     * Returns whether branding is injected into pages (tenant property
     * <code>brandingInjection</code>).
     *
     * @return TRUE, FALSE, or UNDEFINED when not configured
     */
    public TernaryValue getBrandingInjection() {
        Properties properties = getTenantConfiguration().getProperties();
        String value = properties == null ? null : properties.getProperty(PROPERTY_BRANDING_INJECTION);
        // A missing property gives UNDEFINED.
        return value == null ? TernaryValue.UNDEFINED : TernaryValue.UNDEFINED.fromXml(value);
    }

    /**
     * Returns the directories of the tenant's customized resources: the
     * <code>custom</code> directory of the tenant's context directory, when
     * it exists.
     *
     * @return directories
     */
    public Collection<File> getCustomerResourcePaths() {
        Collection<File> result = new ArrayList<>();
        File contextDir = getTenantContextDir();
        if (contextDir != null) {
            File custom = new File(contextDir, "custom");
            // Only an existing directory is returned; otherwise the collection is empty.
            if (custom.isDirectory()) {
                result.add(custom);
            }
        }
        return result;
    }

    /* Cluster */

    public ClusterMessagingManager.RegistrationHandle getClusterChannelHandle() {
        return m_clusterChannel;
    }

    /**
     * Returns the crypto parameters of the tenant's cluster channel.
     *
     * @return parameters
     */
    public HasCryptoParams getClusterCryptoParams() {
        // Every tenant returns the same shared instance, holding the reserved strongest encryption
        // and signing references.
        return CLUSTER_CRYPTO_PARAMS;
    }

    /**
     * Asks the tenant's services to send their state to the cluster.
     */
    public void requestClusterUpdate() {
        // All services answer under one request identifier.
        String request = newUUIDString();
        for (OSPService<?> service : getServices()) {
            if (service.isClusterMessaging()) {
                service.sendClusterUpdate(request);
            }
        }
    }

    private String newUUIDString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : newUUID()) {
            // Each byte becomes two lower-case hex digits, so 16 UUID octets give a 32-character
            // string; for example, byte -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /* Monitoring */

    public MonitorIncomingHTTP getIncomingHTTPMonitor() {
        return m_incomingHTTPMonitor;
    }

    /**
     * Returns the tenant's entry of a system list response.
     *
     * @return tenant description
     */
    public HasToResponseTypes handleGetList() {
        // The state and service identifiers are copied now, so the response shows one snapshot
        // even if the tenant changes before it is written.
        final String id = m_id;
        final String state = m_state.name();
        final Collection<String> services = new ArrayList<>();
        for (OSPService<?> service : getServices()) {
            services.add(service.getId());
        }
        return new HasToResponseTypes() {
            @Override
            public void toJson(JSONHandler handler) throws IOException {
                handler.startObject().name("id").stringValue(id).name("state").stringValue(state);
                handler.name("services").startArray();
                for (String service : services) {
                    handler.stringValue(service);
                }
                handler.endArray().endObject();
            }

            @Override
            public void toXml(XMLStreamWriter writer) throws XMLStreamException {
                writer.writeStartElement("tenant");
                writer.writeAttribute("id", id);
                writer.writeAttribute("state", state);
                for (String service : services) {
                    writer.writeStartElement("service");
                    writer.writeAttribute("id", service);
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }

            @Override
            public String toText() {
                return id + " (" + state + "): " + services;
            }
        };
    }

    /* Services */

    /**
     * Returns the running services.
     *
     * @return services
     */
    @SuppressWarnings("rawtypes")
    public Collection<OSPService> getServices() {
        synchronized (m_lock) {
            // A copy is returned so that callers can iterate without holding the lock.
            return new ArrayList<OSPService>(m_services.values());
        }
    }

    /**
     * Returns a running service.
     *
     * @param serviceId service identifier
     * @return service, or <code>null</code>
     */
    public OSPService<?> getService(String serviceId) {
        synchronized (m_lock) {
            return m_services.get(serviceId);
        }
    }

    /**
     * Returns the tenant's authentication service (the first running service
     * that authenticates, i.e. implements {@link AuthService}, in the order
     * of the configuration, so that a restarted service takes its place
     * again).
     *
     * @return authentication service, or <code>null</code>
     */
    public OSPService<?> getAuthService() {
        for (CFGOService serviceConfig : getTenantConfiguration().getServices()) {
            // Configuration order decides, not the order in which services were started;
            // configured services that are not running are skipped.
            OSPService<?> service = getService(serviceConfig.getId());
            if (service instanceof AuthService) {
                return service;
            }
        }
        return null;
    }

    /**
     * Returns whether a service is the tenant's authentication service.
     *
     * @param serviceId service identifier
     * @return <code>true</code> if it is
     */
    public boolean isAuthService(String serviceId) {
        OSPService<?> authService = getAuthService();
        return authService != null && authService.getId().equals(serviceId);
    }

    /**
     * Returns the handler for a request to one of the tenant's services.
     *
     * @param service service
     * @return handler
     * @throws CoreRequestException if the service cannot handle requests
     */
    public HasRequestHandler getHandler(OSPService<?> service) throws CoreRequestException {
        // Only a started service gets requests; any other state gives 503.
        if (service.getState() != OSPContext.OSPComponentState.STATE_STARTED) {
            throw new CoreRequestException("Service " + service.getId() + " is not running.",
                    XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, 503);
        }
        return service.getHandler();
    }

    /**
     * Starts the tenant: loads its keys and starts every enabled service of
     * its configuration.
     *
     * @throws CoreException if the keys cannot be loaded
     */
    public void startTenant() throws CoreException {
        synchronized (m_lock) {
            // The whole start runs under the tenant lock, so getServices, getService and stop wait
            // until every service has been tried. Starting a service takes the same lock again,
            // which Java monitors allow.
            m_state = OSPContext.OSPComponentState.STATE_STARTING;
            m_trust = TrustImpl.newInstance(getTenantConfiguration(), getTenantContextDir());
            // Keys are loaded before services are created, so services given the security
            // properties find the key library already filled.
            loadKeys();
            m_storageProviders = new OSPStorageProviders(this);
            addLoggers();
            CFGOCluster cluster = getTenantConfiguration().getEffectiveClusterSettings(getSystemConfig());
            if (cluster != null && cluster.isEnabled()) {
                // The channel opens only when effective cluster settings exist and are enabled.
                m_clusterChannel = ClusterMessagingManager.getInstance().openChannel(m_id);
            }
            for (CFGOService serviceConfig : getTenantConfiguration().getServices()) {
                if (serviceConfig.isEnabled()) {
                    try {
                        startService(serviceConfig);
                    } catch (CoreException e) {
                        StackUtil.logThrowable("Error starting service " + serviceConfig.getId() + " of tenant " + m_id,
                                e, m_logging);
                    }
                }
            }
            m_state = OSPContext.OSPComponentState.STATE_STARTED;
        }
    }

    /**
     * Hands the loggers of the tenant's configuration to the framework's logging.
     */
    private void addLoggers() {
        DriverContext driverContext = new DriverContext(OSPLogging.getLogger(), getTenantContextDir());
        for (CFGOLogger logger : getTenantConfiguration().getLoggers()) {
            try {
                // A logger that cannot be added is logged and skipped. Only the returned handles
                // are kept, so stop removes exactly these.
                DriverHandle handle = OSPLogging.add(getTenantConfiguration().getClassLoader(), logger, driverContext);
                if (handle != null) {
                    m_loggerHandles.add(handle);
                }
            } catch (CoreException e) {
                StackUtil.logThrowable("Error adding the logger " + logger.getId() + " of tenant " + m_id, e, m_logging);
            }
        }
    }

    /**
     * Starts a service from the tenant's current configuration.
     *
     * @param serviceId service identifier
     * @throws CoreRequestException if the service is not configured or does
     *                              not start
     */
    public void startService(String serviceId) throws CoreRequestException {
        CFGOService serviceConfig = getTenantConfiguration().getService(serviceId);
        if (serviceConfig == null) {
            throw new OSPNotFoundException("Not found: " + serviceId);
        }
        try {
            startService(serviceConfig);
        } catch (CoreException e) {
            throw new CoreRequestException("Error starting service " + serviceId, e);
        }
    }

    private void startService(CFGOService serviceConfig) throws CoreException {
        // The service object is created outside the lock; only the map update is guarded.
        OSPService<?> service = newService(serviceConfig);
        synchronized (m_lock) {
            // The service is registered before start, so it can be found while starting. If start
            // fails, it stays registered in STATE_STOPPED, and getHandler answers 503 for it until
            // it is stopped or started again.
            m_services.put(service.getId(), service);
        }
        service.start();
        OSPLogging.logInfo("Service " + service.getId() + " of tenant " + m_id + " started.");
    }

    /**
     * Creates a service from its configuration: the configuration names the
     * service class, which has a constructor taking the configuration and
     * the tenant (and optionally the security properties).
     */
    private OSPService<?> newService(CFGOService serviceConfig) throws CoreException {
        String className = serviceConfig.getExecutableClassName();
        try {
            // The class is loaded and initialized through the tenant configuration's class loader.
            Class<?> serviceClass = Class.forName(className, true, getTenantConfiguration().getClassLoader());
            for (Constructor<?> constructor : serviceClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                // A constructor matches when its first parameter accepts the configuration, its
                // second accepts an OSPTenant and an optional third accepts Properties. The first
                // match in the order returned by getConstructors is used, and the JDK does not
                // specify that order.
                if (params.length >= 2 && params.length <= 3 && params[0].isInstance(serviceConfig)
                        && params[1].isAssignableFrom(OSPTenant.class)
                        && (params.length == 2 || params[2].isAssignableFrom(Properties.class))) {
                    Object service = params.length == 2 ? constructor.newInstance(serviceConfig, this)
                            : constructor.newInstance(serviceConfig, this, m_securityProperties);
                    return (OSPService<?>) service;
                }
            }
            throw new CoreInitializationException("Service class " + className + " has no suitable constructor.");
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so that the error names what the constructor itself threw.
            throw new CoreInitializationException("Error creating service " + serviceConfig.getId(), e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new CoreInitializationException("Error creating service " + serviceConfig.getId(), e);
        }
    }

    /**
     * Stops and removes a service.
     *
     * @param serviceId service identifier
     * @param abandon   whether to abandon work in progress
     */
    public void stopService(String serviceId, boolean abandon) {
        OSPService<?> service;
        synchronized (m_lock) {
            // Removal is under the lock but stop runs outside it, so a slow stop does not block
            // lookups of other services.
            service = m_services.remove(serviceId);
        }
        // An unknown identifier is ignored.
        if (service != null) {
            service.stop(abandon);
        }
    }

    /**
     * Stops the tenant and all its services.
     *
     * @param abandon whether to abandon work in progress
     */
    public void stop(boolean abandon) {
        synchronized (m_lock) {
            m_state = OSPContext.OSPComponentState.STATE_STOPPING;
            // Services are stopped from a copy of the map, so a service whose stop calls back into
            // the tenant cannot disturb the iteration; the lock is reentrant.
            for (OSPService<?> service : new ArrayList<>(m_services.values())) {
                try {
                    service.stop(abandon);
                } catch (RuntimeException e) {
                    StackUtil.logThrowable("Error stopping service " + service.getId(), e, m_logging);
                }
            }
            m_services.clear();
            if (m_storageProviders != null) {
                m_storageProviders.shutdown();
                m_storageProviders = null;
            }
            if (m_clusterChannel != null) {
                m_clusterChannel.unregister();
                m_clusterChannel = null;
            }
            try {
                // Loggers are removed last, so failures logged while stopping services and storage
                // still reach the tenant's loggers.
                OSPLogging.remove(m_loggerHandles);
            } catch (CoreException e) {
                StackUtil.logThrowable("Error removing the loggers of tenant " + m_id, e, m_logging);
            }
            m_loggerHandles.clear();
            m_state = OSPContext.OSPComponentState.STATE_STOPPED;
        }
    }

    /* Health */

    /**
     * Checks that the tenant is running.
     *
     * @throws CoreRequestException with status 503 if it is not
     */
    public void heartbeat() throws CoreRequestException {
        if (m_state != OSPContext.OSPComponentState.STATE_STARTED) {
            throw new CoreRequestException("Tenant " + m_id + " is not running.",
                    XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, 503);
        }
    }

    /**
     * Checks that a service of the tenant is running and its heartbeat
     * passes.
     *
     * @param serviceId service identifier
     * @throws CoreRequestException with status 404 or 503 if it is not
     */
    public void heartbeat(String serviceId) throws CoreRequestException {
        OSPService<?> service = getService(serviceId);
        if (service == null) {
            throw new OSPNotFoundException("Not found: " + serviceId);
        }
        OSPHealthComponent health;
        try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, m_logging)) {
            health = service.heartbeat(Locale.getDefault(), builder, 0);
        } catch (CoreException e) {
            throw new CoreRequestException("Heartbeat of service " + serviceId + " failed.",
                    XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, 503);
        }
        // Statuses declared at or after FAILED count as unhealthy; a null result counts as
        // healthy.
        if (health != null && health.getStatus().compareTo(OSPHealthComponent.Status.FAILED) >= 0) {
            throw new CoreRequestException("Service " + serviceId + " is not healthy.",
                    XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, 503);
        }
    }

    /**
     * Checks the health of the tenant and all its services.
     *
     * @param locale  locale for the messages
     * @param builder diagnostics
     * @param indent  indentation level in the diagnostics
     * @return health
     */
    public OSPHealthComponent healthCheck(Locale locale, LogMessageBuilder builder, int indent) {
        // The tenant registered in the context is checked when there is one, so an instance
        // created by identifier reports the running tenant's state and services.
        OSPTenant running = OSPContext.getOSPContext().getTenant(m_id);
        OSPTenant tenant = running == null ? this : running;
        OSPHealthComponent result = new OSPHealthComponent(m_id);
        result.setStatus(tenant.m_state == OSPContext.OSPComponentState.STATE_STARTED ? OSPHealthComponent.Status.PASSED
                : OSPHealthComponent.Status.HALTED);
        for (OSPService<?> service : tenant.getServices()) {
            result.addHealthComponent(checkService(service, locale, builder, indent));
        }
        return result;
    }

    /**
     * Checks the health of one service of the tenant.
     *
     * @param serviceId service identifier
     * @param locale    locale for the messages
     * @param builder   diagnostics
     * @param indent    indentation level in the diagnostics
     * @return health
     */
    public OSPHealthComponent healthCheck(String serviceId, Locale locale, LogMessageBuilder builder, int indent) {
        OSPTenant running = OSPContext.getOSPContext().getTenant(m_id);
        // A service only counts when the tenant registered in the context runs it; otherwise it is
        // reported HALTED.
        OSPService<?> service = running == null ? null : running.getService(serviceId);
        if (service == null) {
            OSPHealthComponent result = new OSPHealthComponent(serviceId);
            result.setStatus(OSPHealthComponent.Status.HALTED);
            result.addDescription("The service is not running.");
            return result;
        }
        return checkService(service, locale, builder, indent);
    }

    private static OSPHealthComponent checkService(OSPService<?> service, Locale locale, LogMessageBuilder builder,
            int indent) {
        // A check that throws is reported FAILED with the exception's message, so one failing
        // service does not end the tenant's check.
        try {
            return service.healthCheck(locale, builder, indent);
        } catch (CoreException | RuntimeException e) {
            OSPHealthComponent result = new OSPHealthComponent(service.getId());
            result.setStatus(OSPHealthComponent.Status.FAILED);
            // String.valueOf turns a null message into "null".
            result.addDescription(String.valueOf(e.getMessage()));
            return result;
        }
    }

    /* Logging */

    public OSPTenantLogger getLogging() {
        return m_logging;
    }

    public Level getLevel() {
        return m_level;
    }

    public void setLogLevel(Level level) {
        m_level = level;
    }

    @Override
    public boolean isLoggable(Level level) {
        // Both the tenant level and the framework must allow the level. With the default INFO
        // (800), a FINE (500) message is dropped.
        return level.intValue() >= m_level.intValue() && OSPLogging.isLoggable(level);
    }

    @Override
    public boolean isDebugMode() {
        HasDebugSetting setting = new HasDebugSetting() {
            public TernaryValue getDebug() {
                return getTenantConfiguration().getDebug();
            }
        };
        return OSPContext.getDebugSetting(Collections.singleton(setting));
    }

    @Override
    public void log(LogEntry entry) {
        // A tenant id already set on the entry is kept; only a missing one gets this tenant's id.
        if (entry.get(FrameworkFields.OSP_FIELD_TENANTID) == null) {
            entry.put(FrameworkFields.OSP_FIELD_TENANTID, m_id);
        }
        OSPLogging.log(entry);
    }

    @Override
    public boolean isAuditable(XdasTaxonomy taxonomy, Level level) {
        return OSPLogging.isAuditable(taxonomy, level);
    }

    @Override
    public void audit(AuditEvent event) {
        // As for log entries, an existing tenant id is kept.
        if (event.get(FrameworkFields.OSP_FIELD_TENANTID) == null) {
            event.put(FrameworkFields.OSP_FIELD_TENANTID, m_id);
        }
        OSPLogging.audit(event);
    }

    public Collection<? extends DriverHandle> getAllLoggingDriverHandles() {
        return OSPLogging.getAllLoggingDriverHandles();
    }

    public Map<String, Object> populateMonitorData(DriverHandle driver) {
        return OSPLogging.populateMonitorData(driver);
    }

    public void resetMonitorData() {
        OSPLogging.resetMonitorData();
    }

    public void setAllFileLoggersToMostVerboseLevel() {
        OSPLogging.setAllFileLoggersToMostVerboseLevel();
    }

    public void revertAllFileLoggersToOriginalLevel() throws CoreException {
        OSPLogging.revertAllFileLoggersToOriginalLevel();
    }

    @Override
    public String toString() {
        return "OSPTenant[" + m_id + ']';
    }

    /**
     * The tenant's key library: keys and certificates by alias.
     */
    private static final class TenantKeyLibrary implements KeyLibrary {
        // Key stores keep aliases in lower case, so keys are found whatever case the alias is built in.
        private final Map<String, Key> m_keys = Collections.synchronizedMap(new TreeMap<String, Key>(String.CASE_INSENSITIVE_ORDER));
        /**
         * Certificates and chains are looked up by exact alias, unlike keys.
         */
        private final Map<String, Certificate> m_certs = Collections.synchronizedMap(new HashMap<String, Certificate>());
        private final Map<String, X509Certificate[]> m_chains =
                Collections.synchronizedMap(new HashMap<String, X509Certificate[]>());

        void put(String alias, Key key, Certificate cert) {
            // Null keys and certificates are not stored, so a missing entry never overwrites one
            // already present.
            if (key != null) {
                m_keys.put(alias, key);
            }
            if (cert != null) {
                m_certs.put(alias, cert);
            }
        }

        void clear() {
            m_keys.clear();
            m_certs.clear();
            m_chains.clear();
        }

        void putChain(String alias, Certificate[] chain) {
            // A null chain, as KeyStore gives for an alias without one, stores nothing.
            if (chain != null) {
                X509Certificate[] x509 = new X509Certificate[chain.length];
                for (int i = 0; i < chain.length; i++) {
                    // Every chain element must be an X.509 certificate; any other type throws
                    // ClassCastException.
                    x509[i] = (X509Certificate) chain[i];
                }
                m_chains.put(alias, x509);
            }
        }

        @Override
        public Key getKey(String alias) {
            return m_keys.get(alias);
        }

        @Override
        public void addKey(Key key, String alias) {
            m_keys.put(alias, key);
        }

        @Override
        public Certificate getCertificate(String alias) {
            return m_certs.get(alias);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return m_chains.get(alias);
        }

        @Override
        public boolean containsAlias(String alias) {
            return m_keys.containsKey(alias) || m_certs.containsKey(alias) || m_chains.containsKey(alias);
        }
    }
}
