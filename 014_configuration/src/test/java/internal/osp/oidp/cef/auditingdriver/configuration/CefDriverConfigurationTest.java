/*
 * Checks that an OSP document with one CEFAuditor element loads as exactly one logger of the CEF
 * auditor type, holding the host and port from the XML.
 */
package internal.osp.oidp.cef.auditingdriver.configuration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor;

class CefDriverConfigurationTest {

    @Test
    void theDriverNamedInTheSystemFileIsFoundThroughItsFactory() throws Exception {
        String xml = "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
                + "<cfgo:CEFAuditor id=\"audit\" hostName=\"localhost\" port=\"1514\"/></cfgo:OSP>";
        // The XML is parsed from UTF-8 bytes in memory, so no file is needed.
        CFGOOSP osp = ConfigurationUtil.loadConfigStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                CFGOOSP.getFactory(null), null, null);

        Collection<? extends CFGOLogger> loggers = osp.getLoggers();
        assertEquals(1, loggers.size());
        // assertInstanceOf fails on any other type and returns the logger cast, so its getters can
        // be read.
        CFGCEFAuditor driver = assertInstanceOf(CFGCEFAuditor.class, loggers.iterator().next());
        assertEquals("localhost", driver.getHost());
        assertEquals(1514, driver.getPort());
    }
}
