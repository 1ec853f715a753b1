package internal.osp.framework.handler;

/**
 * Implemented by endpoint data that may change the system configuration.
 */
public interface CanModifySysConfig {
    /**
     * Returns whether the endpoint modifies the system configuration.
     *
     * @return <code>true</code> if it does
     */
    boolean isModifiesSysConfig();
}
