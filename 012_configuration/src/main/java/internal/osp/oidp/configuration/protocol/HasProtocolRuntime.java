package internal.osp.oidp.configuration.protocol;

/**
 * Runtime values of a protocol that the configuration objects need.
 */
public interface HasProtocolRuntime
{
    /**
     * Retrieves the maximum lifetime of single use tokens (artifacts, codes) in milliseconds.
     */
    long getSingleUseTokenMaxLifetime();

    /**
     * Retrieves the name of the protocol shown to administrators; by default the name of the
     * implementing class.
     */
    default String getDisplayName()
    {
        // getClass() is the concrete implementing class, so each implementation reports its own
        // name unless it overrides this.
        return getClass().getSimpleName();
    }
}
