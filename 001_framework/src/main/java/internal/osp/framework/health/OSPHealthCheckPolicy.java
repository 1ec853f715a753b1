package internal.osp.framework.health;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckPolicy;

/**
 * Whether a health component is reported in health checks and in
 * heartbeats: the component's own configured policy, or else the policy of
 * the nearest ancestor configuration (tenant, system) that sets it; both
 * default to reported.
 */
public class OSPHealthCheckPolicy {
    private final String m_id;
    private final boolean m_healthCheck;
    private final boolean m_heartBeat;

    /**
     * Constructor.
     *
     * @param policy    configured policy of the component
     * @param ancestors configurations to fall back on, nearest first
     */
    public OSPHealthCheckPolicy(CFGOHealthCheckPolicy policy, Iterable<? extends CFGOHealthCheck> ancestors) {
        m_id = policy.getId();
        TernaryValue healthCheck = policy.getHealthCheck();
        TernaryValue heartBeat = policy.getHeartBeat();
        // Ancestors are walked nearest first. Each flag keeps the first value that is TRUE or
        // FALSE, so a nearer setting is never overridden by a farther one. Null ancestors, and
        // ancestors with no policy for this id, are skipped.
        if (ancestors != null) {
            for (CFGOHealthCheck ancestor : ancestors) {
                CFGOHealthCheckPolicy inherited = ancestor == null ? null : ancestor.getHealthCheckPolicy(m_id);
                if (inherited != null) {
                    if (!isSet(healthCheck)) {
                        healthCheck = inherited.getHealthCheck();
                    }
                    if (!isSet(heartBeat)) {
                        heartBeat = inherited.getHeartBeat();
                    }
                }
            }
        }
        // Only an explicit FALSE disables reporting; a value still unset after all ancestors means
        // reported. For example, own unset, tenant unset and system FALSE gives false.
        m_healthCheck = healthCheck != TernaryValue.FALSE;
        m_heartBeat = heartBeat != TernaryValue.FALSE;
    }

    /**
     * Null and any other TernaryValue count as unset.
     */
    private static boolean isSet(TernaryValue value) {
        return value == TernaryValue.TRUE || value == TernaryValue.FALSE;
    }

    public String getId() {
        return m_id;
    }

    /**
     * Returns whether the component is reported in health checks.
     *
     * @return <code>true</code> if it is
     */
    public boolean forHealthCheck() {
        return m_healthCheck;
    }

    /**
     * Returns whether the component is reported in heartbeats.
     *
     * @return <code>true</code> if it is
     */
    public boolean forHeartBeat() {
        return m_heartBeat;
    }
}
