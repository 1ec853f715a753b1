/*
 * Tests CEFAuditingDriver end to end over UDP. The send helper builds a configuration with a
 * single CEF auditor aimed at a loopback socket on a port the system picks. It then audits the
 * event and returns the one datagram that arrives. The tests check the message start, the CEF
 * header built from the configured vendor and product, and that an empty initiator host name still
 * produces a message.
 */
package internal.osp.oidp.cef.auditingdriver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor;

class CEFAuditingDriverTest {

    /** The framework's context, which the driver reads the product version from. */
    static class TestContext extends OSPContext {
        @Override
        public File getWebInfDirectory() {
            return new File(".");
        }

        @Override
        public Collection<String> getWebAppContextPath() {
            return List.of("osp");
        }

        @Override
        public String getDeviceId() {
            return "device";
        }
    }

    /** Audits the event through a CEF auditor that sends to a local UDP port and answers what arrives there. */
    private static String send(AuditEvent event) throws Exception {
        // The new instance is not kept; it is created only for what the OSPContext constructor
        // does with it.
        new TestContext();
        // Port 0 lets the system pick a free port, which is then read back with getLocalPort and
        // written into the configuration.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With a ten-second timeout, receive throws a SocketTimeoutException instead of
            // blocking the test forever when nothing is sent.
            server.setSoTimeout(10000);
            String xml = "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
                    + "<cfgo:CEFAuditor id=\"cef\" hostName=\"127.0.0.1\" port=\"" + server.getLocalPort()
                    + "\" protocol=\"UDP\" cefDeviceVendor=\"Vendor\" cefDeviceProduct=\"Product\"/></cfgo:OSP>";
            CFGOOSP osp = ConfigurationUtil.loadConfigStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                    CFGOOSP.getFactory(null), null, null);
            // The configuration declares exactly one logger, so the first one is the CEF auditor.
            CFGCEFAuditor config = (CFGCEFAuditor) osp.getLoggers().iterator().next();

            CEFAuditingDriver driver = new CEFAuditingDriver(config, new DriverContext(NullCommonLogger.INSTANCE));
            try {
                driver.audit(event);

                // A datagram longer than 8192 bytes would be cut to fit the buffer.
                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                server.receive(packet);
                // Only the received length is decoded, not the whole 8192-byte buffer.
                return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            } finally {
                // Shutdown runs even when receive times out or the audit call throws.
                driver.shutdown();
            }
        }
    }

    @Test
    void anAuditEventIsSentAsACefSyslogMessage() throws Exception {
        String message = send(new AuditEvent(XdasTaxonomy.XDAS_AE_CREATE_ACCOUNT, Level.INFO));
        // The message is expected to begin with "<", the opening of a syslog priority field.
        assertTrue(message.startsWith("<"), message);
        // The header is version 0 followed by the vendor and product attributes from the
        // configuration XML.
        assertTrue(message.contains("CEF:0|Vendor|Product|"), message);
    }

    @Test
    void anEventWithAnEmptyInitiatorHostNameIsStillSent() throws Exception {
        AuditEvent event = new AuditEvent(XdasTaxonomy.XDAS_AE_CREATE_ACCOUNT, Level.INFO);
        // The host name is there but empty, so no full host name can be found for it.
        event.put(InitiatorFields.FIELD_INITIATORSYSNAME, "");
        String message = send(event);
        assertTrue(message.contains("CEF:0|Vendor|Product|"), message);
    }
}
