/*
 * Calls the system (s/), monitor (m/) and application entry points of one started web application
 * with Basic credentials and checks statuses and bodies. Several tests instead work in-process on
 * the same running instance, through the configuration cache, the tenant classes and the logging
 * settings. All tests share that instance, so key rolls, level changes and added tenants can
 * affect what the others see. The log-level test and the extra-tenant test undo their change in
 * finally blocks.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.content.ZipInputStreamContent;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPContext;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.system.SetConfigurationUtil;
import internal.osp.framework.system.tenant.TenantConfigPostHandler;
import internal.osp.oidp.service.WebAppHarness.Answer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The system and monitor entry points of the web application's configuration (closed; alice is the
 * administrator), called through their servlets: the tenant's certificates and key rolling, the
 * monitor's last requests and its statistics per path.
 */
class SystemAdministrationTest
{
    private static final String BASE = "http://localhost:8080/osp/";

    @TempDir
    static Path s_webApp;

    @BeforeAll
    static void start() throws Exception
    {
        WebAppHarness.start(s_webApp);
    }

    private static Answer get(String user, String path) throws Exception
    {
        // A null user sends no Authorization header; otherwise the password follows the
        // "<user>-password" pattern, e.g. "alice:alice-password".
        return WebAppHarness.send("GET", BASE + path, user == null ? null : "Basic " + Base64.getEncoder()
            .encodeToString((user + ':' + user + "-password").getBytes(StandardCharsets.UTF_8)), null, new HashMap<>());
    }

    private static String body(Answer answer)
    {
        return answer.m_body.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theEncryptionCertificateIsTheCertificateOfTheTenantsKeyPair() throws Exception
    {
        Answer answer = get("alice", "s/t1/encryptionCertificate");

        assertEquals(200, answer.m_status);
        // The two certificate bodies must be byte-for-byte equal as text, so one key pair serves
        // both signing and encryption.
        assertEquals(body(get("alice", "s/t1/signingCertificate")), body(answer));
    }

    @Test
    void rolledKeysLeaveTheAgedKeyInTheKeySet() throws Exception
    {
        Answer rolled = WebAppHarness.send("PUT", BASE + "s/t1/rollkeys", "Basic " + Base64.getEncoder()
            .encodeToString("alice:alice-password".getBytes(StandardCharsets.UTF_8)), null, new HashMap<>());
        // The key set is read anonymously, and each key's modulus "n" goes into a set, so a key
        // listed twice counts once; two moduli means the new key and the aged key are both
        // published.
        Set<String> moduli = new HashSet<>();
        for (JsonNode key : get(null, "s/t1/jwks").json().get("keys"))
        {
            moduli.add(key.get("n").asText());
        }

        assertEquals(204, rolled.m_status);
        assertEquals(2, moduli.size());
    }

    @Test
    void theServiceRestartsWithTheLevelAtFine() throws Exception
    {
        // The global level is saved first so it can be put back; both levels are set to FINE
        // before the restart, so the restart runs at that level.
        internal.osp.framework.OSPTenant tenant = internal.osp.framework.OSPContext.getOSPContext().getTenant("t1");
        java.util.logging.Level level = internal.osp.framework.logging.OSPLogging.getLevel();
        tenant.setLogLevel(java.util.logging.Level.FINE);
        internal.osp.framework.logging.OSPLogging.setLogLevel(java.util.logging.Level.FINE);
        try
        {
            assertEquals(200, WebAppHarness.send("PUT", BASE + "s/t1/idp/restart", "Basic " + Base64.getEncoder()
                .encodeToString("alice:alice-password".getBytes(StandardCharsets.UTF_8)), null, new HashMap<>()).m_status);
            // After the restart the tenant must still hold an idp service.
            assertTrue(tenant.getService("idp") != null);
        }
        finally
        {
            tenant.setLogLevel(java.util.logging.Level.INFO);
            internal.osp.framework.logging.OSPLogging.setLogLevel(level);
        }
    }

    @Test
    void anInterTenantNotificationReachesItsEndpointByItsCamelCaseName() throws Exception
    {
        // The notification posts to .../app/interTenantAuth; a token that is not one is refused there.
        Answer answer = WebAppHarness.send("POST", BASE + "a/t1/idp/app/interTenantAuth", null, null, new HashMap<>(),
            "Authorization", "not-a-token", "target", "http://localhost:8080/rp");

        // A 401 rather than 404 shows that the camelCase path reached the endpoint, which then
        // refused the token.
        assertEquals(401, answer.m_status);
    }

    @Test
    void theMonitorListsTheLastRequestsForTheAdministratorOnly() throws Exception
    {
        get("bob", "s/ping");
        // The preceding ping by bob must show up in the last requests as "=" followed by its URL,
        // while bob's own request to the monitor is refused with 403.
        Answer answer = get("alice", "m/monitor/lastNRequests?format=text");

        assertEquals(200, answer.m_status);
        assertTrue(body(answer).contains("=http://localhost:8080/osp/s/ping"), body(answer));
        assertEquals(403, get("bob", "m/monitor/lastNRequests").m_status);
    }

    @Test
    void theMonitorCountsRequestsPerPathOnceEnabled() throws Exception
    {
        // cmd=set with value=true turns per-path counting on, and the text answer reports
        // "[status]=success"; the anonymous ping sent next must then appear under its path.
        assertTrue(body(get("alice", "m/monitor/httpInPerPath/httpInPerPathEnabled?cmd=set&value=true&format=text"))
            .contains("[status]=success"));
        get(null, "s/ping");

        assertTrue(body(get("alice", "m/monitor/httpInPerPath?format=text")).contains("/osp/s/ping"));
    }

    @Test
    void aServiceWithoutLocationFallsBackToTheTenantsServicesFolder() throws Exception
    {
        // The services directory that the cache reports for t1 must equal the one built from the
        // tenant base directory, CURRENT and t1's configuration.
        OSPConfigurationCache cache = SetConfigurationUtil.getConfigCache();
        SystemConfiguration config = cache.get(OSPConfigurationCache.CURRENT);

        assertEquals(cache.getCurrentConfigServicesDirectory("t1"), OSPConfigurationCache.constructServiceConfigDir(
            cache.getTenantBaseDir(config.getSystem(), "t1"), OSPConfigurationCache.CURRENT, config.getSystem().getTenant("t1")));
    }

    @Test
    void theValidationShowsWhereTheConfigurationCameFrom() throws Exception
    {
        Answer answer = get("alice", "s/validate");

        assertEquals(200, answer.m_status);
        // The validation answer names its configuration directory in the form "conf=<dir>".
        assertTrue(body(answer).contains("conf=" + SetConfigurationUtil.getConfigCache().getConfigurationLocator().getConfDir()),
            body(answer));
    }

    @Test
    void theRunningAndTheShippedSystemConfigurationValidateWhileAMissingTenantIsAnError() throws Exception
    {
        // The shipped file is read by a path relative to the working directory, so the test must
        // run from a module folder next to webapp.
        String shipped = Files.readString(Paths.get("../webapp/src/main/webapp/WEB-INF/conf/current/ospcfg.xml"));

        assertFalse(body(get("alice", "s/validate")).contains("ERROR"), body(get("alice", "s/validate")));
        assertFalse(body(validate(shipped)).contains("ERROR"), body(validate(shipped)));
        // Changing refId "t1" to "t9" makes the document refer to a tenant it does not define,
        // which the validation must report as an ERROR.
        assertTrue(body(validate(shipped.replace("refId=\"t1\"", "refId=\"t9\""))).contains("ERROR"));
    }

    private static Answer validate(String document) throws Exception
    {
        // The POST body is the configuration document to validate.
        return WebAppHarness.send("POST", BASE + "s/validate", "Basic " + Base64.getEncoder()
            .encodeToString("alice:alice-password".getBytes(StandardCharsets.UTF_8)), document, new HashMap<>());
    }

    @Test
    void deletingRolledKeysLeavesEachCurrentKeyOnceInTheKeySet() throws Exception
    {
        // A roll followed by deleting the rolled keys, each answering 204, must leave exactly one
        // key whatever earlier tests rolled.
        for (String command : new String[] { "rollkeys", "deleterolledkeys" })
        {
            assertEquals(204, WebAppHarness.send("PUT", BASE + "s/t1/" + command, "Basic " + Base64.getEncoder()
                .encodeToString("alice:alice-password".getBytes(StandardCharsets.UTF_8)), null, new HashMap<>()).m_status);
        }

        assertEquals(1, get(null, "s/t1/jwks").json().get("keys").size());
    }

    @Test
    void aConfiguredTenantThatIsNotRunningCannotRestartTheLastAuthenticationService() throws Exception
    {
        CFGOOSP system = OSPContext.getOSPContext().getConfig();
        // Adds a minimal tenant t2 to the running configuration object only, built with the
        // cache's tenant class-loader factory; with t2 present, stopping t1's idp must answer 403,
        // and t2 is removed again in finally.
        system.addTenant((CFGOTenant) ConfigurationUtil.loadConfigStream(new ByteArrayInputStream(
            "<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t2\"/>".getBytes(StandardCharsets.UTF_8)),
            CFGOTenant.getFactory(SetConfigurationUtil.getConfigCache().getTenantClassLoaderSupplier()), null, null));
        try
        {
            assertEquals(403, WebAppHarness.send("PUT", BASE + "s/t1/idp/stop", "Basic " + Base64.getEncoder()
                .encodeToString("alice:alice-password".getBytes(StandardCharsets.UTF_8)), null, new HashMap<>()).m_status);
        }
        finally
        {
            system.removeTenant("t2");
        }
    }

    @Test
    void aClusterRequestWithoutEndpointIsNotFound() throws Exception
    {
        // s/cluster with no further path segment must answer 404.
        assertEquals(404, get("alice", "s/cluster").m_status);
    }

    @Test
    void aNewTenantIsValidatedWithItsOwnServiceAndANewServiceGetsItsReference() throws Exception
    {
        OSPConfigurationCache cache = SetConfigurationUtil.getConfigCache();
        SystemConfiguration config = cache.get(OSPConfigurationCache.CURRENT);
        // The shipped idp service configuration is reused with its id changed to idp3.
        String service = Files.readString(Paths.get("../webapp/src/main/webapp/WEB-INF/conf/current/t1/services/idpcfg.xml"))
            .replace("id=\"idp\"", "id=\"idp3\"");
        // Builds in memory a zip holding tenant t3, which references idp3, and the idp3 service
        // file in t3's services folder.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip))
        {
            out.putNextEntry(new ZipEntry("WEB-INF/conf/current/t3/tenantcfg.xml"));
            out.write(("<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t3\">"
                + "<cfgo:Reference type=\"service\" refId=\"idp3\"/></cfgo:Tenant>").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("WEB-INF/conf/current/t3/services/idp3cfg.xml"));
            out.write(service.getBytes(StandardCharsets.UTF_8));
        }
        try (FileBackup backup = new FileBackup())
        {
            // The asserts read t3 from the same config object, so postZip must add the tenant to
            // it.
            TenantConfigPostHandler.postZip(cache, backup, config, "t3", null, new ZipInputStreamContent(
                new ByteArrayInputStream(zip.toByteArray())), new LogMessageBuilder(Level.FINE, OSPLogging.getLogger()), 1);
            backup.restore();
        }
        CFGOTenant t1 = config.getSystem().getTenant("t1");
        // Loads the same idp3 service into t1, after which t1 must hold a reference to idp3.
        cache.setService(config, t1, new ByteArrayInputStream(service.getBytes(StandardCharsets.UTF_8)),
            new LogMessageBuilder(Level.FINE, OSPLogging.getLogger()), 0);

        assertNotNull(config.getSystem().getTenant("t3").getService("idp3"));
        assertNotNull(t1.getServiceReference("idp3"));
    }
}
