/*
 * Marks a failure while handling a cluster message.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.exception.CoreException;

/**
 * A failure handling a cluster message.
 */
public class ClusterMessageException extends CoreException {
    public ClusterMessageException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ClusterMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
