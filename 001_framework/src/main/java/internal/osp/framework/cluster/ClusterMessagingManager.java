package internal.osp.framework.cluster;

import internal.atlaslite.jcce.stream.BinaryOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the cluster channels of the tenants and of the producers and
 * consumers of cluster messages, and the sending point of messages, with
 * counts of the messages by tenant and type. This node is the only known
 * member: a message sent is serialized and counted but there is no other
 * node to deliver it to.
 */
public final class ClusterMessagingManager {
    /**
     * Key of the counts over all tenants.
     */
    public static final String ALL_TENANTS = "<all>";

    /**
     * A registration (of a channel, producer or consumer); unregistering ends
     * it.
     */
    public final class RegistrationHandle {
        private final String m_tenantId;
        private final Object m_registered;
        private final int m_type;

        private RegistrationHandle(String tenantId, Object registered, int type) {
            m_tenantId = tenantId;
            m_registered = registered;
            m_type = type;
        }

        public String getTenantId() {
            return m_tenantId;
        }

        /**
         * Ends the registration.
         */
        public void unregister() {
            m_handles.remove(this);
        }
    }

    private static final ClusterMessagingManager INSTANCE = new ClusterMessagingManager();

    private final List<RegistrationHandle> m_handles = new CopyOnWriteArrayList<>();
    private final Map<String, Map<Integer, ClusterMessageCount>> m_counts = new TreeMap<>();

    private ClusterMessagingManager() {
    }

    public static ClusterMessagingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the cluster channel of a tenant.
     *
     * @param tenantId tenant identifier
     * @return channel handle
     */
    public RegistrationHandle openChannel(String tenantId) {
        RegistrationHandle handle = new RegistrationHandle(tenantId, tenantId, -1);
        m_handles.add(handle);
        return handle;
    }

    /**
     * Registers the producer of a message type for a tenant.
     *
     * @param producer producer
     * @param tenantId tenant identifier
     * @return registration
     */
    public RegistrationHandle registerProducer(HasClusterMessageProducer<?> producer, String tenantId) {
        RegistrationHandle handle = new RegistrationHandle(tenantId, producer, producer.produces());
        m_handles.add(handle);
        return handle;
    }

    /**
     * Registers the consumer of a message type for a tenant.
     *
     * @param consumer consumer
     * @param type     message type
     * @param subtype  message subtype
     * @param tenantId tenant identifier
     * @return registration
     */
    public RegistrationHandle registerConsumer(HasClusterMessageConsumer<?> consumer, int type, int subtype,
            String tenantId) {
        RegistrationHandle handle = new RegistrationHandle(tenantId, consumer,
                HasClusterMessageProducer.getMonolithicType(type, subtype));
        m_handles.add(handle);
        return handle;
    }

    /**
     * Sends a message on a tenant's channel.
     *
     * @param channel channel handle
     * @param message message
     */
    public void sendMessage(RegistrationHandle channel, ClusterMessage message) {
        if (channel == null || !m_handles.contains(channel)) {
            return;
        }
        try {
            message.serialize(new BinaryOutputStream(new ByteArrayOutputStream()));
        } catch (IOException e) {
            throw new IllegalStateException("Error serializing cluster message", e);
        }
        int type = HasClusterMessageProducer.getMonolithicType(message.getType(), message.getSubtype());
        count(channel.getTenantId(), type).incSent();
        count(ALL_TENANTS, type).incSent();
    }

    private synchronized ClusterMessageCount count(String tenantId, int type) {
        Map<Integer, ClusterMessageCount> tenantCounts = m_counts.get(tenantId);
        if (tenantCounts == null) {
            tenantCounts = new TreeMap<>();
            m_counts.put(tenantId, tenantCounts);
        }
        ClusterMessageCount count = tenantCounts.get(type);
        if (count == null) {
            count = new ClusterMessageCount(type);
            tenantCounts.put(type, count);
        }
        return count;
    }

    /**
     * Returns the message counts by tenant (and over all tenants).
     *
     * @return tenant and its counts
     */
    public synchronized Collection<Map.Entry<String, Collection<ClusterMessageCount>>> getMessageCounts() {
        Collection<Map.Entry<String, Collection<ClusterMessageCount>>> result = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, ClusterMessageCount>> entry : m_counts.entrySet()) {
            result.add(new AbstractMap.SimpleImmutableEntry<String, Collection<ClusterMessageCount>>(entry.getKey(),
                    new ArrayList<>(entry.getValue().values())));
        }
        return result;
    }

    /**
     * Returns the message counts of a tenant.
     *
     * @param tenantId tenant identifier
     * @return counts
     */
    public synchronized Collection<ClusterMessageCount> getMessageCounts(String tenantId) {
        Map<Integer, ClusterMessageCount> counts = m_counts.get(tenantId);
        return counts == null ? new ArrayList<ClusterMessageCount>() : new ArrayList<>(counts.values());
    }

    /**
     * Returns the addresses of the known members of the cluster: this node.
     *
     * @return raw IP addresses
     */
    public Collection<byte[]> getKnownClusterMembers() {
        try {
            return Collections.singletonList(InetAddress.getLocalHost().getAddress());
        } catch (UnknownHostException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Clears the message counts.
     */
    public synchronized void resetHousekeeping() {
        m_counts.clear();
    }

    /**
     * Clears the message counts of a tenant.
     *
     * @param tenantId tenant identifier
     */
    public synchronized void resetHousekeeping(String tenantId) {
        m_counts.remove(tenantId);
    }
}
