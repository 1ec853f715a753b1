package internal.osp.framework;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.statistics.spectrometer.SpectrometerPairMap;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.osp.common.logging.HttpRequestLogger;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOEntryPoint;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOThrottleByRequest;
import internal.osp.framework.configuration.schema.CFGOThrottleBySystemMemory;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorIncomingHTTP;
import internal.osp.framework.monitoring.MonitorLastNRequests;
import internal.osp.framework.monitoring.MonitorOSPThrottle;
import internal.osp.framework.resources.OSPResDesc;
import internal.osp.framework.resources.ResourceDescManager;
import internal.osp.servlet.ServletContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * The running framework: the system configuration, the tenants started
 * from it, the web application's paths, throttling and timeouts, and the
 * system-wide monitors. There is one context per web application,
 * available through {@link #getOSPContext()}.
 */
public abstract class OSPContext implements IResourceKeyResolver {
    /**
     * State of the framework (or of one of its components).
     */
    public enum OSPComponentState {
        STATE_STOPPED,
        STATE_STARTING,
        STATE_STARTED,
        STATE_STOPPING
    }

    /**
     * Delay added to every request while free memory is below the
     * configured threshold, in milliseconds.
     */
    private static final long MEMORY_THROTTLE_MILLIS = 400L;
    /**
     * Default number of per-path statistics kept.
     */
    private static final int PER_PATH_CAPACITY = 500;
    /**
     * Default per-path statistics interval, in seconds.
     */
    private static final long PER_PATH_INTERVAL = 300L;

    /**
     * Volatile so that request threads see the current context without locking. Each constructed
     * context replaces the previous one.
     */
    private static volatile OSPContext s_context;

    /**
     * Guards m_tenants, m_loggersAdded and the start and stop sequences.
     */
    private final Object m_lock = new Object();
    /**
     * Insertion order is start order, and stop walks it backwards.
     */
    private final Map<String, OSPTenant> m_tenants = new LinkedHashMap<>();
    private volatile SystemConfiguration m_configuration;
    private volatile OSPComponentState m_state = OSPComponentState.STATE_STOPPED;
    private volatile Exception m_startupException;
    /**
     * Set by the first start only. Later starts, including reset, keep the loggers added then.
     */
    private boolean m_loggersAdded;
    private final MonitorOSPThrottle m_throttleMonitor = new MonitorOSPThrottle();
    private final MonitorIncomingHTTP m_incomingHTTPMonitor = new MonitorIncomingHTTP();
    private final MonitorLastNRequests m_lastRequestMonitor = new MonitorLastNRequests();
    private final HttpRequestLogger.Factory m_requestLoggerFactory = new HttpRequestLogger.Factory();
    private volatile boolean m_allowMonitorRequestsPerPath;
    /**
     * Replaced rather than cleared by resetMonitorRequestsPerPath. Volatile so that readers see
     * the new map.
     */
    private volatile SpectrometerPairMap m_monitorRequestsPerPath =
            new SpectrometerPairMap(PER_PATH_CAPACITY, PER_PATH_INTERVAL);
    private final ResourceDescManager m_resourceManager = new ResourceDescManager("osp") {
        {
            setEndUserResDesc(new OSPResDesc(getGroupId(), "OSPENDUSER", List.of(new ResBundleDesc("ospbase",
                    "osp_enduser_resources", "%AS-CLASSPATH-RESOURCE%internal/osp/framework/resources/enduser",
                    getStandardLocaleType())), getStandardLocaleType()) {
            });
        }
    };

    /**
     * Constructor; makes this the context of the web application.
     */
    protected OSPContext() {
        // getOSPContext returns this from now on. A context constructed later takes its place.
        s_context = this;
    }

    /**
     * Returns the context of the web application.
     *
     * @return context, or <code>null</code> before it is created
     */
    public static OSPContext getOSPContext() {
        return s_context;
    }

    /**
     * Stops the framework of a servlet context when the web application
     * ends, then the threads of the shared thread pool.
     *
     * @param servletContext servlet context
     * @param abandon        whether to abandon work in progress instead of
     *                       finishing it
     */
    public static void shutdownContext(ServletContext servletContext, boolean abandon) {
        Object attribute = servletContext.getAttribute("OSPContext");
        // Falls back to the static context when the servlet context holds no OSPContext under that
        // name.
        OSPContext context = attribute instanceof OSPContext ? (OSPContext) attribute : s_context;
        try {
            if (context != null) {
                try {
                    context.stop(abandon);
                } finally {
                    // Cleared even if stop throws, so a failed stop does not leave the context
                    // reachable from the servlet context.
                    servletContext.setAttribute("OSPContext", null);
                    // Clears the static only if it still points to this context, so a newer
                    // context is kept.
                    if (s_context == context) {
                        s_context = null;
                    }
                }
            }
        } finally {
            // The shared pool is shut down whatever happened above, including when there was no
            // context.
            CommonThreadPool.shutdown();
        }
    }

    /* Paths, identity and version */

    /**
     * Returns the WEB-INF directory of the web application.
     *
     * @return directory
     */
    public abstract File getWebInfDirectory();

    /**
     * Returns the root directory of the web application.
     *
     * @return directory
     */
    public File getPath() {
        return getWebInfDirectory().getParentFile();
    }

    /**
     * Returns the elements of the web application's context path.
     *
     * @return context path elements (empty for the root context)
     */
    public abstract Collection<String> getWebAppContextPath();

    /**
     * Returns the web application's context path as a string, for example
     * <code>/osp</code>.
     *
     * @return context path
     */
    public String getWebAppContextPathString() {
        StringBuilder path = new StringBuilder();
        for (String element : getWebAppContextPath()) {
            // Elements [a, b] give /a/b. No elements give an empty string for the root context.
            path.append('/').append(element);
        }
        return path.toString();
    }

    /**
     * Returns the identifier of this installation (device).
     *
     * @return device identifier
     */
    public abstract String getDeviceId();

    /**
     * Returns the full version of the product.
     *
     * @return version, or "unknown"
     */
    public String getServiceVersion() {
        String version = OSPContext.class.getPackage().getImplementationVersion();
        // Null when the package carries no Implementation-Version.
        return version == null ? "unknown" : version;
    }

    /**
     * Returns the version as major.minor.
     *
     * @return short version
     */
    public String getShortVersion() {
        String version = getServiceVersion();
        // 4.2.1 gives 4.2. A version without a dot, such as unknown, is returned as it is.
        String[] parts = version.split("\\.");
        return parts.length >= 2 ? parts[0] + '.' + parts[1] : version;
    }

    /* Configuration */

    /**
     * Returns the system configuration in use.
     *
     * @return system configuration, or <code>null</code> before start
     */
    public CFGOOSP getConfig() {
        // Read once into a local so that a concurrent setConfig cannot change the object between
        // the null check and the use.
        SystemConfiguration configuration = m_configuration;
        return configuration == null ? null : configuration.getSystem();
    }

    /**
     * Returns the bootstrap configuration in use.
     *
     * @return bootstrap configuration, or <code>null</code> before start
     */
    public CFGOBootstrap getBootstrapConfig() {
        SystemConfiguration configuration = m_configuration;
        return configuration == null ? null : configuration.getBootstrap();
    }

    /**
     * Returns the bootstrap configuration to log to while a configuration
     * is loaded.
     *
     * @return bootstrap configuration, or <code>null</code>
     */
    public CFGOBootstrap getLoggerBootstrap() {
        return getBootstrapConfig();
    }

    /**
     * Installs a configuration without starting or stopping anything.
     *
     * @param configuration configuration
     */
    public void setConfig(SystemConfiguration configuration) {
        m_configuration = configuration;
    }

    /**
     * Returns whether debugging is on for the system.
     *
     * @return <code>true</code> in debug mode
     */
    public boolean isDebug() {
        CFGOOSP config = getConfig();
        return config != null && config.isDebug();
    }

    /**
     * Resolves a debug setting: the first defined value of the settings, in
     * order, or the system's debug mode when none is defined.
     *
     * @param settings settings, most specific first
     * @return debug mode
     */
    public static boolean getDebugSetting(Collection<? extends HasDebugSetting> settings) {
        // The first TRUE or FALSE decides. Null settings and undefined values fall through to the
        // next setting.
        for (HasDebugSetting setting : settings) {
            TernaryValue value = setting == null ? null : setting.getDebug();
            if (value == TernaryValue.TRUE) {
                return true;
            }
            if (value == TernaryValue.FALSE) {
                return false;
            }
        }
        OSPContext context = getOSPContext();
        // With no context, or no configuration yet, debug is off.
        return context != null && context.isDebug();
    }

    /**
     * Returns whether requests at an entry point are access controlled (the
     * entry point is configured closed): its endpoints then need the roles
     * they name.
     *
     * @param entryPointName entry point name
     * @return <code>true</code> if access controlled
     */
    public boolean isEntryPointControlled(String entryPointName) {
        CFGOOSP config = getConfig();
        if (config != null) {
            for (CFGOEntryPoint entryPoint : config.getEntryPoints()) {
                // Only enabled entry points count. A disabled one with this name falls through to
                // the default below.
                if (entryPoint.isEnabled() && entryPointName.equalsIgnoreCase(entryPoint.getName())) {
                    return !entryPoint.isOpen();
                }
            }
        }
        // An entry point not configured is controlled, except Main, which is open.
        return !"Main".equalsIgnoreCase(entryPointName);
    }

    /* Timeouts */

    private static CFGOOSP currentConfig() {
        OSPContext context = getOSPContext();
        return context == null ? null : context.getConfig();
    }

    /**
     * Returns the LDAP bind timeout.
     *
     * @return timeout in milliseconds; 0 for none
     */
    public static int getLdapBindTimeoutMillis() {
        CFGOOSP config = currentConfig();
        // Configured in seconds, so 30 gives 30000.
        return config == null ? 0 : config.getLdapBindTimeout() * 1000;
    }

    /**
     * Returns the LDAP read timeout.
     *
     * @return timeout in milliseconds; 0 for none
     */
    public static int getLdapReadTimeoutMillis() {
        CFGOOSP config = currentConfig();
        // Configured in seconds, like the bind timeout.
        return config == null ? 0 : config.getLdapReadTimeout() * 1000;
    }

    /**
     * Returns the timeout of outgoing HTTP requests.
     *
     * @return timeout in milliseconds; 0 for none
     */
    public static int getTCPTimeoutREQUESTMillis() {
        CFGOOSP config = currentConfig();
        // Configured in seconds, like the LDAP timeouts.
        return config == null ? 0 : config.getTCPTimeoutRequest() * 1000;
    }

    /* Throttling */

    /**
     * Returns the delay added to every request.
     *
     * @return delay in milliseconds; 0 for none
     */
    public long getPerRequestThrottle() {
        CFGOOSP config = getConfig();
        CFGOThrottleByRequest throttle = config == null ? null : config.getThrottleByRequest();
        // A disabled or missing throttle adds no delay, whatever value is configured.
        return throttle != null && throttle.isEnabled() ? throttle.getThrottle() : 0L;
    }

    /**
     * Returns the free-memory percentage at or below which requests are
     * throttled.
     *
     * @return threshold; 0 or less when memory throttling is off
     */
    public int getMemPercentThreshold() {
        CFGOOSP config = getConfig();
        CFGOThrottleBySystemMemory throttle = config == null ? null : config.getThrottleBySystemMemory();
        // Returns 0 when off, and getMemPercentRejectNewRequests then compares against 0.
        return throttle != null && throttle.isEnabled() ? throttle.getThreshold() : 0;
    }

    /**
     * Returns the delay added to requests while memory is low.
     *
     * @return delay in milliseconds
     */
    public long getMemPercentThrottle() {
        // Fixed, not taken from the configuration.
        return MEMORY_THROTTLE_MILLIS;
    }

    /**
     * Returns whether new requests are rejected while memory is low: when
     * free memory is at or below half the threshold.
     *
     * @return <code>true</code> to reject
     */
    public boolean getMemPercentRejectNewRequests() {
        // Integer halving means a threshold of 25 rejects at 12 percent free or less. With memory
        // throttling off the threshold is 0, so rejection happens only at 0 percent free.
        return getCurrentFreeMemPercent() <= getMemPercentThreshold() / 2;
    }

    /**
     * Returns the percentage of the maximum heap that is free.
     *
     * @return free memory percentage
     */
    public int getCurrentFreeMemPercent() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        // Used is allocated heap minus the free part of it, and heap not yet allocated up to max
        // counts as free. With max 1000 MB, total 600 and free 100, used is 500, which gives 50
        // percent free.
        long used = runtime.totalMemory() - runtime.freeMemory();
        return (int) ((max - used) * 100L / max);
    }

    /* Monitors */

    public MonitorOSPThrottle getOSPThrottleMonitor() {
        return m_throttleMonitor;
    }

    public MonitorIncomingHTTP getIncomingHTTPMonitor() {
        return m_incomingHTTPMonitor;
    }

    public MonitorLastNRequests getLastRequestMonitor() {
        return m_lastRequestMonitor;
    }

    public HttpRequestLogger.Factory getRequestLoggerFactory() {
        return m_requestLoggerFactory;
    }

    public boolean getAllowMonitorRequestsPerPath() {
        return m_allowMonitorRequestsPerPath;
    }

    public void setAllowMonitorRequestsPerPath(boolean allow) {
        m_allowMonitorRequestsPerPath = allow;
    }

    public SpectrometerPairMap getMonitorRequestsPerPath() {
        return m_monitorRequestsPerPath;
    }

    /**
     * Clears the per-path statistics.
     */
    public void resetMonitorRequestsPerPath() {
        resetMonitorRequestsPerPath(PER_PATH_INTERVAL);
    }

    /**
     * Clears the per-path statistics and sets their interval.
     *
     * @param interval interval in seconds
     */
    public void resetMonitorRequestsPerPath(long interval) {
        // A new map replaces the old one, so a reader holding the old map keeps it as it was.
        // Capacity stays at the default.
        m_monitorRequestsPerPath = new SpectrometerPairMap(PER_PATH_CAPACITY, interval);
    }

    /* Resources */

    public ResourceDescManager getOSPResourceManager() {
        return m_resourceManager;
    }

    @Override
    public ResDesc resolve(String key) {
        return m_resourceManager.resolve(key);
    }

    /**
     * Returns the system-wide trust (trusted certificates for TLS clients).
     *
     * @return trust, or <code>null</code> before start
     */
    public TrustImpl getTrust() {
        SystemConfiguration configuration = m_configuration;
        return configuration == null ? null : configuration.getTrust();
    }

    /* State and tenants */

    public OSPComponentState getState() {
        return m_state;
    }

    /**
     * Returns the exception that made the last start fail.
     *
     * @return exception, or <code>null</code>
     */
    public Exception getStartupException() {
        return m_startupException;
    }

    /**
     * Returns the running tenants.
     *
     * @return tenants, in start order
     */
    public Collection<OSPTenant> getTenants() {
        synchronized (m_lock) {
            // Returns a copy, so callers can iterate without holding the lock while tenants start
            // or stop.
            return new ArrayList<>(m_tenants.values());
        }
    }

    /**
     * Returns a running tenant.
     *
     * @param tenantId tenant identifier
     * @return tenant, or <code>null</code>
     */
    public OSPTenant getTenant(String tenantId) {
        // Checked before locking, so a null id returns null without a lookup.
        if (tenantId == null) {
            return null;
        }
        synchronized (m_lock) {
            return m_tenants.get(tenantId);
        }
    }

    /**
     * Loads the current configuration from the web application and starts
     * the framework with it.
     */
    public void start() {
        try {
            OSPConfigurationCache cache = new OSPConfigurationCache(getWebInfDirectory());
            // Loading runs outside the lock. Only start(configuration) takes it.
            start(cache.get(OSPConfigurationCache.Configuration.CURRENT));
        } catch (Exception e) {
            // The failure is recorded for getStartupException and logged rather than thrown. The
            // state is left unchanged.
            m_startupException = e;
            OSPLogging.logSevere("Error loading the system configuration.", e);
        }
    }

    /**
     * Starts the framework with a configuration: every enabled tenant of it
     * is started.
     *
     * @param configuration configuration
     */
    public void start(SystemConfiguration configuration) {
        synchronized (m_lock) {
            m_state = OSPComponentState.STATE_STARTING;
            // Cleared so that a failure from an earlier start does not outlive this one.
            m_startupException = null;
            m_configuration = configuration;
            // Loggers are added first so that the start messages and tenant errors below reach
            // them.
            addLoggers(configuration.getSystem());
            OSPLogging.logInfo("Starting the framework, version " + getServiceVersion() + ".");
            for (CFGOOSP.TenantConfig tenantConfig : configuration.getSystem().getTenantConfigs()) {
                if (tenantConfig.isEnabled()) {
                    startTenant(tenantConfig);
                }
            }
            // STARTED is set even when tenants failed. Failures show in getStartupException and in
            // the tenant count.
            m_state = OSPComponentState.STATE_STARTED;
            OSPLogging.logInfo("Framework started with " + m_tenants.size() + " tenant(s).");
        }
    }

    /**
     * Hands the loggers of the system configuration to the framework's logging, once.
     */
    private void addLoggers(CFGOOSP system) {
        // Only the first call adds loggers. Logger changes in a later configuration are not
        // applied here.
        if (m_loggersAdded) {
            return;
        }
        m_loggersAdded = true;
        DriverContext driverContext = new DriverContext(OSPLogging.getLogger(), getWebInfDirectory());
        for (CFGOLogger logger : system.getLoggers()) {
            try {
                // A logger that fails is logged and skipped, so the others are still added.
                OSPLogging.add(getClass().getClassLoader(), logger, driverContext);
            } catch (CoreException e) {
                OSPLogging.logSevere("Error adding the logger " + logger.getId() + ".", e);
            }
        }
    }

    private void startTenant(CFGOOSP.TenantConfig tenantConfig) {
        try {
            OSPTenant tenant = new OSPTenant(tenantConfig);
            // Put in the map before startTenant, so a tenant that fails to start is still held and
            // is stopped by stop. A constructor failure adds nothing.
            m_tenants.put(tenant.getId(), tenant);
            tenant.startTenant();
            OSPLogging.logInfo("Tenant " + tenant.getId() + " started.");
        } catch (Exception e) {
            // Keeps the first failure. Later failures are only logged.
            if (m_startupException == null) {
                m_startupException = e;
            }
            StackUtil.logThrowable("Error starting tenant " + tenantConfig.getId(), e, OSPLogging.getLogger());
        }
    }

    /**
     * Starts (or restarts) a tenant from the current configuration.
     *
     * @param tenantId tenant identifier
     * @throws CoreRequestException if the tenant is not configured
     */
    public void start(String tenantId) throws CoreRequestException {
        synchronized (m_lock) {
            // The configuration is looked up before stopping, so an unknown id leaves the running
            // tenant untouched.
            CFGOOSP.TenantConfig tenantConfig = getConfig().getTenantConfig(tenantId);
            if (tenantConfig == null) {
                throw new OSPNotFoundException("Not found: " + tenantId);
            }
            // stop(tenantId) takes m_lock again, which a Java monitor allows for the thread that
            // already holds it.
            stop(tenantId);
            startTenant(tenantConfig);
        }
    }

    /**
     * Starts a service of a running tenant from the current configuration.
     *
     * @param tenantId  tenant identifier
     * @param serviceId service identifier
     * @throws CoreRequestException if the tenant is not running or the
     *                              service cannot start
     */
    public void start(String tenantId, String serviceId) throws CoreRequestException {
        requireTenant(tenantId).startService(serviceId);
    }

    /**
     * Restarts a tenant with the current configuration.
     *
     * @param tenantId tenant identifier
     * @throws CoreRequestException if the tenant is not configured
     */
    public void set(String tenantId) throws CoreRequestException {
        start(tenantId);
    }

    /**
     * Restarts a service of a running tenant with the current
     * configuration (creating it when new).
     *
     * @param tenantId  tenant identifier
     * @param serviceId service identifier
     * @throws CoreRequestException if the tenant is not running or the
     *                              service cannot start
     */
    public void set(String tenantId, String serviceId) throws CoreRequestException {
        OSPTenant tenant = requireTenant(tenantId);
        // The tenant takes the current configuration before the service restarts, so the service
        // starts from it.
        tenant.setConfig(getConfig().getTenantConfig(tenantId));
        // abandon is false, so work in progress finishes before the restart.
        tenant.stopService(serviceId, false);
        tenant.startService(serviceId);
    }

    private OSPTenant requireTenant(String tenantId) throws OSPNotFoundException {
        OSPTenant tenant = getTenant(tenantId);
        if (tenant == null) {
            throw new OSPNotFoundException("Not found: " + tenantId);
        }
        return tenant;
    }

    /**
     * Stops the framework: every tenant is stopped.
     *
     * @param abandon whether to abandon work in progress
     */
    public void stop(boolean abandon) {
        synchronized (m_lock) {
            m_state = OSPComponentState.STATE_STOPPING;
            // Stopped in reverse start order, so tenants started later stop first.
            List<OSPTenant> tenants = new ArrayList<>(m_tenants.values());
            Collections.reverse(tenants);
            for (OSPTenant tenant : tenants) {
                try {
                    tenant.stop(abandon);
                } catch (RuntimeException e) {
                    StackUtil.logThrowable("Error stopping tenant " + tenant.getId(), e, OSPLogging.getLogger());
                }
            }
            m_tenants.clear();
            m_state = OSPComponentState.STATE_STOPPED;
        }
    }

    /**
     * Stops and removes a tenant.
     *
     * @param tenantId tenant identifier
     */
    public void stop(String tenantId) {
        OSPTenant tenant;
        synchronized (m_lock) {
            // Removed under the lock but stopped outside it, so a slow stop does not hold the lock
            // unless the caller already holds it.
            tenant = m_tenants.remove(tenantId);
        }
        if (tenant != null) {
            tenant.stop(false);
        }
    }

    /**
     * Stops a service of a running tenant.
     *
     * @param tenantId  tenant identifier
     * @param serviceId service identifier
     * @throws CoreRequestException if the tenant is not running
     */
    public void stop(String tenantId, String serviceId) throws CoreRequestException {
        requireTenant(tenantId).stopService(serviceId, false);
    }

    /**
     * Replaces the configuration and restarts the framework with it.
     *
     * @param configuration new configuration
     * @param abandon       whether to abandon work in progress when stopping
     */
    public void reset(SystemConfiguration configuration, boolean abandon) {
        synchronized (m_lock) {
            // Both steps run under one hold of the lock, so no other start or stop can run between
            // them.
            stop(abandon);
            start(configuration);
        }
    }

    /* Health */

    /**
     * Checks that the framework is running.
     *
     * @throws CoreRequestException with status 503 if it is not
     */
    public void heartbeat() throws CoreRequestException {
        // Only STARTED passes. STARTING and STOPPING also answer 503.
        if (m_state != OSPComponentState.STATE_STARTED) {
            throw new CoreRequestException("The system is not running.", XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, 503);
        }
    }

    /**
     * Checks that a tenant is running.
     *
     * @param tenantId tenant identifier
     * @throws CoreRequestException with status 404 or 503 if it is not
     */
    public void heartbeat(String tenantId) throws CoreRequestException {
        heartbeat();
        // An unknown tenant gives 404 from requireTenant.
        requireTenant(tenantId).heartbeat();
    }

    /**
     * Checks that a service is running and healthy.
     *
     * @param tenantId  tenant identifier
     * @param serviceId service identifier
     * @throws CoreRequestException with status 404 or 503 if it is not
     */
    public void heartbeat(String tenantId, String serviceId) throws CoreRequestException {
        heartbeat(tenantId);
        // The tenant is looked up again after heartbeat(tenantId), so a tenant removed in between
        // gives 404.
        requireTenant(tenantId).heartbeat(serviceId);
    }

    /**
     * Checks the health of the system and all its tenants.
     *
     * @param locale locale for the messages
     * @return health
     */
    public OSPHealthComponent healthCheck(Locale locale) {
        OSPHealthComponent result = new OSPHealthComponent("OSP");
        // Any state but STARTED reports HALTED. Tenant results are added either way.
        result.setStatus(m_state == OSPComponentState.STATE_STARTED ? OSPHealthComponent.Status.PASSED
                : OSPHealthComponent.Status.HALTED);
        // One builder is shared by all tenant checks and closed when they finish. getTenants
        // returns a copy, so the checks run without m_lock.
        try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger())) {
            for (OSPTenant tenant : getTenants()) {
                result.addHealthComponent(tenant.healthCheck(locale, builder, 0));
            }
        }
        return result;
    }

    /**
     * Checks the health of a service of a tenant.
     *
     * @param tenant  tenant
     * @param service service
     * @param locale  locale for the messages
     * @return health
     * @throws CoreException if the check fails
     */
    public OSPHealthComponent healthCheck(OSPTenant tenant, OSPService<?> service, Locale locale) throws CoreException {
        // Logs to the tenant's logging rather than the system logger.
        try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, tenant.getLogging())) {
            return service.healthCheck(locale, builder, 0);
        }
    }
}
