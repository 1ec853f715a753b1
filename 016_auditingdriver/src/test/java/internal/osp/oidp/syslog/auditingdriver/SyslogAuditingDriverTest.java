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

    @Test
    void anAuditEventIsSentAsASyslogMessage() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            String xml = "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
                    + "<cfgo:SysLogAuditor id=\"syslog\" hostName=\"127.0.0.1\" port=\"" + server.getLocalPort()
                    + "\" protocol=\"UDP\"/></cfgo:OSP>";
            CFGOOSP osp = ConfigurationUtil.loadConfigStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                    CFGOOSP.getFactory(null), null, null);
            CFGSysLogAuditor config = (CFGSysLogAuditor) osp.getLoggers().iterator().next();

            SyslogAuditingDriver driver = new SyslogAuditingDriver(config, new DriverContext(NullCommonLogger.INSTANCE));
            try {
                driver.audit(new AuditEvent(XdasTaxonomy.XDAS_AE_CREATE_ACCOUNT, Level.INFO));

                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                server.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // RFC 5424: <PRI>VERSION TIMESTAMP ...
                assertTrue(message.matches("(?s)<\\d{1,3}>1 \\S+ .*"), message);
            } finally {
                driver.shutdown();
            }
        }
    }

    @Test
    void anAuditorWithoutTheFormatAttributeSendsEventDataInTheLegacyFormat() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            String xml = "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
                    + "<cfgo:SysLogAuditor id=\"syslog\" hostName=\"127.0.0.1\" port=\"" + server.getLocalPort()
                    + "\" protocol=\"UDP\"/></cfgo:OSP>";
            CFGOOSP osp = ConfigurationUtil.loadConfigStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                    CFGOOSP.getFactory(null), null, null);
            SyslogAuditingDriver driver = new SyslogAuditingDriver((CFGSysLogAuditor) osp.getLoggers().iterator().next(),
                    new DriverContext(NullCommonLogger.INSTANCE));
            try {
                AuditEvent event = new AuditEvent(XdasTaxonomy.XDAS_AE_CREATE_ACCOUNT, Level.INFO);
                event.eventData("user", "bob");
                driver.audit(event);

                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                server.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                assertTrue(message.contains("[EventData:user"), message);
            } finally {
                driver.shutdown();
            }
        }
    }
}
