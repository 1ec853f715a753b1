/*
 * Checks the framework's heartbeat for service idp of tenant t1 over a minimal configuration
 * written before each test: one tenant and one identity service with a file authentication source
 * over a one-line users.csv. Each test starts its own context through WebAppHarness.startContext;
 * a running service passes the heartbeat, and once the service is stopped the heartbeat throws a
 * CoreRequestException with status 503.
 */
package internal.osp.oidp.service.health;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.OSPContext;
import internal.osp.oidp.service.WebAppHarness;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The heartbeat of the identity service of a tenant, started by the framework from its
 * configuration files (no health-check section), as /h/t1/idp/heartbeat asks for it.
 */
class HealthCheckTest
{
    /**
     * JUnit gives each test a fresh folder, so the files written in start never collide between
     * tests.
     */
    @TempDir
    Path m_webApp;

    private OSPContext m_context;

    /**
     * Paths are relative to WEB-INF/conf/current; parent folders are created as needed.
     */
    private void write(String file, String text) throws Exception
    {
        Path path = m_webApp.resolve("WEB-INF/conf/current").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    @BeforeEach
    void start() throws Exception
    {
        write("ospcfg.xml", "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
                + "<cfgo:Reference type=\"tenant\" refId=\"t1\"/></cfgo:OSP>");
        write("t1/tenantcfg.xml", "<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t1\" displayName=\"Tenant 1\">"
                + "<cfgo:Reference type=\"service\" refId=\"idp\"/>"
                + "<cfgo:HTTPInterface id=\"main\" name=\"Main\" address=\"localhost\" port=\"8080\"/></cfgo:Tenant>");
        write("t1/services/idpcfg.xml", "<cfgo:AuthenticationService xmlns:cfgo=\"urn:internal:osp:framework:configuration\""
                + " id=\"idp\" displayName=\"Identity Service\" defaultAuthSourceRef=\"users\"><cfgo:Authentication/>"
                + "<cfgo:FileAuthenticationSource id=\"users\" displayName=\"Users\" dataSourceRef=\"usersFile\"/>"
                + "<cfgo:FileDataSource id=\"usersFile\" displayName=\"Users file\" path=\"users.csv\" fieldSeparator=\",\">"
                + "<cfgo:Field index=\"0\" name=\"uid\" valueUse=\"NAMING\" indexType=\"EQUALITY\" unique=\"true\"/>"
                + "</cfgo:FileDataSource></cfgo:AuthenticationService>");
        // One record whose only field, at index 0, is the uid the data source declares as its
        // naming value.
        write("t1/services/users.csv", "alice\n");
        m_context = WebAppHarness.startContext(m_webApp);
    }

    @Test
    void theHeartbeatOfARunningServicePasses()
    {
        assertDoesNotThrow(() -> m_context.heartbeat("t1", "idp"));
    }

    @Test
    void theHeartbeatOfAStoppedServiceIsUnavailable()
    {
        // Only the service is stopped, not the context or tenant, so the heartbeat still reaches
        // the tenant and reports the service itself.
        m_context.getTenant("t1").getService("idp").stop(false);
        CoreRequestException e = assertThrows(CoreRequestException.class, () -> m_context.heartbeat("t1", "idp"));
        // The exception carries the HTTP status the heartbeat would answer with, here 503 for a
        // service that is not running.
        assertEquals(503, e.getHttpStatus());
    }
}
