package internal.osp.framework.cluster;

/**
 * A cluster message that cannot be read.
 */
public class InvalidClusterMessageException extends ClusterMessageException {
    /**
     * Being a subclass, handlers catching ClusterMessageException also catch this.
     */
    public InvalidClusterMessageException(String message) {
        super(message);
    }

    public InvalidClusterMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
