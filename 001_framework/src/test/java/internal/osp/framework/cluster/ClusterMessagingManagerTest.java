/*
 * Tests a round trip through ClusterMessagingManager with one other cluster node. The manager
 * takes its port and a two-member list from system properties, and a plain JGroups channel on the
 * second port plays the other node, sending back every message it receives. A TextMessage sent on
 * channel "t" must reach the peer, and the echo must come back, be rebuilt by TextHandler as
 * producer and be delivered to it as consumer. The message count for "t" then shows one sent and
 * one received.
 */
package internal.osp.framework.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;

import org.jgroups.BytesMessage;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.protocols.FRAG2;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.junit.jupiter.api.Test;

class ClusterMessagingManagerTest {

    /** A message carrying one text. */
    static class TextMessage extends ClusterMessage {
        final String m_text;

        TextMessage(String text, ProducerMessageParams params) {
            // 7 and 3 are the same pair that produces() combines through getMonolithicType and
            // that registerConsumer is given, so the manager pairs this message with the handler.
            super(7, 3, params, null, null);
            m_text = text;
        }

        TextMessage(String text) {
            // The version "t" matches the channel the test opens and the value getVersion is
            // expected to return.
            super(7, 3, "t", System.currentTimeMillis() + 60000, null, null);
            m_text = text;
        }

        @Override
        protected void serializeSpecificData(BinaryOutputStream stream, InputStream encData) throws IOException {
            stream.writeString(m_text);
        }
    }

    /** Rebuilds and keeps the text messages received. */
    static class TextHandler implements HasClusterMessageProducer<TextMessage>, HasClusterMessageConsumer<TextMessage> {
        /**
         * Bounded at ten; add throws once it is full, far above the one message the test expects.
         */
        final BlockingQueue<TextMessage> m_received = new ArrayBlockingQueue<>(10);

        public int produces() {
            return HasClusterMessageProducer.getMonolithicType(7, 3);
        }

        public TextMessage produce(ProducerMessageParams params, BinaryInputStream stream) throws ClusterMessageException {
            try {
                return new TextMessage(stream.readString(), params);
            } catch (IOException e) {
                throw new ClusterMessageException(e.getMessage());
            }
        }

        public void consumeMessage(TextMessage message) {
            m_received.add(message);
        }
    }

    /**
     * Port 0 lets the system pick a free port; the socket is closed before the port is returned,
     * so it is free for the caller to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void aMessageSentReachesTheOtherNodeAndWhatItSendsReachesTheConsumer() throws Exception {
        int port = freePort();
        int peerPort = freePort();
        // Both members are listed as host:port with the manager's port first; the peer's TCPPING
        // gets the same two addresses, so each side can discover the other.
        System.setProperty(ClusterMessagingManager.PROP_PORT, Integer.toString(port));
        System.setProperty(ClusterMessagingManager.PROP_MEMBERS, "127.0.0.1:" + port + ",127.0.0.1:" + peerPort);
        ClusterMessagingManager manager = ClusterMessagingManager.getInstance();
        TextHandler handler = new TextHandler();

        // The other node: a member of the same cluster that sends back every message it gets.
        TCP tcp = new TCP();
        tcp.setValue("bind_addr", InetAddress.getByName("127.0.0.1"));
        tcp.setValue("bind_port", peerPort);
        JChannel peer = new JChannel(tcp, new TCPPING().setInitialHosts(List.of(new InetSocketAddress("127.0.0.1", port),
                new InetSocketAddress("127.0.0.1", peerPort))), new MERGE3(), new NAKACK2(), new UNICAST3(), new STABLE(),
                new GMS(), new FRAG2());
        BlockingQueue<byte[]> atPeer = new ArrayBlockingQueue<>(10);
        // The peer does not receive its own messages, so its echo is not passed back to its own
        // receiver, which would echo it again.
        peer.setDiscardOwnMessages(true);
        peer.receiver(new Receiver() {
            @Override
            public void receive(Message message) {
                atPeer.add(message.getArray());
                try {
                    // A null destination sends the echo to every member, which carries the same
                    // bytes back to the manager.
                    peer.send(new BytesMessage(null, message.getArray()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        ClusterMessagingManager.RegistrationHandle channel = manager.openChannel("t");
        try {
            // The loop then waits up to 100 rounds of 100 ms, ten seconds in all, for the manager
            // to see both members before anything is sent.
            peer.connect("osp");
            for (int i = 0; i < 100 && manager.getKnownClusterMembers().size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, manager.getKnownClusterMembers().size());
            // Producer and consumer are registered on the same channel "t" that the message is
            // sent on.
            manager.registerProducer(handler, "t");
            manager.registerConsumer(handler, 7, 3, "t");

            manager.sendMessage(channel, new TextMessage("hello"));

            assertNotNull(atPeer.poll(10, TimeUnit.SECONDS));
            TextMessage received = handler.m_received.poll(10, TimeUnit.SECONDS);
            assertNotNull(received);
            assertEquals("hello", received.m_text);
            assertEquals("t", received.getVersion());
            // The echo is counted as received, so sent and received are both 1.
            ClusterMessageCount count = manager.getMessageCounts("t").iterator().next();
            assertEquals(1, count.getSent());
            assertEquals(1, count.getReceived());
        } finally {
            // Unregistering the channel, closing the peer and clearing the properties keep this
            // setup out of later tests.
            channel.unregister();
            peer.close();
            System.clearProperty(ClusterMessagingManager.PROP_PORT);
            System.clearProperty(ClusterMessagingManager.PROP_MEMBERS);
        }
    }
}
