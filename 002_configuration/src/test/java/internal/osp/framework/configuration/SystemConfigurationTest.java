/*
 * Round-trips the system configuration: an XML string is parsed through
 * ConfigurationUtil.loadConfigStream with the OSP root factory and an optional Properties set for
 * $name$ placeholders, the parsed objects are checked, then serialized with getSerializedData and
 * parsed again so that the written text is checked as well. Each test builds its own input, and
 * nothing changes between tests.
 */
package internal.osp.framework.configuration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.logging.CFGOFileLogger;

class SystemConfigurationTest {

    /**
     * The port attribute holds the placeholder $port$, which the first test fills from the "port"
     * property, while TCPTimeoutRequest is a plain literal of 45.
     */
    private static final String OSP =
        "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\" TCPTimeoutRequest=\"45\">"
      + "<cfgo:Tenant id=\"t1\" displayName=\"Tenant 1\">"
      + "<cfgo:HTTPInterface id=\"main\" name=\"Main\" address=\"localhost\" port=\"$port$\"/>"
      + "</cfgo:Tenant></cfgo:OSP>";

    /**
     * The text is encoded as UTF-8 to match the charset used when the serialized data is decoded
     * back into a string.
     */
    private static CFGOOSP load(String xml, Properties properties) throws Exception {
        return ConfigurationUtil.loadConfigStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                CFGOOSP.getFactory(null), properties, null);
    }

    @Test
    void theSystemFileIsReadResolvedAndWrittenBack() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("port", "8443");
        // With port=8443 supplied, the $port$ placeholder resolves to 8443, which the assertion
        // below reads back as an int.
        CFGOOSP osp = load(OSP, properties);

        CFGOTenant tenant = osp.getTenant("t1");
        assertEquals(8443, tenant.getHttpInterface("main").getPort());
        assertEquals(45, osp.getTCPTimeoutRequest());

        String written = new String(ConfigurationUtil.getSerializedData(osp).readAllBytes(), StandardCharsets.UTF_8);
        // The reread gets null properties, so the 8443 found there must already be in the written
        // text as a number, not as a placeholder.
        CFGOOSP reread = load(written, null);
        assertEquals("Tenant 1", reread.getTenant("t1").getDisplayName());
        assertEquals(8443, reread.getTenant("t1").getHttpInterface("main").getPort());
    }

    @Test
    void aLoggersSizeLimitAboveAThousandMegabytesIsWrittenBackUnchanged() throws Exception {
        // Both sizes are 2000000000 bytes, about 2,000 decimal megabytes, and are compared with
        // long literals after a write and a reread.
        CFGOOSP osp = load("<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
                + "<cfgo:JavaUtilLogger id=\"file\" logFilePath=\"/tmp/osp-logs\" maxArchiveByteSize=\"2000000000\""
                + " maxFileWrapByteSize=\"2000000000\"/></cfgo:OSP>", null);

        String written = new String(ConfigurationUtil.getSerializedData(osp).readAllBytes(), StandardCharsets.UTF_8);
        // The single JavaUtilLogger element must come back as the first logger, and it must be a
        // CFGOFileLogger.
        CFGOFileLogger logger = (CFGOFileLogger) load(written, null).getLoggers().iterator().next();
        assertEquals(2000000000L, logger.getMaxArchiveByteSizeAllowed());
        assertEquals(2000000000L, logger.getMaxLogFileByteSizeAllowed());
    }

    @Test
    void aFileWithAnotherRootIsRefused() {
        // The root element is a Tenant rather than OSP, so loading it through the OSP factory must
        // fail with CoreInitializationException.
        assertThrows(CoreInitializationException.class,
                () -> load("<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t\"/>", null));
    }
}
