package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.xml.w3c.ConfigHasNamedValues;
import internal.osp.framework.cluster.HasClusterUpdateNotification;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.handler.ServiceRequestHandler;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.logging.OSPServiceLogger;
import internal.osp.framework.net.HasReferrerPolicy;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the services a tenant runs. A service is created from its
 * configuration by its tenant, started with {@link #start()}, handles the
 * requests addressed to it through {@link #getHandler()}, and is stopped
 * with {@link #stop(boolean)}.
 *
 * @param <C> type of the service's configuration
 */
public abstract class OSPService<C extends CFGOService>
        implements IResourceKeyResolver, HasLoggableName, HasReferrerPolicy, HasClusterUpdateNotification {
    /**
     * Volatile so that a configuration swapped by refresh is seen at once by threads reading it.
     */
    private volatile C m_config;
    private final OSPTenant m_tenant;
    /**
     * Volatile so that a state set by start or stop is seen by threads that read it without a
     * lock.
     */
    private volatile OSPContext.OSPComponentState m_state = OSPContext.OSPComponentState.STATE_STOPPED;

    /**
     * Constructor.
     *
     * @param config service configuration
     * @param tenant tenant running the service
     */
    protected OSPService(C config, OSPTenant tenant) {
        m_config = config;
        m_tenant = tenant;
    }

    /**
     * Does the service's own start-up work.
     *
     * @throws Exception if the service cannot start
     */
    protected abstract void handleStart() throws Exception;

    /**
     * Returns the handler for a request addressed to this service.
     *
     * @return handler
     * @throws CoreRequestException if the request cannot be handled
     */
    public abstract ServiceRequestHandler<?> getHandler() throws CoreRequestException;

    /**
     * Returns the service's logger.
     *
     * @return logger
     */
    public abstract OSPServiceLogger getLogging();

    public C getConfig() {
        return m_config;
    }

    /**
     * Replaces the configuration (used when the service is refreshed).
     *
     * @param config new configuration
     */
    protected void setConfig(C config) {
        m_config = config;
    }

    public String getId() {
        return m_config.getId();
    }

    @Override
    public String getLoggableName() {
        return m_config.getLoggableName();
    }

    /**
     * Returns the identifier of this service within the device:
     * tenant/service.
     *
     * @return component identifier
     */
    public String getComponentId() {
        // For example, service "auth" of tenant "t1" gives "t1/auth".
        return m_tenant.getId() + '/' + getId();
    }

    public OSPTenant getTenant() {
        return m_tenant;
    }

    /**
     * Returns the directory that the service's configuration was read from.
     *
     * @return directory, or <code>null</code> for a configuration not read from a file
     */
    public File getLocation() {
        return m_config.getLocation();
    }

    /**
     * Returns the directory of the service's configuration.
     *
     * @return directory
     */
    public File getTenantDir() {
        File location = m_config.getLocation();
        // Falls back to the tenant's context directory when the configuration was not read from a
        // file.
        return location != null ? location : m_tenant.getTenantContextDir();
    }

    /**
     * Returns a parameter (named value) of the service's configuration.
     *
     * @param name parameter name
     * @return value, or <code>null</code>
     */
    public String getParameter(String name) {
        // A configuration without named values has no parameters, so every name gives null.
        return m_config instanceof ConfigHasNamedValues ? ((ConfigHasNamedValues) m_config).getNamedValues().get(name)
                : null;
    }

    /**
     * Returns a boolean parameter of the service's configuration.
     *
     * @param name         parameter name
     * @param defaultValue value when the parameter is missing
     * @return value
     */
    public boolean getBooleanParameter(String name, boolean defaultValue) {
        String value = getParameter(name);
        // A missing or empty value gives the default. Otherwise only "true", in any case and after
        // trimming, counts as true, so "yes" is false.
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /* Life cycle */

    public OSPContext.OSPComponentState getState() {
        return m_state;
    }

    protected void setState(OSPContext.OSPComponentState state) {
        m_state = state;
    }

    protected boolean isStopped() {
        return m_state == OSPContext.OSPComponentState.STATE_STOPPED;
    }

    /**
     * Starts the service.
     *
     * @throws CoreException if the service cannot start
     */
    public void start() throws CoreException {
        // The state is STARTING while handleStart runs and returns to STOPPED on any failure, so a
        // failed start never stays STARTING.
        setState(OSPContext.OSPComponentState.STATE_STARTING);
        try {
            handleStart();
            setState(OSPContext.OSPComponentState.STATE_STARTED);
        } catch (CoreException e) {
            setState(OSPContext.OSPComponentState.STATE_STOPPED);
            throw e;
        } catch (Exception e) {
            setState(OSPContext.OSPComponentState.STATE_STOPPED);
            throw new CoreException(e);
        }
    }

    /**
     * Marks the service stopped.
     */
    protected void stop() {
        setState(OSPContext.OSPComponentState.STATE_STOPPED);
    }

    /**
     * Stops the service.
     *
     * @param isAbandon whether to abandon work in progress
     */
    public void stop(boolean isAbandon) {
        // The base service ignores isAbandon and only marks itself stopped.
        stop();
    }

    /**
     * Lets the service do pending work; called for each request it
     * handles.
     */
    public void process() {
    }

    /**
     * Applies a changed configuration to the running service.
     *
     * @param config  new configuration
     * @param confDir directory of the configuration
     * @throws Exception if the configuration cannot be applied
     */
    public void refresh(C config, File confDir) throws Exception {
        // The base only swaps the configuration; subclasses override this to apply it to their
        // running parts.
        setConfig(config);
    }

    /**
     * Returns whether the service takes part in cluster messaging.
     *
     * @return <code>true</code> if it does
     */
    public boolean isClusterMessaging() {
        return false;
    }

    /**
     * Sends the service's state to the other nodes of the cluster, in answer
     * to an update request. Services that take part in cluster messaging
     * override it; this base holds no state shared with the cluster, so
     * there is nothing to send.
     *
     * @param responseTo identifier of the update request
     */
    @Override
    public void sendClusterUpdate(String responseTo) {
        // no shared state in the base service
    }

    /* Health and monitoring */

    /**
     * Checks the health of the service.
     *
     * @param locale locale for the messages
     * @param builder diagnostics
     * @param indent  log indent of the diagnostics
     * @return health
     * @throws CoreException if the check fails
     */
    public OSPHealthComponent healthCheck(Locale locale, LogMessageBuilder builder, int indent) throws CoreException {
        OSPHealthComponent result = new OSPHealthComponent(getComponentId());
        // Only a started service passes; a starting or stopping one reports HALTED.
        result.setStatus(m_state == OSPContext.OSPComponentState.STATE_STARTED ? OSPHealthComponent.Status.PASSED
                : OSPHealthComponent.Status.HALTED);
        return result;
    }

    /**
     * Checks that the service is alive (a lighter health check).
     *
     * @param locale locale for the messages
     * @param builder diagnostics
     * @param indent  log indent of the diagnostics
     * @return health
     * @throws CoreException if the check fails
     */
    public OSPHealthComponent heartbeat(Locale locale, LogMessageBuilder builder, int indent) throws CoreException {
        // The base heartbeat is the full health check; subclasses may make it lighter.
        return healthCheck(locale, builder, indent);
    }

    /**
     * Writes the service's monitoring data.
     *
     * @param entityBody output
     * @param query      request parameters
     * @param mediaType  output type
     * @param filter     supporting objects
     */
    public void monitor(StringBuilder entityBody, Map<String, Object> query, MediaType mediaType,
            Map<String, Object> filter) {
        // Writes one line such as "[state]STATE_STARTED".
        entityBody.append("[state]").append(m_state).append('\n');
    }

    @Override
    public ReferrerPolicy getReferrerPolicy() {
        return m_tenant.getReferrerPolicy();
    }

    @Override
    public ResDesc resolve(String key) {
        return m_tenant.resolve(key);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + getComponentId() + ']';
    }
}
