package internal.osp.framework.cluster;

import internal.atlaslite.jcce.stream.BinaryInputStream;

/**
 * Produces (rebuilds) received cluster messages of one type.
 *
 * @param <M> message type
 */
public interface HasClusterMessageProducer<M extends ClusterMessage> {
    /**
     * Combines a message type and subtype into one number.
     *
     * @param type    message type
     * @param subtype message subtype
     * @return combined type
     */
    static int getMonolithicType(int type, int subtype) {
        // Type 3 and subtype 5 give 0x30005 (196613). Only the low 16 bits of each survive, so
        // type 0x10003 gives the same result as type 3, and subtype -1 becomes 0xffff.
        return (type << 16) | (subtype & 0xffff);
    }

    /**
     * Returns the combined type of the messages produced.
     *
     * @return combined type
     */
    int produces();

    /**
     * Rebuilds a received message.
     *
     * @param params header of the message
     * @param stream message-specific data
     * @return message
     * @throws ClusterMessageException if the message cannot be read
     */
    M produce(ProducerMessageParams params, BinaryInputStream stream) throws ClusterMessageException;
}
