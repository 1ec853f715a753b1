/*
 * Starts a fake AA server on a loopback HTTP port, points a NaafSource at it and asks for the
 * admin session. It then checks the returned LoginSessionId and the three requests the source
 * sent. The handler records each request and answers by path suffix. The ids it hands out must
 * reappear later: ES-1 in the logon and do_logon bodies, LP-1 in the do_logon path. The configured
 * admin name and password must appear in those bodies too.
 */
package internal.osp.oidp.aa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import internal.osp.framework.OSPTenantLogger;
import internal.osp.oidp.aa.configuration.CFGNaafDataSource;
import internal.osp.oidp.aa.configuration.CFGNaafServer;
import internal.osp.oidp.aa.rest.LoginSessionId;

/**
 * The admin login session of an AA server is opened through the REST API: an endpoint session is
 * created, then a logon process for the admin, which is answered with the admin password.
 */
class NaafAdminLogonTest {

    /** One request the fake AA server received. */
    record Received(String method, String path, JsonNode body) {
    }

    /** The source as a tenant runs it, without the tenant: a quiet logger and plain HTTP. */
    static class TestSource extends NaafSource {
        TestSource(CFGNaafDataSource config) throws Exception {
            // Passes null and an empty Properties for the other two constructor arguments; the
            // overrides below replace the logger, the debug flag and the SSL factory.
            super(config, null, new Properties());
        }

        @Override
        OSPTenantLogger getLogger() {
            return new OSPTenantLogger(null, "Test", "aa") {
                @Override
                public Level getLevel() {
                    // Level OFF keeps the source's logging out of the test output.
                    return Level.OFF;
                }
            };
        }

        @Override
        boolean isDebug() {
            return false;
        }

        @Override
        public SSLSocketFactory getSSLSocketFactory() {
            // No SSL factory is needed because the configured server URL uses http.
            return null;
        }
    }

    @Test
    @Timeout(30)
    void theAdminSessionIsOpenedThroughEndpointSessionLogonAndDoLogon() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Copy-on-write because the handler thread adds entries while the test thread reads them.
        List<Received> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below through
        // getAddress().getPort().
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One thread handles the exchanges one at a time, so they are recorded in the order they
        // arrive.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        http.setExecutor(executor);
        http.createContext("/api/v1/", (HttpExchange exchange) -> {
            String answer;
            try (InputStream in = exchange.getRequestBody()) {
                byte[] bytes = in.readAllBytes();
                String path = exchange.getRequestURI().getPath();
                // An empty body is recorded as null, so a request without a body would make the
                // body assertions below throw.
                received.add(new Received(exchange.getRequestMethod(), path,
                        bytes.length > 0 ? mapper.readTree(bytes) : null));
                // Answers by suffix. ".../sessions" gets the endpoint session.
                // "/api/v1/logon/LP-1/do_logon" ends with "/do_logon" and gets the OK result.
                // "/api/v1/logon" falls through to the MORE_DATA answer carrying LP-1.
                if (path.endsWith("/sessions"))
                    answer = "{\"endpoint_session_id\":\"ES-1\"}";
                else if (path.endsWith("/do_logon"))
                    answer = "{\"status\":\"OK\",\"login_session_id\":\"LS-1\",\"user_id\":\"0123456789abcdef0123456789abcdef\",\"user_name\":\"LOCAL\\\\admin\"}";
                else
                    answer = "{\"status\":\"MORE_DATA\",\"logon_process_id\":\"LP-1\",\"reason\":\"\"}";
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the string length, so the declared length
            // matches what is written.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        http.start();
        try {
            CFGNaafDataSource config = new CFGNaafDataSource("aa", "AA", "LOCAL\\admin", "s3cret");
            config.setEndpointId("EP-1");
            config.setEndpointSecret("endpoint-secret");
            config.addServer(new CFGNaafServer("server1", "AA server",
                    "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1"));
            NaafSource source = new TestSource(config);

            // This one call drives the whole exchange: endpoint session, then logon, then
            // do_logon.
            LoginSessionId admin = source.getServer().getAdminSession();

            assertTrue(admin.isAdminSession());
            assertEquals("LS-1", admin.getLoginSessionId());
            assertEquals("0123456789abcdef0123456789abcdef", admin.getUserId());

            // Passing the list as the message shows every recorded request if the count is off.
            assertEquals(3, received.size(), received.toString());
            Received endpoint = received.get(0);
            assertEquals("POST", endpoint.method());
            assertEquals("/api/v1/endpoints/EP-1/sessions", endpoint.path());
            assertTrue(endpoint.body().hasNonNull("salt"), endpoint.body().toString());
            assertTrue(endpoint.body().hasNonNull("endpoint_secret_hash"), endpoint.body().toString());

            Received logon = received.get(1);
            assertEquals("POST", logon.method());
            assertEquals("/api/v1/logon", logon.path());
            assertEquals("ES-1", logon.body().path("endpoint_session_id").asText(), logon.body().toString());
            assertEquals("LOCAL\\admin", logon.body().path("user_name").asText());
            assertTrue(logon.body().path("method_id").asText().startsWith("PASSWORD"), logon.body().toString());

            Received doLogon = received.get(2);
            assertEquals("POST", doLogon.method());
            assertEquals("/api/v1/logon/LP-1/do_logon", doLogon.path());
            assertEquals("ES-1", doLogon.body().path("endpoint_session_id").asText(), doLogon.body().toString());
            // The do_logon answer must carry the admin password from the config.
            assertEquals("s3cret", doLogon.body().path("response").path("answer").asText(), doLogon.body().toString());
        } finally {
            http.stop(0);
            // The executor belongs to the test, so it is shut down here after the server stops.
            executor.shutdownNow();
        }
    }
}
