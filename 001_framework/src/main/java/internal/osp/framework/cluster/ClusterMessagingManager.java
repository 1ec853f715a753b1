package internal.osp.framework.cluster;

import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.osp.framework.logging.OSPLogging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jgroups.Address;
import org.jgroups.BytesMessage;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.protocols.FD_ALL3;
import org.jgroups.protocols.FD_SOCK2;
import org.jgroups.protocols.FRAG2;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.MFC;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UFC;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT2;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.stack.IpAddress;

/**
 * Registry of the cluster channels of the tenants and of the producers and
 * consumers of cluster messages, and the sending point of messages, with
 * counts of the messages by tenant and type. While a tenant has its channel
 * open, this node is a member of a JGroups cluster over TCP: a message sent
 * goes, with its tenant, to the other members, where the producer registered
 * for its tenant and type rebuilds it for each consumer registered for them.
 * The node's address and port and the members to contact are the system
 * properties {@value #PROP_BIND_ADDRESS} (default 127.0.0.1),
 * {@value #PROP_PORT} (default 7800) and {@value #PROP_MEMBERS} (host:port
 * list, comma separated; default this node).
 */
public final class ClusterMessagingManager {
    /**
     * System property: address the node's cluster transport listens on.
     */
    public static final String PROP_BIND_ADDRESS = "osp.cluster.bindAddress";

    /**
     * System property: port the node's cluster transport listens on.
     */
    public static final String PROP_PORT = "osp.cluster.port";

    /**
     * System property: the members (host:port) contacted to join the cluster.
     */
    public static final String PROP_MEMBERS = "osp.cluster.members";

    private static final String CLUSTER_NAME = "osp";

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
        /**
         * -1 marks a channel handle; for producers and consumers this is the combined type that
         * deliver matches.
         */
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
            // Handles compare by identity, so only this registration is removed. Only a channel
            // handle checks the transport, which stays open while any channel handle is left.
            m_handles.remove(this);
            if (m_type == -1) {
                closeTransportIfUnused();
            }
        }
    }

    private static final ClusterMessagingManager INSTANCE = new ClusterMessagingManager();

    /**
     * Copy-on-write so deliver can iterate on a JGroups thread while others register. The order is
     * registration order, which decides the first producer.
     */
    private final List<RegistrationHandle> m_handles = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this object's lock (count, the getters and the resets).
     */
    private final Map<String, Map<Integer, ClusterMessageCount>> m_counts = new TreeMap<>();
    /**
     * Volatile because it is set under the lock but read without it; readers copy it to a local
     * first.
     */
    private volatile JChannel m_transport;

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
        // -1 marks a channel; the tenant identifier itself stands as the registered object.
        RegistrationHandle handle = new RegistrationHandle(tenantId, tenantId, -1);
        m_handles.add(handle);
        // All channels share one transport; after the first, this returns at once.
        openTransport();
        return handle;
    }

    private synchronized void openTransport() {
        if (m_transport != null) {
            return;
        }
        try {
            // A failure anywhere below is logged and leaves m_transport null, so the next
            // openChannel tries again.
            InetAddress bindAddress = InetAddress.getByName(System.getProperty(PROP_BIND_ADDRESS, "127.0.0.1"));
            int port = Integer.parseInt(System.getProperty(PROP_PORT, "7800"));
            List<InetSocketAddress> members = new ArrayList<>();
            for (String member : System.getProperty(PROP_MEMBERS, bindAddress.getHostAddress() + ":" + port).split(",")) {
                int colon = member.trim().lastIndexOf(':');
                members.add(new InetSocketAddress(member.trim().substring(0, colon),
                        Integer.parseInt(member.trim().substring(colon + 1))));
            }
            TCP tcp = new TCP();
            tcp.setValue("bind_addr", bindAddress);
            tcp.setValue("bind_port", port);
            // With port_range 0 only the given port is tried, no neighbouring ports.
            tcp.setValue("port_range", 0);
            // The order is the stack order, transport first.
            JChannel channel = new JChannel(tcp, new TCPPING().setInitialHosts(members), new MERGE3(), new FD_SOCK2(),
                    new FD_ALL3(), new VERIFY_SUSPECT2(), new NAKACK2(), new UNICAST3(), new STABLE(), new GMS(),
                    new MFC(), new UFC(), new FRAG2());
            // Messages this node sends are not handed back to it, so local consumers are never fed
            // by sendMessage.
            channel.setDiscardOwnMessages(true);
            channel.receiver(new Receiver() {
                @Override
                public void receive(Message message) {
                    // The message may be a window into a larger array, so offset and length are
                    // passed on.
                    deliver(message.getArray(), message.getOffset(), message.getLength());
                }

                @Override
                public void viewAccepted(View view) {
                    OSPLogging.logInfo("Cluster members: " + view);
                }
            });
            channel.connect(CLUSTER_NAME);
            // Published only after connect succeeds, so senders never use an unconnected channel.
            m_transport = channel;
            OSPLogging.logInfo("Cluster transport listening on " + bindAddress.getHostAddress() + ":" + port
                    + ", members " + members + ".");
        } catch (Exception e) {
            OSPLogging.logSevere("Error opening the cluster transport; messages are not passed to other nodes.", e);
        }
    }

    private synchronized void closeTransportIfUnused() {
        // The transport stays open while any channel handle remains.
        for (RegistrationHandle handle : m_handles) {
            if (handle.m_type == -1) {
                return;
            }
        }
        if (m_transport != null) {
            m_transport.close();
            m_transport = null;
        }
    }

    /**
     * Registers the producer of a message type for a tenant.
     *
     * @param producer producer
     * @param tenantId tenant identifier
     * @return registration
     */
    public RegistrationHandle registerProducer(HasClusterMessageProducer<?> producer, String tenantId) {
        // The type is read once here; a later change of produces() does not affect matching.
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
        // A null or already unregistered channel sends and counts nothing.
        if (channel == null || !m_handles.contains(channel)) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            BinaryOutputStream stream = new BinaryOutputStream(bytes);
            // deliver reads the tenant first, then type, version, object version and request
            // identifier as strings, and the rest as message-specific data, so serialize must
            // write them in that order after it.
            stream.writeString(channel.getTenantId());
            message.serialize(stream);
        } catch (IOException e) {
            // A serialization failure is thrown to the caller, not logged, and nothing is counted.
            throw new IllegalStateException("Error serializing cluster message", e);
        }
        // Copied once so a concurrent close cannot null it between the check and the send.
        JChannel transport = m_transport;
        if (transport != null) {
            try {
                // A null destination sends to all members.
                transport.send(new BytesMessage(null, bytes.toByteArray()));
            } catch (Exception e) {
                OSPLogging.logWarning("Error sending a cluster message of tenant " + channel.getTenantId() + ".", e);
            }
        }
        // Counted as sent even when no transport is open or sending failed.
        int type = HasClusterMessageProducer.getMonolithicType(message.getType(), message.getSubtype());
        count(channel.getTenantId(), type).incSent();
        count(ALL_TENANTS, type).incSent();
    }

    /**
     * Hands a message received from another node to the consumers of its
     * tenant and type, each getting it rebuilt by the producer registered
     * with it (or else by the first producer of the type).
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void deliver(byte[] data, int offset, int length) {
        String tenantId;
        int type;
        ProducerMessageParams params;
        byte[] specific;
        try {
            BinaryInputStream stream = new BinaryInputStream(new ByteArrayInputStream(data, offset, length));
            tenantId = stream.readString();
            // This is the combined type; e.g. 196613 splits into type 3 and subtype 5.
            type = Integer.parseInt(stream.readString());
            String version = stream.readString();
            long objectVersion = Long.parseLong(stream.readString());
            String inResponseTo = stream.readString();
            params = new ProducerMessageParams(type >>> 16, type & 0xffff, version, objectVersion,
                    inResponseTo.isEmpty() ? null : inResponseTo);
            specific = stream.readAllBytes();
        } catch (IOException | RuntimeException e) {
            // Any unreadable header, a non-numeric type for instance, drops the message before it
            // is counted.
            OSPLogging.logWarning("Unreadable cluster message dropped.", e);
            return;
        }
        // Counted before matching, so messages with no producer or consumer are counted too.
        count(tenantId, type).incReceived();
        count(ALL_TENANTS, type).incReceived();
        HasClusterMessageProducer<?> firstProducer = null;
        Collection<Object> producers = new ArrayList<>();
        // First pass: producers of this tenant and combined type, in registration order.
        for (RegistrationHandle handle : m_handles) {
            if (handle.m_tenantId.equals(tenantId) && handle.m_type == type
                    && handle.m_registered instanceof HasClusterMessageProducer) {
                producers.add(handle.m_registered);
                if (firstProducer == null) {
                    firstProducer = (HasClusterMessageProducer<?>) handle.m_registered;
                }
            }
        }
        // Without a producer the message cannot be rebuilt, so consumers get nothing.
        if (firstProducer == null) {
            return;
        }
        for (RegistrationHandle handle : m_handles) {
            if (handle.m_tenantId.equals(tenantId) && handle.m_type == type
                    && handle.m_registered instanceof HasClusterMessageConsumer) {
                // An object registered as both producer and consumer rebuilds its own copy; other
                // consumers use the first producer.
                HasClusterMessageProducer<?> producer = producers.contains(handle.m_registered)
                        ? (HasClusterMessageProducer<?>) handle.m_registered : firstProducer;
                try {
                    // Each consumer gets a fresh message from a fresh stream over the same bytes,
                    // so produce always reads from the start.
                    ClusterMessage message = producer.produce(params,
                            new BinaryInputStream(new ByteArrayInputStream(specific)));
                    ((HasClusterMessageConsumer) handle.m_registered).consumeMessage(message);
                } catch (ClusterMessageException | RuntimeException e) {
                    // A failure for one consumer is logged and the remaining consumers are still
                    // served.
                    OSPLogging.logWarning("Error handling a cluster message of tenant " + tenantId + ".", e);
                }
            }
        }
    }

    /**
     * Creates the tenant map and the count on first use; both stay until a reset.
     */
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
            // The lists are copies, but the counts in them are the live objects and keep changing.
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
     * Returns the addresses of the known members of the cluster: those of
     * the current view, or this node while it is in no cluster.
     *
     * @return raw IP addresses
     */
    public Collection<byte[]> getKnownClusterMembers() {
        JChannel transport = m_transport;
        View view = transport == null ? null : transport.getView();
        if (view != null) {
            Collection<byte[]> result = new ArrayList<>();
            for (Address member : view.getMembers()) {
                // Asks the stack for each member's physical address; members without an IP address
                // are left out.
                Object physical = transport.down(new Event(Event.GET_PHYSICAL_ADDRESS, member));
                if (physical instanceof IpAddress) {
                    // 4 bytes for IPv4, 16 for IPv6.
                    result.add(((IpAddress) physical).getIpAddress().getAddress());
                }
            }
            return result;
        }
        // No transport or no view yet: this host alone, or nothing if the local host cannot be
        // resolved.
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
        // Count objects already handed out keep their values but are no longer in the registry.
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
