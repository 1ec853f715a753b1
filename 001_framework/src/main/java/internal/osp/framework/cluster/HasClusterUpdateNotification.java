package internal.osp.framework.cluster;

/**
 * Something that sends its state to the cluster when asked.
 */
public interface HasClusterUpdateNotification {
    /**
     * Sends the current state to the other nodes.
     *
     * @param responseTo identifier of the request being answered
     */
    void sendClusterUpdate(String responseTo);
}
