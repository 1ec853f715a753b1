package internal.osp.framework.config;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.system.tenant.TenantClassLoaderSupplier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

/**
 * Reads and writes the stored system configurations. Under
 * <code>WEB-INF/conf</code> of the configuration context, each
 * configuration (current, previous, ...) has a directory holding
 * <code>bootstrapcfg.xml</code> and <code>ospcfg.xml</code>, and for each
 * tenant referenced by the system configuration a directory named by the
 * reference holding <code>tenantcfg.xml</code> and, in
 * <code>services</code>, a <code>&lt;ref&gt;cfg.xml</code> file for each
 * service referenced by the tenant.
 */
public class OSPConfigurationCache {
    /**
     * A stored configuration.
     */
    public enum Configuration {
        CURRENT("current"),
        PREVIOUS("previous"),
        DEFAULT("default");

        private final String m_dirName;

        Configuration(String dirName) {
            m_dirName = dirName;
        }

        /**
         * Returns the name of the configuration's directory.
         *
         * @return directory name
         */
        public String getDirName() {
            return m_dirName;
        }

        /**
         * Returns the configuration with a name (its constant or directory
         * name, ignoring case).
         *
         * @param name name
         * @return configuration, or <code>null</code>
         */
        public static Configuration fromString(String name) {
            for (Configuration configuration : values()) {
                // Either the constant or the directory name matches, ignoring case, so CURRENT and
                // current both work; unknown names and null give null.
                if (configuration.name().equalsIgnoreCase(name) || configuration.m_dirName.equalsIgnoreCase(name)) {
                    return configuration;
                }
            }
            return null;
        }
    }

    /**
     * The current configuration.
     */
    public static final Configuration CURRENT = Configuration.CURRENT;

    public static final String BOOTSTRAP_FILE = "bootstrapcfg.xml";
    public static final String SYSTEM_FILE = "ospcfg.xml";
    public static final String TENANT_FILE = "tenantcfg.xml";
    public static final String SERVICES_DIR = "services";
    /**
     * Appended to the reference with no separator: reference mail gives mailcfg.xml.
     */
    public static final String SERVICE_FILE_SUFFIX = "cfg.xml";

    private final File m_webInfDir;
    private final boolean m_validate;
    private final ConfigurationLocator m_locator;
    /**
     * Created in a field initializer, so it gets this before the constructor body has set the
     * locator and the other fields.
     */
    private final TenantClassLoaderSupplier m_classLoaderSupplier = new TenantClassLoaderSupplier(this);

    /**
     * Constructor.
     *
     * @param webInfDir WEB-INF directory of the web application
     */
    public OSPConfigurationCache(File webInfDir) {
        this(webInfDir, true);
    }

    /**
     * Constructor.
     *
     * @param webInfDir WEB-INF directory of the web application
     * @param validate  whether loaded configurations are validated
     */
    public OSPConfigurationCache(File webInfDir, boolean validate) {
        m_webInfDir = webInfDir;
        m_validate = validate;
        m_locator = new ConfigurationLocator(webInfDir);
    }

    public ConfigurationLocator getConfigurationLocator() {
        return m_locator;
    }

    public TenantClassLoaderSupplier getTenantClassLoaderSupplier() {
        return m_classLoaderSupplier;
    }

    /**
     * Returns the class loader of the framework itself.
     *
     * @return class loader
     */
    public static ClassLoader getOSPSystemClassLoader() {
        return OSPConfigurationCache.class.getClassLoader();
    }

    /* Directories */

    /**
     * Returns the directory of a stored configuration under a context
     * directory.
     *
     * @param contextDir    context directory (holding WEB-INF)
     * @param configuration configuration
     * @return directory
     */
    public static File constructConfigDir(File contextDir, Configuration configuration) {
        // For example, context /ctx and CURRENT give /ctx/WEB-INF/conf/current.
        return new File(new File(new File(contextDir, "WEB-INF"), "conf"), configuration.getDirName());
    }

    /**
     * Returns the directory of a tenant of a stored configuration.
     *
     * @param contextDir    context directory (holding WEB-INF)
     * @param configuration configuration
     * @param tenantRef     tenant reference
     * @return directory
     */
    public static File constructTenantConfigDir(File contextDir, Configuration configuration, CFGOReference tenantRef) {
        // Named by the reference identifier; the overload taking a tenant uses its identifier, and
        // both give the same directory only when they match.
        return new File(constructConfigDir(contextDir, configuration), tenantRef.getRefId());
    }

    /**
     * Returns the directory of a tenant of a stored configuration.
     *
     * @param contextDir    context directory (holding WEB-INF)
     * @param configuration configuration
     * @param tenant        tenant
     * @return directory
     */
    public static File constructTenantConfigDir(File contextDir, Configuration configuration, CFGOTenant tenant) {
        return new File(constructConfigDir(contextDir, configuration), tenant.getId());
    }

    /**
     * Returns the directory of the services of a tenant of a stored
     * configuration.
     *
     * @param contextDir    context directory (holding WEB-INF)
     * @param configuration configuration
     * @param tenantRef     tenant reference
     * @return directory
     */
    public static File constructServiceConfigDir(File contextDir, Configuration configuration,
            CFGOReference tenantRef) {
        return new File(constructTenantConfigDir(contextDir, configuration, tenantRef), SERVICES_DIR);
    }

    /**
     * Returns the directory of the services of a tenant of a stored
     * configuration.
     *
     * @param contextDir    context directory (holding WEB-INF)
     * @param configuration configuration
     * @param tenant        tenant
     * @return directory
     */
    public static File constructServiceConfigDir(File contextDir, Configuration configuration, CFGOTenant tenant) {
        return new File(constructTenantConfigDir(contextDir, configuration, tenant), SERVICES_DIR);
    }

    public File getConfigDirectory(Configuration configuration) {
        return constructConfigDir(m_locator.getContextDir(), configuration);
    }

    public File getCurrentConfigDirectory() {
        return getConfigDirectory(CURRENT);
    }

    public File getCurrentConfigTenantDirectory(String tenantId) {
        // Always under the current configuration, whatever configuration the tenant belongs to.
        return new File(getCurrentConfigDirectory(), tenantId);
    }

    public File getCurrentConfigServicesDirectory(String tenantId) {
        return new File(getCurrentConfigTenantDirectory(tenantId), SERVICES_DIR);
    }

    /**
     * Returns the base directory of a tenant (where relative paths of its
     * configuration, such as key stores, resolve).
     *
     * @param tenantId tenant identifier
     * @return directory
     */
    public File getTenantBaseDir(String tenantId) {
        // Unlike the overload taking a system configuration, this is the tenant's directory in the
        // current configuration, not a context directory.
        return getCurrentConfigTenantDirectory(tenantId);
    }

    /**
     * Returns the context directory (holding <code>WEB-INF</code>) of a
     * tenant of a system configuration: the directory named by its
     * reference's <code>configDir</code> value (relative to the current
     * configuration directory), or else the shared context directory.
     *
     * @param system   system configuration
     * @param tenantId tenant identifier
     * @return directory
     * @throws CoreExceptionWithOutcome if the directory named by the
     *                                  reference is not a valid path
     */
    public File getTenantBaseDir(CFGOOSP system, String tenantId) throws CoreExceptionWithOutcome {
        CFGOReference ref = system.getTenantReference(tenantId);
        String dir = ref == null ? null : ref.getNamedValues().get("configDir");
        if (!StringUtil.isDefined(dir)) {
            // With no reference or no configDir value, tenants share the locator's context
            // directory.
            return m_locator.getContextDir();
        }
        try {
            // The canonical form removes . and .. segments, so ../shared from conf/current gives
            // conf/shared. A path that cannot be made canonical is reported as invalid input.
            return new File(getCurrentConfigDirectory(), dir).getCanonicalFile();
        } catch (IOException e) {
            throw new CoreExceptionWithOutcome("Invalid configuration directory " + dir + " of tenant " + tenantId,
                    XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
        }
    }

    /**
     * Returns whether a configuration is stored.
     *
     * @param configuration configuration
     * @return <code>true</code> if its system configuration file exists
     */
    public boolean exists(Configuration configuration) {
        // Only the system file decides; the bootstrap file is optional.
        return new File(getConfigDirectory(configuration), SYSTEM_FILE).isFile();
    }

    /* Loading */

    /**
     * Loads a stored configuration.
     *
     * @param configuration configuration
     * @return configuration
     * @throws CoreExceptionWithOutcome if it cannot be loaded
     */
    public SystemConfiguration get(Configuration configuration) throws CoreExceptionWithOutcome {
        return get(configuration, null);
    }

    /**
     * Loads a stored configuration.
     *
     * @param configuration   configuration
     * @param loggerBootstrap bootstrap configuration in use for logging while
     *                        loading; may be <code>null</code>
     * @return configuration
     * @throws CoreExceptionWithOutcome if it cannot be loaded
     */
    public SystemConfiguration get(Configuration configuration, CFGOBootstrap loggerBootstrap)
            throws CoreExceptionWithOutcome {
        File dir = getConfigDirectory(configuration);
        // The bootstrap and system files get the plain system properties; only tenants and their
        // services get the bootstrap properties.
        Properties properties = System.getProperties();
        try {
            CFGOBootstrap bootstrap = null;
            File bootstrapFile = new File(dir, BOOTSTRAP_FILE);
            // Without a bootstrap file the tenants get the system properties as their base.
            if (bootstrapFile.isFile()) {
                bootstrap = ConfigurationUtil.loadConfigFile(bootstrapFile, CFGOBootstrap.getFactory(), properties, null);
                bootstrap.setLocation(dir);
            }
            // Loaded here, so a bad loader or properties file fails the whole configuration as
            // invalid input.
            Properties bootstrapProperties = bootstrap != null ? new BootstrapProperties(bootstrap).getProperties()
                    : properties;
            CFGOOSP system = ConfigurationUtil.loadConfigFile(new File(dir, SYSTEM_FILE),
                    CFGOOSP.getFactory(m_classLoaderSupplier), properties, null);
            system.setLocation(dir);
            for (CFGOReference tenantRef : system.getTenantReferences()) {
                // Each tenant's properties are the bootstrap properties plus its own properties
                // file; if that file cannot be read, the CoreExceptionWithOutcome passes through
                // unchanged.
                CFGOTenant tenant = loadTenant(configuration, tenantRef,
                        getTenantPropertiesLoader(tenantRef, bootstrapProperties).getProperties());
                // The admin scope and the list under NAME_AUTH_FROM_OTHER_TENANTS come from the
                // reference's named values. The directory is that of the configuration being
                // loaded.
                system.addTenantUnconditionally(
                        CFGOOSP.AdminScope.OSP.fromXml(tenantRef.getNamedValues().get(CFGOOSP.NAME_ADMIN_SCOPE)),
                        parseList(tenantRef.getNamedValues().get(CFGOOSP.NAME_AUTH_FROM_OTHER_TENANTS)),
                        constructTenantConfigDir(m_locator.getContextDir(), configuration, tenantRef), tenant);
            }
            return new SystemConfiguration(system, bootstrap);
        } catch (ValidationException e) {
            throw new CoreExceptionWithOutcome("Invalid bootstrap properties of the " + configuration.getDirName()
                    + " configuration in " + dir, XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
        } catch (XmlParseException | FileNotFoundException | CoreInitializationException e) {
            throw new CoreExceptionWithOutcome("Error loading the " + configuration.getDirName()
                    + " configuration from " + dir, e);
        }
    }

    private CFGOTenant loadTenant(Configuration configuration, CFGOReference tenantRef, Properties properties)
            throws XmlParseException, FileNotFoundException, CoreInitializationException {
        File tenantDir = constructTenantConfigDir(m_locator.getContextDir(), configuration, tenantRef);
        CFGOTenant tenant = ConfigurationUtil.loadConfigFile(new File(tenantDir, TENANT_FILE),
                CFGOTenant.getFactory(m_classLoaderSupplier), properties, null);
        tenant.setLocation(tenantDir);
        // A class loader set by the tenant file wins; otherwise the supplier's loader for the
        // tenant is used. It must be set before the services below, which are built with it.
        if (tenant.getClassLoader() == null) {
            tenant.setClassLoader(m_classLoaderSupplier.getTenantClassLoader(tenant.getId()));
        }
        File servicesDir = new File(tenantDir, SERVICES_DIR);
        for (CFGOReference serviceRef : tenant.getServiceReferences()) {
            // The file is named by the service reference, as services/<ref>cfg.xml.
            // usePasswordLoader counts only for the value true, in any case.
            CFGOService service = CFGOTenant.newService(new File(servicesDir, serviceRef.getRefId() + SERVICE_FILE_SUFFIX),
                    tenant.getClassLoader(), properties,
                    Boolean.parseBoolean(serviceRef.getNamedValues().get("usePasswordLoader")));
            // The location is the services directory, not the file.
            service.setLocation(servicesDir);
            tenant.addService(service);
        }
        return tenant;
    }

    private static java.util.Collection<String> parseList(String value) {
        // Trimmed first so outer blanks make no empty token: " a, b ,c " gives [a, b, c], while
        // "a,,b" gives an empty middle entry. An undefined value gives an empty list; both lists
        // are fixed-size.
        return StringUtil.isDefined(value) ? Arrays.asList(value.trim().split("\\s*,\\s*"))
                : java.util.Collections.<String>emptyList();
    }

    /* Storing */

    /**
     * Creates a system configuration from its parts.
     *
     * @param system    system configuration
     * @param bootstrap bootstrap configuration
     * @return configuration
     */
    public static SystemConfiguration newConfiguration(CFGOOSP system, CFGOBootstrap bootstrap) {
        return new SystemConfiguration(system, bootstrap);
    }

    /**
     * Adds (or replaces) a tenant in a system configuration, with a tenant
     * reference of the same identifier.
     *
     * @param system system configuration
     * @param tenant tenant configuration
     */
    public static void set(CFGOOSP system, CFGOTenant tenant) {
        system.addTenant(tenant);
        // An existing reference is kept with its named values; one is created only for a new
        // tenant.
        if (system.getTenantReference(tenant.getId()) == null) {
            system.addTenantReference(new CFGOReference(tenant.getId(), ReferenceType.TENANT));
        }
    }

    /**
     * Adds (or replaces) a tenant in a system configuration, with the tenant
     * reference it was loaded through.
     *
     * @param system    system configuration
     * @param tenant    tenant configuration
     * @param tenantRef tenant reference
     * @throws CoreExceptionWithOutcome if the reference is not the tenant's
     */
    public static void set(CFGOOSP system, CFGOTenant tenant, CFGOReference tenantRef)
            throws CoreExceptionWithOutcome {
        // Checked first so a mismatch leaves the system configuration unchanged.
        if (!tenant.getId().equals(tenantRef.getRefId())) {
            throw new CoreExceptionWithOutcome("Tenant " + tenant.getId() + " does not match its reference "
                    + tenantRef.getRefId());
        }
        // Removing first lets the given reference replace any old one with the same identifier.
        system.removeTenantReference(tenant.getId());
        system.addTenantReference(tenantRef);
        system.addTenant(tenant);
    }

    /**
     * Stores a configuration: its bootstrap and system files, and the files
     * of each tenant and its services.
     *
     * @param configuration configuration to store as
     * @param system        configuration
     * @throws CoreExceptionWithOutcome if it cannot be written
     */
    public void put(Configuration configuration, SystemConfiguration system) throws CoreExceptionWithOutcome {
        // Files are written in place one by one, so a failure midway leaves earlier files already
        // replaced. Files of tenants or services absent from the configuration are neither written
        // nor removed, nor is an old bootstrap file when there is no bootstrap.
        File dir = getConfigDirectory(configuration);
        try {
            Files.createDirectories(dir.toPath());
            if (system.getBootstrap() != null) {
                write(system.getBootstrap(), new File(dir, BOOTSTRAP_FILE));
            }
            write(system.getSystem(), new File(dir, SYSTEM_FILE));
            for (CFGOTenant tenant : system.getSystem().getAllTenants()) {
                // Named by tenant identifier, while loading names it by reference identifier; set
                // with a reference keeps the two equal.
                File tenantDir = new File(dir, tenant.getId());
                write(tenant, new File(tenantDir, TENANT_FILE));
                for (CFGOService service : tenant.getServices()) {
                    // Named by service identifier; loading looks for the service reference's
                    // identifier.
                    write(service, new File(new File(tenantDir, SERVICES_DIR), service.getId() + SERVICE_FILE_SUFFIX));
                }
            }
        } catch (IOException | XmlTransformException e) {
            throw new CoreExceptionWithOutcome("Error storing the " + configuration.getDirName()
                    + " configuration in " + dir, e);
        }
    }

    private static void write(CanAppend config, File file) throws IOException, XmlTransformException {
        // Creates the tenant and services directories on the way.
        Files.createDirectories(file.getParentFile().toPath());
        try (InputStream data = ConfigurationUtil.getSerializedData(config)) {
            // Overwrites an existing file; the serialized stream is closed afterwards.
            Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /* Properties */

    /**
     * A loaded bootstrap configuration with the properties it provides.
     */
    public static class BootstrapProperties {
        private final CFGOBootstrap m_bootstrap;
        private Properties m_properties;

        public BootstrapProperties(CFGOBootstrap bootstrap) {
            m_bootstrap = bootstrap;
        }

        public CFGOBootstrap getBootstrap() {
            return m_bootstrap;
        }

        /**
         * Returns the bootstrap properties (on top of the system properties),
         * loaded on first use: from the bootstrap's properties loader when it
         * names one (with its properties file when one is named), else from
         * its properties file.
         *
         * @return properties
         * @throws ValidationException if the loader or the file named by the
         *                             bootstrap configuration cannot be used
         */
        public synchronized Properties getProperties() throws ValidationException {
            // Loaded once and kept. A failed load throws before anything is kept, so the next call
            // tries again.
            if (m_properties == null) {
                m_properties = load();
            }
            return m_properties;
        }

        private Properties load() throws ValidationException {
            Properties properties = new Properties();
            // System properties go in first, so loaded values override them.
            properties.putAll(System.getProperties());
            File file = m_bootstrap.getPropertiesFile();
            String loaderName = m_bootstrap.getPropertiesLoader();
            try (ValidationMessages messages = new ValidationMessages()) {
                try {
                    Properties loaded = null;
                    if (loaderName != null) {
                        // The context class loader is preferred, else this class's loader. The
                        // loader class needs a no-argument constructor that can be called.
                        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                        Object loader = Class.forName(loaderName, true,
                                classLoader != null ? classLoader : OSPConfigurationCache.class.getClassLoader())
                                .getDeclaredConstructor().newInstance();
                        // With a file named, the loader reads that file; otherwise it supplies the
                        // properties itself.
                        loaded = file != null ? new FilePropertiesLoaderAdapter(loader).getProperties(file)
                                : new PropertiesLoaderAdapter(loader).getProperties();
                    } else if (file != null) {
                        loaded = new Properties();
                        try (InputStream in = Files.newInputStream(file.toPath())) {
                            // Properties.load on a byte stream reads ISO 8859-1.
                            loaded.load(in);
                        }
                    }
                    // With neither loader nor file, only the system properties remain.
                    if (loaded != null) {
                        properties.putAll(loaded);
                    }
                } catch (ReflectiveOperationException | IOException | RuntimeException e) {
                    // Any failure, a missing class or file included, becomes a validation error
                    // naming the loader and the file.
                    messages.addError("Cannot load the bootstrap properties"
                            + (loaderName != null ? " with loader " + loaderName : "")
                            + (file != null ? " from " + file : ""), e);
                }
                if (messages.anyErrors()) {
                    throw new ValidationException("Invalid bootstrap configuration", messages);
                }
            }
            return properties;
        }
    }

    /**
     * The properties of a tenant and the password loader of its
     * configuration.
     */
    public static class TenantProperties {
        private final Properties m_properties;
        private final PasswordLoader m_passwordLoader;

        public TenantProperties(Properties properties, PasswordLoader passwordLoader) {
            m_properties = properties;
            m_passwordLoader = passwordLoader;
        }

        public Properties getProperties() {
            return m_properties;
        }

        public PasswordLoader getPasswordLoader() {
            return m_passwordLoader;
        }
    }

    /**
     * Returns the properties giving the locations of the configuration
     * (for resolving location strings).
     *
     * @return properties
     */
    public Properties getSystemFileLocProperties() {
        Properties properties = new Properties();
        // Context and conf directories follow the locator, the WEB-INF directory the constructor
        // argument, so with an external context osp.webinf.dir need not lie under osp.context.dir.
        properties.setProperty("osp.context.dir", m_locator.getContextDir().getAbsolutePath());
        properties.setProperty("osp.conf.dir", m_locator.getConfDir().getAbsolutePath());
        properties.setProperty("osp.webinf.dir", m_webInfDir.getAbsolutePath());
        return properties;
    }

    private static Properties loadPropertiesFile(Properties defaults, File file) throws CoreExceptionWithOutcome {
        Properties properties = new Properties();
        // The entries are copied, so values of the file override them and the defaults object is
        // left unchanged. A null or missing file gives just the copy, with no error.
        properties.putAll(defaults);
        if (file != null && file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                throw new CoreExceptionWithOutcome("Error reading properties file " + file, e);
            }
        }
        return properties;
    }

    /**
     * Loads a bootstrap configuration from a stream, with the properties of
     * its properties file (on top of the system properties).
     *
     * @param configuration configuration it belongs to
     * @param in            bootstrap configuration
     * @return bootstrap configuration and properties
     * @throws CoreExceptionWithOutcome if it cannot be loaded
     */
    public BootstrapProperties loadBootstrapConfig(Configuration configuration, InputStream in)
            throws CoreExceptionWithOutcome {
        try {
            CFGOBootstrap bootstrap = ConfigurationUtil.loadConfigStream(in, CFGOBootstrap.getFactory(),
                    System.getProperties(), null);
            // The location is the configuration's directory, though the content comes from a
            // stream. Properties load only on the first getProperties.
            bootstrap.setLocation(getConfigDirectory(configuration));
            return new BootstrapProperties(bootstrap);
        } catch (XmlParseException | CoreInitializationException e) {
            throw new CoreExceptionWithOutcome("Error loading the bootstrap configuration", e);
        }
    }

    /**
     * Returns the properties of the current bootstrap configuration (on top
     * of the system properties).
     *
     * @return properties
     * @throws CoreExceptionWithOutcome if they cannot be loaded
     * @throws ValidationException      if the bootstrap configuration names
     *                                  properties that cannot be loaded
     */
    public Properties loadBootstrapProperties() throws CoreExceptionWithOutcome, ValidationException {
        File bootstrapFile = new File(getCurrentConfigDirectory(), BOOTSTRAP_FILE);
        if (!bootstrapFile.isFile()) {
            // Without a bootstrap file, a copy of the system properties.
            return loadPropertiesFile(System.getProperties(), null);
        }
        try (InputStream in = Files.newInputStream(bootstrapFile.toPath())) {
            // The properties load before the stream closes, but from the bootstrap's own loader or
            // file, not from this stream.
            return loadBootstrapConfig(CURRENT, in).getProperties();
        } catch (IOException e) {
            throw new CoreExceptionWithOutcome("Error reading " + bootstrapFile, e);
        }
    }

    /**
     * Returns the properties of a tenant: the bootstrap properties and those
     * of the file named by the reference's <code>propertiesFile</code>
     * value, with the password loader the reference asks for.
     *
     * @param tenantRef           tenant reference
     * @param bootstrapProperties bootstrap properties
     * @return tenant properties
     * @throws CoreExceptionWithOutcome if they cannot be loaded
     */
    public TenantProperties getTenantPropertiesLoader(CFGOReference tenantRef, Properties bootstrapProperties)
            throws CoreExceptionWithOutcome {
        String propertiesFile = tenantRef.getNamedValues().get("propertiesFile");
        File file = null;
        if (StringUtil.isDefined(propertiesFile)) {
            file = new File(propertiesFile);
            // A relative path resolves against the tenant's directory in the current
            // configuration, even while another configuration is loaded: tenant t and x.properties
            // give conf/current/t/x.properties.
            if (!file.isAbsolute()) {
                file = new File(getCurrentConfigTenantDirectory(tenantRef.getRefId()), propertiesFile);
            }
        }
        final Properties properties = loadPropertiesFile(bootstrapProperties, file);
        PasswordLoader loader = null;
        // Only the value true, in any case, enables the password loader; otherwise it stays null.
        if (Boolean.parseBoolean(tenantRef.getNamedValues().get("usePasswordLoader"))) {
            loader = alias -> {
                // Looks the alias up in the tenant's properties; a missing alias gives null.
                String value = properties.getProperty(alias);
                return value == null ? null : value.toCharArray();
            };
        }
        return new TenantProperties(properties, loader);
    }

    /**
     * Returns the properties of a tenant being added.
     *
     * @param tenantRef     tenant reference
     * @param configuration system configuration; may be <code>null</code>
     * @return properties
     * @throws CoreExceptionWithOutcome if they cannot be loaded
     * @throws ValidationException      if the bootstrap properties cannot be
     *                                  loaded
     */
    public Properties loadTenantProperties(CFGOReference tenantRef, SystemConfiguration configuration)
            throws CoreExceptionWithOutcome, ValidationException {
        // Bootstrap properties of the current configuration, read anew on each call.
        return getTenantPropertiesLoader(tenantRef, loadBootstrapProperties()).getProperties();
    }

    /**
     * Returns the properties of a tenant of a system configuration.
     *
     * @param tenantId      tenant identifier
     * @param configuration system configuration
     * @return properties
     * @throws CoreExceptionWithOutcome if they cannot be loaded (also when
     *                                  the bootstrap properties are invalid)
     */
    public Properties loadTenantProperties(String tenantId, SystemConfiguration configuration)
            throws CoreExceptionWithOutcome {
        CFGOReference ref = configuration.getSystem().getTenantReference(tenantId);
        try {
            if (ref == null) {
                // A tenant without a reference gets only the bootstrap properties.
                return loadBootstrapProperties();
            }
            return loadTenantProperties(ref, configuration);
        } catch (ValidationException e) {
            // Validation failures become invalid input, as this overload declares only
            // CoreExceptionWithOutcome.
            throw new CoreExceptionWithOutcome("Invalid properties of tenant " + tenantId,
                    XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
        }
    }

    /* Services */

    /**
     * Parses a service configuration and adds it to a tenant (replacing a
     * service of the same identifier).
     *
     * @param configuration system configuration
     * @param tenant        tenant configuration
     * @param in            service configuration
     * @param builder       diagnostics
     * @param indent        indentation level
     * @return the service configuration
     * @throws CoreExceptionWithOutcome if it cannot be read or the tenant's
     *                                  properties cannot be loaded
     * @throws XmlParseException        if it is not well-formed XML
     * @throws CoreInvalidDataException if it is not a valid service
     *                                  configuration
     */
    public CFGOService setService(SystemConfiguration configuration, CFGOTenant tenant, InputStream in,
            LogMessageBuilder builder, int indent)
            throws CoreExceptionWithOutcome, XmlParseException, CoreInvalidDataException {
        File temp = null;
        try {
            // newService reads a file, so the stream is copied to a temporary file first; the
            // caller still owns and closes the stream.
            temp = File.createTempFile("service", SERVICE_FILE_SUFFIX);
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Built without the password loader, whatever the tenant reference asks for.
            CFGOService service = CFGOTenant.newService(temp, tenant.getClassLoader(),
                    loadTenantProperties(tenant.getId(), configuration), false);
            // The location is the tenant's services directory in the current configuration.
            service.setLocation(getCurrentConfigServicesDirectory(tenant.getId()));
            // Removing first replaces a service with the same identifier.
            tenant.removeService(service.getId());
            tenant.addService(service);
            // The stored tenant names its services by reference; a new service needs one.
            if (tenant.getServiceReference(service.getId()) == null) {
                tenant.addServiceReference(new CFGOReference(service.getId(), ReferenceType.SERVICE));
            }
            StringUtil.toStringVerbose(builder, "Service", service.getId(), indent);
            return service;
        } catch (IOException e) {
            throw new CoreExceptionWithOutcome("Error loading a service configuration of tenant " + tenant.getId(), e);
        } catch (CoreInitializationException e) {
            throw new CoreInvalidDataException("Invalid service configuration of tenant " + tenant.getId(), e);
        } finally {
            // The temporary file is deleted on success and failure alike.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * Parses service configurations and adds them to a tenant.
     *
     * @param configuration system configuration
     * @param tenant        tenant configuration
     * @param streams       service configurations
     * @param builder       diagnostics
     * @param indent        indentation level
     * @throws CoreExceptionWithOutcome if a service cannot be read
     * @throws XmlParseException        if a service is not well-formed XML
     * @throws CoreInvalidDataException if a service is not valid
     */
    public void setServices(SystemConfiguration configuration, CFGOTenant tenant, Collection<InputStream> streams,
            LogMessageBuilder builder, int indent)
            throws CoreExceptionWithOutcome, XmlParseException, CoreInvalidDataException {
        for (InputStream in : streams) {
            // Stops at the first failure; services already added stay in the tenant.
            setService(configuration, tenant, in, builder, indent);
        }
    }

    public boolean isValidate() {
        return m_validate;
    }

    public File getWebInfDirectory() {
        return m_webInfDir;
    }
}
