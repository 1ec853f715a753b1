package internal.osp.framework.cluster;

/**
 * Consumes received cluster messages of one type.
 *
 * @param <M> message type
 */
public interface HasClusterMessageConsumer<M extends ClusterMessage> {
    /**
     * Handles a received message.
     *
     * @param message message
     */
    void consumeMessage(M message);
}
