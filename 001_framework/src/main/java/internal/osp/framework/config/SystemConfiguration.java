package internal.osp.framework.config;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.framework.TrustImpl;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;

import java.io.File;

/**
 * A complete system configuration: the bootstrap configuration and the
 * system (framework) configuration with its tenants.
 */
public class SystemConfiguration {
    private final CFGOBootstrap m_bootstrap;
    private final CFGOOSP m_system;
    /**
     * This stays null until getTrust first succeeds, so it is not final.
     */
    private TrustImpl m_trust;

    /**
     * Constructor.
     *
     * @param system    system configuration
     * @param bootstrap bootstrap configuration; may be <code>null</code>
     */
    public SystemConfiguration(CFGOOSP system, CFGOBootstrap bootstrap) {
        m_system = system;
        m_bootstrap = bootstrap;
    }

    public CFGOBootstrap getBootstrap() {
        return m_bootstrap;
    }

    public CFGOOSP getSystem() {
        return m_system;
    }

    /**
     * Returns the system-wide trust of the configuration (loaded on first
     * use).
     *
     * @return trust, or <code>null</code> when its stores cannot be loaded
     */
    public synchronized TrustImpl getTrust() {
        // The trust is built once, on the first successful call; synchronized keeps concurrent
        // callers from building two instances. When loading fails, null is returned and the field
        // stays null, so the next call tries again.
        if (m_trust == null) {
            try {
                File location = m_system.getLocation();
                m_trust = TrustImpl.newInstance(m_system, location);
            } catch (CoreException e) {
                return null;
            }
        }
        return m_trust;
    }
}
