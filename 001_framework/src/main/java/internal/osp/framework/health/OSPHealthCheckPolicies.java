package internal.osp.framework.health;

import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckPolicy;

import java.util.Map;
import java.util.TreeMap;

/**
 * The health check policies of a service by component identifier.
 */
public class OSPHealthCheckPolicies {
    private final Iterable<? extends CFGOHealthCheck> m_ancestors;
    /**
     * A TreeMap keeps the policies sorted by id. Its natural ordering rejects a null id with a
     * NullPointerException.
     */
    private final Map<String, OSPHealthCheckPolicy> m_policies = new TreeMap<>();

    /**
     * Constructor.
     *
     * @param config    health check configuration of the service
     * @param ancestors configurations to fall back on, nearest first
     */
    public OSPHealthCheckPolicies(CFGOHealthCheck config, Iterable<? extends CFGOHealthCheck> ancestors) {
        m_ancestors = ancestors;
        for (CFGOHealthCheckPolicy policy : config.getHealthCheckPolicies()) {
            add(policy);
        }
    }

    /**
     * Adds (or replaces) the policy of a component.
     *
     * @param policy configured policy
     */
    public void add(CFGOHealthCheckPolicy policy) {
        // A later policy with the same id replaces the earlier one. Every policy resolves its
        // fallbacks against the ancestors given at construction.
        m_policies.put(policy.getId(), new OSPHealthCheckPolicy(policy, m_ancestors));
    }

    /**
     * Returns the policy of a component.
     *
     * @param id component identifier
     * @return policy, or <code>null</code>
     */
    public OSPHealthCheckPolicy get(String id) {
        return m_policies.get(id);
    }
}
