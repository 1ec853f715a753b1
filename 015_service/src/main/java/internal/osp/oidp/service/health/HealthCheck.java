package internal.osp.oidp.service.health;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.util.CallerDescriptor;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckCustomPing;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckPolicy;
import internal.osp.framework.health.OSPHealthCheckPing;
import internal.osp.framework.health.OSPHealthCheckPolicies;
import internal.osp.framework.health.OSPHealthCheckPolicy;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.health.check.OSPHealthChecker;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.monitoring.SystemEventConstants;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.ldap.LDAPSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Health report and heartbeat for one authentication service. Policies and custom pings are built
 * lazily from the service configuration on first use and then cached under m_policyLock, so every
 * caller after the first shares the same instances.
 */
public class HealthCheck extends HealthCheckBase
{
    // ================================ Data Members ================================

    /**
     * Lock for with read-write access to {@link #m_healthCheckPings},
     * {@link #m_healthCheckPolicies}.
     */
    private final ReadWriteLock m_policyLock = new ReadWriteLock();


    /**
     * Health-check definitions. (Lazy-loaded)
     */
    private OSPHealthCheckPolicies m_healthCheckPolicies;

    /**
     * Default definition. (Lazy-loaded, used only when {@link #m_healthCheckPolicies} is {@code null}.)
     */
    private OSPHealthCheckPolicy m_defaultPolicy;

    /**
     * Enabled custom pings, or an empty list. Stays null until the configuration manager exists,
     * so the list is built again once configuration becomes available.
     */
    private Collection<? extends OSPHealthCheckPing> m_healthCheckPings;

    /**
     * The authentication service that owns this object instance.
     */
    private final NIDPAuthenticationService m_service;

    /**
     * Inherited health-check configuration passed to every policy this object builds. The tenant
     * entry comes first and the global entry second. Either one is left out when its configuration
     * returns null, so the list may hold zero, one or two entries.
     */
    private final Iterable<? extends CFGOHealthCheck> m_ancestorConfigs;


    /**
     * Takes its ancestor configuration once, at construction. Later changes to the tenant or
     * global health-check settings are not seen by this instance.
     */
    public HealthCheck(final NIDPAuthenticationService i_service)
    {
        m_service = i_service;
        final OSPTenant tenant = getService().getTenant();

        // Sized for the two possible ancestors, tenant and global.
        final List<CFGOHealthCheck> ancestors = new ArrayList<CFGOHealthCheck>(2);
        if (tenant.getTenantConfiguration().getHealthCheck()!=null)
        {
            ancestors.add(tenant.getTenantConfiguration().getHealthCheck());
        }
        if (OSPContext.getOSPContext().getConfig().getHealthCheck()!=null)
        {
            ancestors.add(OSPContext.getOSPContext().getConfig().getHealthCheck());
        }
        // The finalized list is what m_ancestorConfigs holds, and later policy building only reads
        // it.
        final Iterable<? extends CFGOHealthCheck> healthChecks=CollectionUtil.finalize(ancestors);

        m_ancestorConfigs=healthChecks;
    }

    // ================================ Convenience Methods ================================

    protected NIDPAuthenticationService getService()
    {
        return m_service;
    }

    protected ReadWriteLock getPolicyLock()
    {
        return m_policyLock;
    }

    protected Iterable<? extends CFGOHealthCheck> getAncestorConfigs()
    {
        return m_ancestorConfigs;
    }



    /**
     * Returns the enabled custom pings, never null. It uses double-checked locking: a cheap
     * read-locked look first, then a write lock to build the list only when it is missing.
     */
    protected Collection<? extends OSPHealthCheckPing> getHealthCheckPings()
    {
        Collection<? extends OSPHealthCheckPing> result;
        try (final ReadWriteLock.LockState state = getPolicyLock().lockForRead())
        {
            if (null != m_healthCheckPings)
            {
                result = m_healthCheckPings;
            }
            else
            {
                result = null;
            }
        }

        // Returning here skips the write lock on every call after the list is cached.
        if (null != result)
        {
            return result;
        }

        try (final ReadWriteLock.LockState state = getPolicyLock().lockForWrite())
        {
            // Have to re-check in case of a race condition
            if (null != m_healthCheckPings)
            {
                result = m_healthCheckPings;
            }
            else
            {
                // Without a configuration manager the result is an empty list that is deliberately
                // not cached, so a later call can still load the real pings.
                if (getService().getConfigurationManager() == null)
                {
                    result = Collections.emptyList();
                }
                else if (getService().getConfigurationManager().getHealthCheck() == null || CollectionUtil.isEmpty(getService().getConfigurationManager().getHealthCheck().getHealthCheckCustomPings()))
                {
                    // Caching the empty list stops the configuration from being checked again on
                    // every call.
                    m_healthCheckPings = Collections.emptyList();
                    result = m_healthCheckPings;
                }
                else
                {
                    final Collection<? extends CFGOHealthCheckCustomPing> customPings = getService().getConfigurationManager().getHealthCheck().getHealthCheckCustomPings();
                    final List<OSPHealthCheckPing> pings = new ArrayList<OSPHealthCheckPing>(customPings.size());

                    // Disabled pings are dropped here, so the cached list may be empty even when
                    // pings are configured.
                    for (final CFGOHealthCheckCustomPing ping : customPings)
                    {
                        if (ping.isEnabled())
                        {
                            pings.add(new OSPHealthCheckPing(ping));
                        }
                    }

                    m_healthCheckPings = CollectionUtil.finalize(pings);
                    result = m_healthCheckPings;
                }
            }
        }

        return result;
    }

    /**
     * Returns the policy for the given id, never null. An id with no configured policy gets a new
     * default policy that is added to the shared set and cached. Until the configuration manager
     * exists, every id shares one fallback policy built from the ancestor configuration only.
     */
    protected OSPHealthCheckPolicy getHealthCheckPolicy(final String id)
    {
        OSPHealthCheckPolicy result = null;

        // A read-locked lookup serves ids that are already known without taking the write lock.
        try (final ReadWriteLock.LockState state = getPolicyLock().lockForRead())
        {
            if (null != m_healthCheckPolicies)
            {
                result = m_healthCheckPolicies.get(id);
            }
        }

        // A null here means either the policy set is not loaded yet or the id is unknown. Both
        // cases are handled under the write lock.
        if (null == result)
        {
            try (final ReadWriteLock.LockState state = getPolicyLock().lockForWrite())
            {
                // Have to re-check in case of a race condition
                if (null == m_healthCheckPolicies)
                {
                    if (null != getService().getConfigurationManager())
                    {
                        CFGOHealthCheck healthCheck = getService().getConfigurationManager().getHealthCheck();
                        // With no service-level health-check section, an empty one is used so that
                        // the ancestor configuration still applies.
                        if (healthCheck == null)
                        {
                            healthCheck = new CFGOHealthCheck();
                        }
                        m_healthCheckPolicies = OSPHealthChecker.loadHealthCheckPolicy(healthCheck, getAncestorConfigs());
                    }
                }

                if (null != m_healthCheckPolicies)
                {
                    result = m_healthCheckPolicies.get(id);
                    // Adding a default policy for the unknown id means later lookups take the
                    // read-only path. This mutation is why this step needs the write lock.
                    if (null == result)
                    {
                        m_healthCheckPolicies.add(new CFGOHealthCheckPolicy(id));
                        result = m_healthCheckPolicies.get(id);
                    }
                }
                else
                {
                    // This fallback is not stored in m_healthCheckPolicies. Once the configuration
                    // manager appears, the next miss loads the real set.
                    if (null == m_defaultPolicy)
                    {
                        m_defaultPolicy = new OSPHealthCheckPolicy(new CFGOHealthCheckPolicy("}default{"), getAncestorConfigs());
                    }
                    result = m_defaultPolicy;
                }
            }
        }

        return result;
    }

    // Health Checks
    /**
     * Returns a {@link OSPHealthComponent} for this service indicating
     * whether or the service is not running.
     *
     * @param locale The locale to use to resolve messages.
     * @return A {@link OSPHealthComponent} if the service is stopped, or null if the service is running.
     */
    protected OSPHealthComponent healthCheckState(final Locale locale)
        throws Exception
    {
        final String MESSAGE_NOT_RUNNING = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_STOPPED, locale);
        final String DESCRIPTION_ERROR = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_STOPPED_SERVER, locale);
        final String RESOLUTION_START_OK = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_STOPPED_START, locale);
        final String RESOLUTION_CHECK_LOGS = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_STOPPED_RESOLVEERROR, locale);


        final OSPContext.OSPComponentState currentServiceState = getService().getState();
        if (OSPContext.OSPComponentState.STATE_STOPPED == currentServiceState)
        {
            final OSPHealthComponent result = new OSPHealthComponent(MESSAGE_NOT_RUNNING);
            final Exception error = OSPContext.getOSPContext().getStartupException();
            // With no startup exception the service was simply stopped, so the resolution is to
            // start it. Otherwise the exception text and stack are shown and the resolution points
            // to the logs.
            if ((null == error))
            {
                result.setStatus(OSPHealthComponent.Status.HALTED);
                result.addDescription(DESCRIPTION_ERROR);
                result.addResolution(RESOLUTION_START_OK);
            }
            else
            {
                final String DESCRIPTION_ERROR1 = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_STOPPED_ERROR, locale, new String[]{error.getLocalizedMessage(), CallerDescriptor.stackTraceToDisplayString(error)});
                result.setStatus(OSPHealthComponent.Status.HALTED);
                result.addDescription(DESCRIPTION_ERROR1);
                result.addResolution(RESOLUTION_CHECK_LOGS);
            }
            return result;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns a {@link OSPHealthComponent} for this service indicating
     * whether or the service is up and running.
     *
     * @param locale The locale to use to resolve messages.
     * @return A {@link OSPHealthComponent} if the service is initialized
     *      or not, (Never {@code null})
     */
    private OSPHealthComponent healthCheckInitialized(final Locale locale)
        throws Exception
    {
        final OSPHealthComponent result;
        final String COMPONENT_ID = "identityServer.ready";
        final String IDP_NAME = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_IS_IDP_NAME, locale);
        result = new OSPHealthComponent(COMPONENT_ID);
        result.addStructuredDataItem("started", getService().getConfigurationManager() != null);

        if (getService().getConfigurationManager() == null)
        {

            final Exception errorException = OSPContext.getOSPContext().getStartupException();
            String description = "";
            String resolution = "";
            // Both branches report FAILED. They differ only in whether a startup exception is
            // available to include in the description.
            if (null == errorException)
            {
                description = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_IS_NOTREADY, locale);
                resolution = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_IS_WAIT, locale, new String[]{IDP_NAME});
                result.setStatus(OSPHealthComponent.Status.FAILED);
                result.addDescription(description);
                result.addResolution(resolution);
            }
            else
            {
                description = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_IS_ERROR, locale, new String[]{IDP_NAME, errorException.getLocalizedMessage(), CallerDescriptor.stackTraceToDisplayString(errorException)});
                resolution = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_IS_RESOLVEERROR, locale, new String[]{IDP_NAME});
                result.setStatus(OSPHealthComponent.Status.FAILED);
                result.addDescription(description);
                result.addResolution(resolution);
            }
        }
        else
        {
            final String description = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_IS_SUCCESS, locale);
            result.setStatus(OSPHealthComponent.Status.PASSED);
            result.addDescription(description);
        }
        return result;
    }


    /**
     * Returns a list containing {@link OSPHealthComponent} instances for
     * the child nodes of attribute sources from this service.
     *
     * @param locale The locale to use to resolve messages.
     * @param fIncludeSuccess Whether or not to include successful health checks into list.
     * @param builder A log message builder to use to add logging info, or null to do no logging.
     * @param indent  The indent level to use when adding logging info.
     * @return An {@link Collection} of {@link OSPHealthComponent}s.
     *      (Never {@code null})
     */
    protected Collection<? extends OSPHealthComponent> healthCheckAttributeSources(final Locale locale, final boolean fIncludeSuccess, final LogMessageBuilder builder, final int indent)
    {
        final Collection<? extends OSPHealthComponent> result;
        final Collection<? extends IAttributeSource> attributeSources = getService().getConfigurationManager().getAttrSources(true);
        if (!CollectionUtil.isEmpty(attributeSources))
        {
            StringUtil.labelTerse(builder, "Attribute sources", indent);
            final Collection<OSPHealthComponent> resultEx = new ArrayList<OSPHealthComponent>(attributeSources.size());

            for (final IAttributeSource attributeSource : attributeSources)
            {
                StringUtil.toStringAbbreviatedTerse(builder, "Source", attributeSource, indent + 1);

                final OSPHealthComponent currentSourceResult = attributeSource.healthCheckEx(locale, fIncludeSuccess, builder, indent + 2);
                if (null != currentSourceResult)
                {
                    resultEx.add(currentSourceResult);
                }
            }

            result = resultEx;
        }
        else
        {
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Returns a list containing {@link OSPHealthComponent} instances for
     * the child nodes of attribute sources from this service,
     * if they indicate a failed condition.
     *
     * @param locale The locale to use to resolve messages.
     * @param fIncludeSuccess Whether or not to include successful health checks into list.
     * @param builder A log message builder to use to add logging info, or null to do no logging.
     * @param indent  The indent level to use when adding logging info.
     * @return An {@link Collection} of {@link OSPHealthComponent}s.
     *      (Never {@code null})
     */
    protected Collection<? extends OSPHealthComponent> heartbeatAttributeSources(final Locale locale, final boolean fIncludeSuccess, final LogMessageBuilder builder, final int indent)
    {
        final Collection<? extends OSPHealthComponent> result;
        final Collection<? extends IAttributeSource> attributeSources = getService().getConfigurationManager().getAttrSources(true);
        if (!CollectionUtil.isEmpty(attributeSources))
        {
            StringUtil.labelTerse(builder, "Attribute sources", indent);
            final Collection<OSPHealthComponent> resultEx = new ArrayList<OSPHealthComponent>(attributeSources.size());

            // Collect failed sources only
            for (final IAttributeSource attributeSource : attributeSources)
            {
                StringUtil.toStringAbbreviatedTerse(builder, "Source", attributeSource, indent + 1);

                final OSPHealthComponent currentSourceResult = attributeSource.healthCheckEx(locale, fIncludeSuccess, builder, indent + 2);
                if (null != currentSourceResult && currentSourceResult.getStatus()==OSPHealthComponent.Status.FAILED)
                {
                    resultEx.add(currentSourceResult);
                }
                else
                {
                    // Any source that is not reporting a failure means the heartbeat succeeds
                    return Collections.emptyList();
                }
            }

            result = resultEx;
        }
        else
        {
            result = Collections.emptyList();
        }

        return result;
    }


    /**
     * Returns a list containing {@link OSPHealthComponent} instances for
     * the child nodes of authentication sources from this service.
     *
     * @param locale The locale to use to resolve messages.
     * @param fIncludeSuccess Whether or not to include successful health checks into list.
     * @param builder A log message builder to use to add logging info, or null to do no logging.
     * @param indent  The indent level to use when adding logging info.
     * @return An {@link Collection} of {@link OSPHealthComponent}s.
     *      (Never {@code null})
     */
    protected Collection<? extends OSPHealthComponent> healthCheckAuthenticationSources(final Locale locale, final boolean fIncludeSuccess, final LogMessageBuilder builder, final int indent)
    {
        final Collection<? extends OSPHealthComponent> result;
        final Collection<? extends IAuthenticationSource> attributeSources = getService().getConfigurationManager().getAuthSources();
        if (!CollectionUtil.isEmpty(attributeSources))
        {
            StringUtil.labelTerse(builder, "Authentication sources", indent);
            final Collection<OSPHealthComponent> resultEx = new ArrayList<OSPHealthComponent>(attributeSources.size());

            for (final IAuthenticationSource authenticationSource : attributeSources)
            {
                StringUtil.toStringAbbreviatedTerse(builder, "Source", authenticationSource, indent + 1);
                final OSPHealthComponent currentSourceResult = authenticationSource.healthCheckEx(locale, fIncludeSuccess, builder, indent + 2);
                if (null != currentSourceResult)
                {
                    resultEx.add(currentSourceResult);
                }
            }

            result = resultEx;
        }
        else
        {
            result = Collections.emptyList();
        }

        return result;
    }


    /**
     * Returns a list containing {@link OSPHealthComponent} instances for
     * the child nodes of authentication sources from this service,
     * if they indicate a failed condition.
     *
     * @param locale The locale to use to resolve messages.
     * @param fIncludeSuccess Whether or not to include successful health checks into list.
     * @param builder A log message builder to use to add logging info, or null to do no logging.
     * @param indent  The indent level to use when adding logging info.
     * @return An {@link Collection} of {@link OSPHealthComponent}s.
     *      (Never {@code null})
     */
    protected Collection<? extends OSPHealthComponent> heartbeatAuthenticationSources(final Locale locale, final boolean fIncludeSuccess, final LogMessageBuilder builder, final int indent)
    {
        final Collection<? extends OSPHealthComponent> result;
        final Collection<? extends IAuthenticationSource> attributeSources = getService().getConfigurationManager().getAuthSources();
        if (!CollectionUtil.isEmpty(attributeSources))
        {
            StringUtil.labelTerse(builder, "Authentication sources", indent);
            final Collection<OSPHealthComponent> resultEx = new ArrayList<OSPHealthComponent>(attributeSources.size());

            for (final IAuthenticationSource authenticationSource : attributeSources)
            {
                StringUtil.toStringAbbreviatedTerse(builder, "Source", authenticationSource, indent + 1);
                final OSPHealthComponent currentSourceResult = authenticationSource.healthCheckEx(locale, fIncludeSuccess, builder, indent + 2);
                if (null != currentSourceResult && currentSourceResult.getStatus()==OSPHealthComponent.Status.FAILED)
                {
                    resultEx.add(currentSourceResult);
                }
                else
                {
                    // Any source that is not reporting a failure means the heartbeat succeeds
                    return Collections.emptyList();
                }
            }

            result = resultEx;
        }
        else
        {
            result = Collections.emptyList();
        }

        return result;
    }


    /**
     * Returns a {@link OSPHealthComponent} instances reporting on the
     * throttle condition of this service and resources it uses.
     *
     * @param locale The locale to use to resolve messages.
     * @return An {@link OSPHealthComponent} instance for this service,
     *      or {@code null} if this service is not throttled.
     */
    protected OSPHealthComponent healthCheckThrottle(final Locale locale)
    {
        final String name = ResourceManager.getInstance().getString(OSPContext.getOSPContext(), "OSPENDUSER.15880", locale);
        final OSPHealthComponent result = new OSPHealthComponent(name);

        final ConfigurationManager config = getService().getConfigurationManager();
        if (config.isLDAPThrottleEnabled())
        {
            final Map<String, Integer> loads = getService().getConfigurationManager().getDataSourceManager().getLoads();
            final Set<String> classnames = loads.keySet();
            for (final String classname : classnames)
            {
                if (classname.equals(LDAPSource.class.getName()))
                {
                    // Unboxed from the load map; the key comes from the key set, so its entry is
                    // present.
                    final int load = loads.get(classname);
                    if (config.getLDAPThrottleThreshold() <= load)
                    {
                        result.setStatus(OSPHealthComponent.Status.WARNING);

                        final String DESCRIPTION_LDAPTHROTTLE = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_THROTTLE_LDAPLOAD_WARNING, locale, new String[]{"" + config.getLDAPThrottleThreshold(), "" + load});
                        final String SUGGESTION_LDAPTHROTTLE = ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_THROTTLE_LDAPLOAD_SUGGESTION, locale);

                        result.addDescription(DESCRIPTION_LDAPTHROTTLE);
                        result.addResolution(SUGGESTION_LDAPTHROTTLE);
                    }
                }
            }
        }


        // An empty description list means no warning was raised, so nothing is reported for
        // throttling.
        if ( 0 == result.getDescriptionList().size())
        {
            return null;
        }

        return result;
    }


    /**
     * Runs the custom pings under the id "oidp.custom.pings". It uses the platform default HTTPS
     * hostname verifier and the tenant's socket factory.
     */
    protected OSPHealthComponent healthCheckPings(final Locale locale, final boolean fIncludeSuccess, final LogMessageBuilder builder, final int indent)
    {
        return ((OSPHealthChecker.healthCheckPings("oidp.custom.pings", getHealthCheckPings(), HttpsURLConnection.getDefaultHostnameVerifier(), getService().getTenant().getKeys().getSocketFactory(), locale, fIncludeSuccess, builder, indent)));
    }

    // ================================ Methods ================================

    /**
     * Returns a {@link OSPHealthComponent} indicating the health of this
     * service.
     *
     * @param locale  The Locale to use when resolving description information.
     * @param builder A log message builder to use to add logging info, or null to do no logging.
     * @param indent  The indent level to use when adding logging info.
     * @return a {@link OSPHealthComponent} indicating the health of this service. (Never {@code null})
     */
    @Override
    public OSPHealthComponent getHealth(final Locale locale, final LogMessageBuilder builder, final int indent)
    {
        StringUtil.messageTerse(builder, "Starting service health check", indent);
        StringUtil.toStringAbbreviatedTerse(builder, "Service", getService(), indent + 1);

        final Collection<OSPHealthComponent> children = new ArrayList<OSPHealthComponent>();
        try
        {
            // Common tests
            OSPHealthComponent healthComponent = healthCheckState(locale);
            if (null != healthComponent)
            {
                children.add(healthComponent);
            }
            else
            {
                healthComponent = healthCheckInitialized(locale);
                // Readiness is always evaluated, even when its policy hides it, because the checks
                // below depend on its status.
                OSPHealthCheckPolicy policy = getHealthCheckPolicy("oidp.identityServer.ready");
                if (!policy.forHealthCheck())
                {
                    // Component is not reported when its policy excludes it from health checks
                }
                else
                {
                    children.add(healthComponent);
                }

                StringUtil.toString(builder, "Server initialized", Boolean.valueOf(OSPHealthComponent.Status.PASSED == healthComponent.getStatus()), indent + 1);

                // Checks only if server is initialized.
                if (OSPHealthComponent.Status.PASSED == healthComponent.getStatus())
                {
                    // All policies are fetched before any check runs. Unknown ids become cached
                    // defaults through getHealthCheckPolicy.
                    final OSPHealthCheckPolicy policySystemElements = getHealthCheckPolicy("oidp.system.events");
                    final OSPHealthCheckPolicy policyAttributes = getHealthCheckPolicy("oidp.attribute.sources");
                    final OSPHealthCheckPolicy policyAuthentication = getHealthCheckPolicy("oidp.authentication.sources");
                    final OSPHealthCheckPolicy policyThrottle = getHealthCheckPolicy("oidp.throttle");
                    final OSPHealthCheckPolicy policyCustomPings = getHealthCheckPolicy("oidp.custom.pings");

                    if (policySystemElements.forHealthCheck())
                    {
                        healthComponent = OSPHealthChecker.getSystemEvents("oidp.system.events", SystemEventConstants.buildServiceComponentString(getService().getTenant().getId(), getService().getId()), locale, this, builder, indent + 1);
                        if (null != healthComponent)
                        {
                            children.add(healthComponent);
                        }
                    }


                    if (policyAttributes.forHealthCheck())
                    {
                        // true asks sources to include successful results, so the full report
                        // lists healthy sources as well.
                        children.addAll(healthCheckAttributeSources(locale, true, builder, indent + 1));
                    }

                    if (policyAuthentication.forHealthCheck())
                    {
                        children.addAll(healthCheckAuthenticationSources(locale, true, builder, indent + 1));
                    }

                    if (policyThrottle.forHealthCheck())
                    {
                        healthComponent = healthCheckThrottle(locale);
                        if (null != healthComponent)
                        {
                            children.add(healthComponent);
                        }
                    }

                    if (policyCustomPings.forHealthCheck())
                    {
                        healthComponent = healthCheckPings(locale, true, builder, indent + 1);
                        if (null != healthComponent)
                        {
                            children.add(healthComponent);
                        }
                    }
                }
            }
        }
        catch (final Throwable t)
        {
            StackUtil.logThrowable("Unexpected error while performing service health check.", t, getService().getLogging());
            final OSPHealthComponent healthComponent = new OSPHealthComponent("Health report is unavailable or incomplete.");
            final String label = "identity provider";
            String message = t.getMessage();
            if (null == message)
            {
                message = t.toString();
            }
            healthComponent.setStatus(OSPHealthComponent.Status.FAILED);
            healthComponent.addDescription("The following error occurred during health reporting: " + message);
            healthComponent.addResolution("Fix the cause of the error and restart the " + label + ".");
            children.add(healthComponent);
            StringUtil.toString(builder, "Health reporting not available", t, indent + 1);
        }

        StringUtil.toString(builder, "Total number of service health components", Integer.valueOf(children.size()), indent + 1);

        // The wrapper is always created and named by the service id. "started" reflects
        // STATE_STARTED at this moment and is independent of the child checks.
        final OSPHealthComponent result = new OSPHealthComponent(getService().getId());
        result.addStructuredDataItem("type", "service");
        result.addStructuredDataItem("started", (getService().getState() == OSPContext.OSPComponentState.STATE_STARTED));

        result.addHealthComponents(children);

        return result;
    }

    /**
     * Returns a light-weight {@link OSPHealthComponent} indicating the health of this
     * service. The heartbeat is a light-weight health report containing only basic information
     * about alerts and condition of this service, not its children.
     *
     * @param locale  The Locale to use when resolving description information.
     * @param builder A log message builder to use to add logging info, or null to do no logging.
     * @param indent  The indent level to use when adding logging info.
     * @return a {@link OSPHealthComponent} indicating the health of this service. (Never {@code null})
     */
    @Override
    public OSPHealthComponent getHeartbeat(final Locale locale, final LogMessageBuilder builder, final int indent)
    {
        StringUtil.messageTerse(builder, "Starting service heartbeat", indent);
        StringUtil.toStringAbbreviatedTerse(builder, "Service", getService(), indent + 1);

        final Collection<OSPHealthComponent> children = new ArrayList<OSPHealthComponent>();
        try
        {
            // Common tests
            OSPHealthComponent healthComponent = healthCheckState(locale);
            if (null != healthComponent)
            {
                children.add(healthComponent);
            }
            else
            {
                healthComponent = healthCheckInitialized(locale);
                // This branch gates on readiness status alone and does not consult the readiness
                // policy.
                if (OSPHealthComponent.Status.PASSED == healthComponent.getStatus())
                {
                    final OSPHealthCheckPolicy policySystemElements = getHealthCheckPolicy("oidp.system.events");
                    final OSPHealthCheckPolicy policyAttributes = getHealthCheckPolicy("oidp.attribute.sources");
                    final OSPHealthCheckPolicy policyAuthentication = getHealthCheckPolicy("oidp.authentication.sources");
                    final OSPHealthCheckPolicy policyCustomPings = getHealthCheckPolicy("oidp.custom.pings");


                    if (policySystemElements.forHeartBeat())
                    {
                        healthComponent = OSPHealthChecker.getSystemEvents("oidp.system.events", SystemEventConstants.buildServiceComponentString(getService().getTenant().getId(), getService().getId()), locale, this, builder, indent + 1);
                        if (null != healthComponent)
                        {
                            if (healthComponent.getStatus() == OSPHealthComponent.Status.FAILED)
                            {
                                children.add(healthComponent);
                            }
                        }
                    }


                    if (policyAttributes.forHeartBeat())
                    {
                        // false asks sources to leave out successful results. The helper already
                        // returns only failures, or an empty list.
                        final Collection<? extends OSPHealthComponent> sources = heartbeatAttributeSources(locale, false, builder, indent + 1);
                        for (final OSPHealthComponent source : sources)
                        {
                            if (source.getStatus() != OSPHealthComponent.Status.PASSED)
                            {
                                children.add(source);
                            }
                        }
                    }

                    if (policyAuthentication.forHeartBeat())
                    {
                        final Collection<? extends OSPHealthComponent> sources = heartbeatAuthenticationSources(locale, false, builder, indent + 1);
                        for (final OSPHealthComponent source : sources)
                        {
                            if (source.getStatus() != OSPHealthComponent.Status.PASSED)
                            {
                                children.add(source);
                            }
                        }
                    }
                    // Pings are gated by forHeartBeat here, and passing results are filtered out
                    // below.
                    if (policyCustomPings.forHeartBeat())
                    {
                        healthComponent = healthCheckPings(locale, true, builder, indent + 1);
                        if (null != healthComponent)
                        {
                            if (healthComponent.getStatus() != OSPHealthComponent.Status.PASSED)
                            {
                                children.add(healthComponent);
                            }
                        }
                    }
                }
            }
        }
        catch (final Throwable t)
        {
            String message;
            // A localized title is preferred, with a fixed English text used when the resource
            // returns null.
            message = ResourceManager.getInstance().getString(OSPContext.getOSPContext(), "OSPENDUSER.16000", locale);
            if (null == message)
            {
                message = "Unexpected error while performing heartbeat health check.";
            }
            final OSPHealthComponent healthComponent = new OSPHealthComponent(message);
            message = t.getMessage();
            // Falls back from the message to toString, then to the stack trace, so the description
            // has content whenever any of them yields text.
            if (null == message)
            {
                message = t.toString();
                if (null == message)
                {
                    message = CallerDescriptor.stackTraceToDisplayString(t);
                }
            }
            healthComponent.setStatus(OSPHealthComponent.Status.FAILED);
            healthComponent.addDescription(message);
            children.add(healthComponent);
        }

        final OSPHealthComponent result = new OSPHealthComponent(getService().getId());
        result.addStructuredDataItem("type", "service");
        result.addStructuredDataItem("started", (getService().getState() == OSPContext.OSPComponentState.STATE_STARTED));

        for (final OSPHealthComponent child : children)
        {
            result.addHealthComponent(child);
        }

        return result;
    }



    // ================================ Static Methods ================================

    public static <T extends HasId & HasDisplayName> OSPHealthComponent initHealthComponent(final IResourceKeyResolver resolver, final String healthType, final Locale locale, final T object)
    {
        final String key = object.getId();
        final OSPHealthComponent result = new OSPHealthComponent(key);
        result.addStructuredDataItem("type", healthType);
        result.addStructuredDataItem("displayName", object.getDisplayName());


        return result;
    }

} // class: HealthCheck
