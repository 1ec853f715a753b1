/*
 * Tests that an OSPContext started over a temporary web application folder reads
 * WEB-INF/conf/current/ospcfg.xml, starts each tenant it references from the folder named after
 * that tenant, and keeps a startup exception instead of throwing when the system file is missing.
 * Each test writes its XML files with write, builds a TestContext on the WEB-INF folder, calls
 * start, and then checks getState, getTenant and getStartupException. The logging test also
 * initializes OSPLogging before the context starts and deinitializes it afterwards, because the
 * driver handles it checks are read through static methods.
 */
package internal.osp.framework;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSPContextTest {

    /** The framework's context over a web application folder of the test. */
    static class TestContext extends OSPContext {
        /**
         * Folder returned as WEB-INF; the tests pass webApp/WEB-INF, under which conf/current
         * holds the files they write.
         */
        private final File m_webInf;

        TestContext(File webInf) {
            m_webInf = webInf;
        }

        @Override
        public File getWebInfDirectory() {
            return m_webInf;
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

    /**
     * Parent folders are created first, so a file such as t1/tenantcfg.xml can be written before
     * its tenant folder exists; the text is written as UTF-8.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    @Test
    void theTenantsOfTheCurrentConfigurationAreStarted(@TempDir Path webApp) throws Exception {
        Path current = webApp.resolve("WEB-INF/conf/current");
        write(current.resolve("ospcfg.xml"),
                "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
              + "<cfgo:Reference type=\"tenant\" refId=\"t1\"/></cfgo:OSP>");
        // The tenant file lies in the folder named by the reference's refId, t1, and its
        // displayName is what getDisplayName is expected to return.
        write(current.resolve("t1/tenantcfg.xml"),
                "<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t1\" displayName=\"Tenant 1\">"
              + "<cfgo:HTTPInterface id=\"main\" name=\"Main\" address=\"localhost\" port=\"8080\"/></cfgo:Tenant>");

        OSPContext context = new TestContext(webApp.resolve("WEB-INF").toFile());
        context.start();

        assertNull(context.getStartupException());
        assertEquals(OSPContext.OSPComponentState.STATE_STARTED, context.getState());
        assertEquals("Tenant 1", context.getTenant("t1").getTenantConfiguration().getDisplayName());
        assertEquals(OSPContext.OSPComponentState.STATE_STARTED, context.getTenant("t1").getState());
    }

    @Test
    void aTenantIsReadWithThePropertiesFileOfItsReference(@TempDir Path webApp) throws Exception {
        Path current = webApp.resolve("WEB-INF/conf/current");
        write(current.resolve("ospcfg.xml"),
                "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
              + "<cfgo:Reference type=\"tenant\" refId=\"t1\"><cfgo:NamedValues>"
              + "<cfgo:NamedValue name=\"propertiesFile\">tenant.properties</cfgo:NamedValue>"
              + "</cfgo:NamedValues></cfgo:Reference></cfgo:OSP>");
        // The reference's propertiesFile value names this file relative to the tenant folder; its
        // name=Tenant 1 resolves $name$ in displayName, so the display name read is Tenant 1 and
        // not the literal $name$.
        write(current.resolve("t1/tenant.properties"), "name=Tenant 1\n");
        write(current.resolve("t1/tenantcfg.xml"),
                "<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t1\" displayName=\"$name$\">"
              + "<cfgo:HTTPInterface id=\"main\" name=\"Main\" address=\"localhost\" port=\"8080\"/></cfgo:Tenant>");

        OSPContext context = new TestContext(webApp.resolve("WEB-INF").toFile());
        context.start();

        assertEquals("Tenant 1", context.getTenant("t1").getTenantConfiguration().getDisplayName());
    }

    @Test
    void aTenantWithAKeyStoreUsedOnlyForTrustStarts(@TempDir Path webApp) throws Exception {
        Path current = webApp.resolve("WEB-INF/conf/current");
        write(current.resolve("ospcfg.xml"),
                "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
              + "<cfgo:Reference type=\"tenant\" refId=\"t1\"/></cfgo:OSP>");
        write(current.resolve("t1/tenantcfg.xml"),
                "<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t1\">"
              + "<cfgo:KeyStore keyStore=\"trust.p12\" type=\"PKCS12\" keyStorePassword=\"changeit\" use=\"tlsTrust\"/>"
              + "<cfgo:HTTPInterface id=\"main\" name=\"Main\" address=\"localhost\" port=\"8080\"/></cfgo:Tenant>");
        // An empty PKCS12 store is saved with the password given in the KeyStore element so the
        // tenant can open it; it has no entries, and with use=tlsTrust the tenant is still
        // expected to start.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (OutputStream out = Files.newOutputStream(current.resolve("t1/trust.p12"))) {
            trust.store(out, "changeit".toCharArray());
        }

        OSPContext context = new TestContext(webApp.resolve("WEB-INF").toFile());
        context.start();
        assertEquals(OSPContext.OSPComponentState.STATE_STARTED, context.getTenant("t1").getState());
    }

    @Test
    void aTenantsLoggersWriteWhileItRunsAndOneWithErrorsIsNotUsed(@TempDir Path webApp) throws Exception {
        Path current = webApp.resolve("WEB-INF/conf/current");
        Path logs = webApp.resolve("logs");
        write(current.resolve("ospcfg.xml"),
                "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
              + "<cfgo:Reference type=\"tenant\" refId=\"t1\"/></cfgo:OSP>");
        // file has the unknown level LOUD, and bad has a non-numeric maxArchiveFiles; the test
        // expects file to run and bad to be left out.
        write(current.resolve("t1/tenantcfg.xml"),
                "<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t1\" displayName=\"Tenant 1\">"
              + "<cfgo:JavaUtilLogger id=\"file\" level=\"LOUD\" logFilePath=\"" + logs + "\" applicationName=\"t1\" instanceName=\"a\"/>"
              + "<cfgo:JavaUtilLogger id=\"bad\" maxArchiveFiles=\"many\" logFilePath=\"" + logs + "\" applicationName=\"bad\" instanceName=\"a\"/>"
              + "<cfgo:HTTPInterface id=\"main\" name=\"Main\" address=\"localhost\" port=\"8080\"/></cfgo:Tenant>");
        // Initialized before the context starts and deinitialized in finally, so driver handles
        // from this test do not carry over into other tests.
        internal.osp.framework.logging.OSPLogging.initialize(null);
        try {
            OSPContext context = new TestContext(webApp.resolve("WEB-INF").toFile());
            context.start();
            context.getTenant("t1").getLogging().logWarning("tenant message");

            Collection<String> ids = new java.util.ArrayList<>();
            for (internal.atlaslite.jcce.logging.DriverHandle handle : internal.osp.framework.logging.OSPLogging.getAllLoggingDriverHandles()) {
                ids.add(handle.getId());
            }
            // Only file is registered: the invalid value disables bad, while the unknown level
            // does not stop file.
            assertEquals(List.of("file"), ids);
            // The log is expected at logFilePath under the name applicationName-instanceName.log,
            // here t1-a.log.
            String written = Files.readString(logs.resolve("t1-a.log"));
            assertTrue(written.contains("tenant message"), written);
            // The unknown level and the invalid value are reported in the log.
            assertTrue(written.contains("Unrecognized log level: LOUD"), written);
            assertTrue(written.contains("Logger bad is disabled"), written);

            // Stopping tenant t1 is expected to unregister its loggers, leaving no driver handles.
            context.stop("t1");
            assertTrue(internal.osp.framework.logging.OSPLogging.getAllLoggingDriverHandles().isEmpty());
        } finally {
            internal.osp.framework.logging.OSPLogging.deinitialize();
        }
    }

    @Test
    void aMissingSystemFileIsAStartupError(@TempDir Path webApp) {
        // Nothing is written under the folder, so ospcfg.xml is missing; start returns normally
        // and no tenant t1 is loaded.
        OSPContext context = new TestContext(webApp.resolve("WEB-INF").toFile());
        context.start();
        assertNotNull(context.getStartupException());
        assertNull(context.getTenant("t1"));
    }

}
