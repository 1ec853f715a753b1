package internal.osp.framework.logging;

/**
 * Something that has an {@link OSPCommonLogger}.
 */
public interface HasOSPCommonLogging {
    /**
     * Returns the logger.
     *
     * @return logger
     */
    OSPCommonLogger getLogging();
}
