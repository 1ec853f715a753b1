package internal.osp.oidp.service.health;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.health.check.OSPHealthChecker;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.service.monitoring.SystemEventConstants;

import java.util.Locale;

/**
 * Health Check for an OIDP Service Provider. Used when the service is in an offline state. 
 */

public class OfflineHealthCheck extends HealthCheckBase
{
    /**
     * Health Check for the given OIDP Authentication Service. 
     * 
     * @param tenantId the tenant id of the service
     * @param serviceConfig the service configuration
     */
    public OfflineHealthCheck(String tenantId, CFGAuthenticationService serviceConfig)
    {
        m_tenantId = tenantId;
        m_serviceConfig = serviceConfig;
    }

    /**
     * Get the tenant id of the service associated with the health check.
     * 
     * @return tenant id
     */
    protected String getTenantId()
    {
        return m_tenantId;
    }

    /**
     * Get the configuration of the service associated with the health check.
     * 
     * @return service configuration.
     */
    protected CFGAuthenticationService getServiceConfig()
    {
        return m_serviceConfig;
    }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.health.HealthCheckBase#getHealth(java.util.Locale, internal.atlaslite.jcce.logging.LogMessageBuilder, int)
     */
    @Override
    public OSPHealthComponent getHealth(Locale locale, LogMessageBuilder log, int level)
    {
        // Offline health report: it always carries "started" = false, and the system-event
        // subcomponent is attached whenever one is returned, whatever its status.
        StringUtil.messageTerse(log, "Starting offline service health check", level);
        StringUtil.toStringAbbreviatedTerse(log, "Service", getServiceConfig(), level + 1);

        // health status information for the level above the levels declared by the Health Checker system
        OSPHealthComponent nidpOfflineHealth = new OSPHealthComponent(getServiceConfig().getId());
        // These structured items come first, so even a service with no system events still yields
        // a component that is marked as an unstarted service.
        nidpOfflineHealth.addStructuredDataItem("type", "service");
        nidpOfflineHealth.addStructuredDataItem("started", Boolean.FALSE);

        // get the system event health info & add as subcomponent
        OSPHealthComponent eventComponent = OSPHealthChecker.getSystemEvents("oidp.system.events",
                SystemEventConstants.buildServiceComponentString(getTenantId(), getServiceConfig().getId()),
                locale, this, log, level + 1);
        // getSystemEvents may return null; in that case the component carries only the structured
        // data and no subcomponent.
        if (null != eventComponent)
        {
            nidpOfflineHealth.addHealthComponent(eventComponent);  // add it as sub component
        }

        return nidpOfflineHealth;
    }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.health.HealthCheckBase#getHeartbeat(java.util.Locale, internal.atlaslite.jcce.logging.LogMessageBuilder, int)
     */
    @Override
    public OSPHealthComponent getHeartbeat(Locale locale, LogMessageBuilder log, int level)
    {
        // Heartbeat is the lighter form of getHealth: it reports the same "service"/"started" =
        // false data but keeps the event subcomponent only when it has FAILED.
        StringUtil.messageTerse(log, "Starting offline service heartbeat", level);
        StringUtil.toStringAbbreviatedTerse(log, "Service", getServiceConfig(), level + 1);

        // health status information for the level above the levels declared by the Health Checker system
        OSPHealthComponent nidpOfflineHealth = new OSPHealthComponent(getServiceConfig().getId());
        nidpOfflineHealth.addStructuredDataItem("type", "service");
        nidpOfflineHealth.addStructuredDataItem("started", Boolean.FALSE);

        // get the system event health info & add as subcomponent only when it reports a failure
        OSPHealthComponent eventComponent = OSPHealthChecker.getSystemEvents("oidp.system.events",
                SystemEventConstants.buildServiceComponentString(getTenantId(), getServiceConfig().getId()),
                locale, this, log, level + 1);
        // Non-failed event results are dropped, so a heartbeat stays minimal unless something
        // needs attention; a null component is also skipped.
        if(null != eventComponent && eventComponent.getStatus() == OSPHealthComponent.Status.FAILED)
        {
            nidpOfflineHealth.addHealthComponent(eventComponent);  // add it as sub component
        }

        return nidpOfflineHealth;
    }


    private final String m_tenantId;
    private final CFGAuthenticationService m_serviceConfig;
}
