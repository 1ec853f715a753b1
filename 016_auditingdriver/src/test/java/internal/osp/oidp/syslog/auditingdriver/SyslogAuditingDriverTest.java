/*
 * Tests the syslog auditing driver end to end over UDP on the loopback interface. send loads a
 * configuration holding one SysLogAuditor aimed at a local datagram socket, builds the driver from
 * it, audits one event and returns the first datagram received as UTF-8 text. The tests check the
 * RFC 5424 header and the event data form used when the auditor has no format attribute.
 */
package internal.osp.oidp.syslog.auditingdriver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.oidp.syslog.auditingdriver.configuration.schema.CFGSysLogAuditor;

class SyslogAuditingDriverTest {

    /** Sends the event through a syslog auditor configured with no format attribute and returns the message received. */
    private static String send(AuditEvent event) throws Exception {
        // Port 0 lets the system pick a free port, which the XML then names.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A lost datagram makes receive throw after 10 seconds instead of blocking the test
            // forever.
            server.setSoTimeout(10000);
            String xml = "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
                    + "<cfgo:SysLogAuditor id=\"syslog\" hostName=\"127.0.0.1\" port=\"" + server.getLocalPort()
                    + "\" protocol=\"UDP\"/></cfgo:OSP>";
            CFGOOSP osp = ConfigurationUtil.loadConfigStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                    CFGOOSP.getFactory(null), null, null);
            // The configuration declares one logger, so the first one is the auditor.
            CFGSysLogAuditor config = (CFGSysLogAuditor) osp.getLoggers().iterator().next();

            SyslogAuditingDriver driver = new SyslogAuditingDriver(config, new DriverContext(NullCommonLogger.INSTANCE));
            try {
                driver.audit(event);

                // A message longer than 8192 bytes would be cut to the buffer size.
                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                server.receive(packet);
                return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            } finally {
                // In finally so the driver shuts down even when receive times out.
                driver.shutdown();
            }
        }
    }

    @Test
    void anAuditEventIsSentAsASyslogMessage() throws Exception {
        // The check below uses (?s) so .* also matches across line breaks in the message.
        String message = send(new AuditEvent(XdasTaxonomy.XDAS_AE_CREATE_ACCOUNT, Level.INFO));
        // RFC 5424: <PRI>VERSION TIMESTAMP ...
        assertTrue(message.matches("(?s)<\\d{1,3}>1 \\S+ .*"), message);
    }

    @Test
    void anAuditorWithoutTheFormatAttributeSendsEventDataInTheLegacyFormat() throws Exception {
        AuditEvent event = new AuditEvent(XdasTaxonomy.XDAS_AE_CREATE_ACCOUNT, Level.INFO);
        // The legacy format is expected to show this pair as text beginning with
        // "[EventData:user".
        event.eventData("user", "bob");
        String message = send(event);
        assertTrue(message.contains("[EventData:user"), message);
    }
}
