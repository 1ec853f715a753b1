/*
 * These tests drive the system administration endpoints under /osp/s/ of the packaged web
 * application with HTTP Basic, as alice or bob. They check results through later requests and by
 * reading the stored configuration files directly. start copies the application, rewrites its port
 * and records the live configuration folder in s_conf. zip, tenantZip and serviceTenantZip build
 * the uploaded configuration zips. Every test shares the one server and configuration, so tests
 * that add tenants t5 and t6 delete them in finally blocks to keep them from affecting the other
 * tests.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.KeyGenerator;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * System administration of services and tenants in the packaged web application: deleted ones leave the
 * running configuration, an administrator of another tenant of OSP scope restarts t1's stopped idp, and that
 * tenant's service, unable to read t1's session cookie, leaves a request t1 refuses refused.
 */
class TenantAdministrationWebAppTest {

    /** An identity service whose administrator, by HTTP Basic, is bob. */
    private static final String SERVICE = "<cfgo:AuthenticationService xmlns:cfgo=\"urn:internal:osp:framework:configuration\""
            + " id=\"idp\" displayName=\"Identity Service\" defaultAuthSourceRef=\"users\"><cfgo:Authentication>"
            + "<cfgo:BearerTokenAuthentication id=\"token\" displayName=\"Basic\"><cfgo:Reference type=\"authenticationSource\" refId=\"users\"/>"
            + "</cfgo:BearerTokenAuthentication><cfgo:RoleAssignment id=\"admins\" displayName=\"Administrators\">"
            + "<cfgo:PrincipalId>bob</cfgo:PrincipalId></cfgo:RoleAssignment><cfgo:AuthContract id=\"tokencontract\" displayName=\"Basic\""
            + " uri=\"token/uri\"><cfgo:Reference type=\"contractExecutable\" refId=\"token\"/><cfgo:Reference type=\"contractExecutable\""
            + " refId=\"admins\"/></cfgo:AuthContract><cfgo:DefaultContract type=\"token\" contractRef=\"tokencontract\"/></cfgo:Authentication>"
            + "<cfgo:Cluster><cfgo:ClusterCookie enabled=\"true\" encKeyRefNId=\"120\" hmacKeyRefNId=\"124\"/></cfgo:Cluster>"
            + "<cfgo:FileAuthenticationSource id=\"users\" displayName=\"Users\" dataSourceRef=\"file\"/><cfgo:FileDataSource id=\"file\""
            + " displayName=\"Users file\" path=\"users.csv\" fieldSeparator=\",\"><cfgo:Field index=\"0\" name=\"uid\" valueUse=\"NAMING\""
            + " indexType=\"EQUALITY\" unique=\"true\"/><cfgo:Field index=\"1\" name=\"password\" valueUse=\"PASSWORD\" hashAlgorithm=\"SHA256\"/>"
            + "</cfgo:FileDataSource></cfgo:AuthenticationService>";

    private static Server s_server;
    /**
     * The copy's live configuration folder, read directly to see what the server stored.
     */
    private static Path s_conf;
    private static String s_base;
    /**
     * One shared client with no cookie handler, so each request carries only the headers it sets.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        int port = PackagedWebApp.freePort();
        // Only the port attribute is rewritten here, not every occurrence of 8080.
        Path copy = PackagedWebApp.copy("administration-test", xml -> xml.replace("port=\"8080\"", "port=\"" + port + "\""));
        s_conf = copy.resolve("WEB-INF/conf/current");
        s_server = PackagedWebApp.start(PackagedWebApp.server(port), copy);
        s_base = "http://localhost:" + port + "/osp/s/";
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.stop();
    }

    /**
     * The password is always the user name followed by "-password": send("bob", "GET", "list",
     * null, null) sends GET .../osp/s/list with Basic bob:bob-password. A null type sends no
     * Content-Type header, and a null body sends no body.
     */
    private static HttpResponse<String> send(String user, String method, String path, String type, byte[] body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(s_base + path)).header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ':' + user + "-password").getBytes(StandardCharsets.UTF_8)));
        if (type != null) {
            request.header("Content-Type", type);
        }
        return CLIENT.send(request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A zip of the files given by their paths under WEB-INF/conf/current. */
    private static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // Each path is prefixed with WEB-INF/conf/current/, so the zip mirrors the
                // application's own layout.
                out.putNextEntry(new ZipEntry("WEB-INF/conf/current/" + file.getKey()));
                out.write(file.getValue());
            }
        }
        // Read only after the try block has closed the ZipOutputStream, since closing writes the
        // zip's central directory.
        return zip.toByteArray();
    }

    /** A tenant zip: its tenantcfg.xml and the further files (under the tenant's folder) given. */
    private static byte[] tenantZip(String id, String tenant, Map<String, byte[]> files) throws Exception {
        // Insertion order puts tenantcfg.xml first, ahead of the further files in whatever order
        // the given map yields.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The tenant argument is inner XML, so "" gives an empty Tenant element.
        entries.put(id + "/tenantcfg.xml", ("<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"" + id + "\">" + tenant
                + "</cfgo:Tenant>").getBytes(StandardCharsets.UTF_8));
        files.forEach((name, content) -> entries.put(id + "/" + name, content));
        return zip(entries);
    }

    @Test
    void aDeletedServiceStaysGoneAfterKeyRollingAndATenantRestart() throws Exception {
        // idp3 is SERVICE with its id renamed, posted to t1.
        assertEquals(204, send("alice", "POST", "t1/idp3", "application/xml",
                SERVICE.replace("id=\"idp\"", "id=\"idp3\"").getBytes(StandardCharsets.UTF_8)).statusCode());
        assertEquals(204, send("alice", "DELETE", "t1/idp3", null, null).statusCode());
        assertFalse(send("alice", "GET", "t1/get", null, null).body().contains("idp3"));

        // Rolling keys and restarting t1 must not bring the deleted service back into the service
        // list or t1's configuration.
        assertEquals(204, send("alice", "PUT", "t1/rollkeys", null, null).statusCode());
        assertEquals(200, send("alice", "PUT", "t1/restart", null, null).statusCode());
        assertFalse(send("alice", "GET", "list", null, null).body().contains("idp3"));
        assertFalse(send("alice", "GET", "t1/get", null, null).body().contains("idp3"));
    }

    @Test
    void aServiceDocumentOfAnotherServiceIsRefusedAndLeavesThatServiceAlone() throws Exception {
        Path idp = s_conf.resolve("t1/services/idpcfg.xml");
        // The file is read before the request, so the file can be compared byte for byte
        // afterwards.
        String stored = Files.readString(idp);

        // SERVICE still has id idp, so sending it to the address of idp2 is refused.
        assertEquals(400, send("alice", "PUT", "t1/idp2", "application/xml", SERVICE.getBytes(StandardCharsets.UTF_8)).statusCode());
        assertEquals(stored, Files.readString(idp));
    }

    @Test
    void aDeletedTenantIsGoneFromTheSystemConfiguration() throws Exception {
        // t4 has an empty tenant element and no further files.
        assertEquals(204, send("alice", "POST", "t4", "application/zip", tenantZip("t4", "", Map.of())).statusCode());
        assertEquals(204, send("alice", "DELETE", "t4", null, null).statusCode());

        // A plain substring check, so any other text containing "t4" in the configuration would
        // also fail it.
        assertFalse(send("alice", "GET", "get", null, null).body().contains("t4"));
    }

    /**
     * A tenant zip with SERVICE, t1's users and a key store: t1's key pair, and t1's secret keys (or new
     * ones) under the tenant's aliases (for its sessions).
     */
    private static byte[] serviceTenantZip(String id, boolean newSecretKeys) throws Exception {
        KeyStore t1 = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(s_conf.resolve("t1/keys.p12"))) {
            // t1's store and its key entries are opened with the password changeit.
            t1.load(in, "changeit".toCharArray());
        }
        KeyStore tenant = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store that is filled below.
        tenant.load(null, null);
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection("changeit".toCharArray());
        // The key pair alias has no "t1" in it, so it keeps its name. The two secret key aliases
        // name t1 and are renamed for the new tenant.
        for (String alias : new String[] { "tenant", "AES-t1-120", "HMACSHA256-t1-124" }) {
            KeyStore.Entry entry = t1.getEntry(alias, password);
            // For a new key, the algorithm is the part of the alias before the first dash:
            // "AES-t1-120" gives an AES key. The key pair entry is always copied as it is.
            if (newSecretKeys && entry instanceof KeyStore.SecretKeyEntry) {
                entry = new KeyStore.SecretKeyEntry(KeyGenerator.getInstance(alias.substring(0, alias.indexOf('-'))).generateKey());
            }
            // For t5, "AES-t1-120" is stored as "AES-t5-120".
            tenant.setEntry(alias.replace("t1", id), entry, password);
        }
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        tenant.store(keys, "changeit".toCharArray());
        // The tenant refers to service idp and to the new key store. It also gets t1's users.csv,
        // so alice and bob log in with the same passwords.
        return tenantZip(id, "<cfgo:Reference type=\"service\" refId=\"idp\"/><cfgo:KeyStore keyStore=\"keys.p12\" type=\"PKCS12\""
                + " keyStorePassword=\"changeit\" use=\"signing encrypting\" keyPairAlias=\"tenant\" keyPairPassword=\"changeit\"/>",
                Map.of("keys.p12", keys.toByteArray(), "services/idpcfg.xml", SERVICE.getBytes(StandardCharsets.UTF_8),
                "services/users.csv", Files.readAllBytes(s_conf.resolve("t1/services/users.csv"))));
    }

    @Test
    void aRefusedRequestWithTheSessionCookieOfT1IsRefusedByAnotherAdministratingTenantToo() throws Exception {
        // t5's service, asked after t1's idp refuses, cannot read t1's session cookie with its own keys.
        assertEquals(204, send("alice", "POST", "t5", "application/zip", serviceTenantZip("t5", true)).statusCode());
        try {
            // Only the name=value pair of the first Set-Cookie header is kept, and orElseThrow
            // fails the test if t1's login page sets no cookie.
            String cookie = CLIENT.send(HttpRequest.newBuilder(URI.create(s_base.replace("/s/", "/a/t1/idp/app/login"))).build(),
                    HttpResponse.BodyHandlers.discarding()).headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            // The request carries t1's cookie but no Basic credentials, and must end in 401.
            assertEquals(401, CLIENT.send(HttpRequest.newBuilder(URI.create(s_base + "t1/idp/health")).header("Cookie", cookie)
                    .build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        } finally {
            // A running t5 would let the other test stop t1's idp.
            assertEquals(204, send("alice", "DELETE", "t5", null, null).statusCode());
        }
    }

    @Test
    void anotherAdministratingTenantRestartsTheStoppedServiceUntilItStopsToo() throws Exception {
        // t3 keeps t1's secret keys under its own aliases, unlike t5 in the other test.
        assertEquals(204, send("alice", "POST", "t3", "application/zip", serviceTenantZip("t3", false)).statusCode());

        assertEquals(200, send("alice", "PUT", "t1/idp/stop", null, null).statusCode());
        // bob is an administrator through SERVICE in t3, and he starts t1's idp after alice has
        // stopped it.
        assertEquals(200, send("bob", "PUT", "t1/idp/start", null, null).statusCode());
        assertEquals(200, send("bob", "GET", "list", null, null).statusCode());
        assertEquals(200, send("alice", "GET", "t1/health", null, null).statusCode());
        assertEquals(200, send("alice", "PUT", "t3/stop", null, null).statusCode());
        // Once t3 is stopped, the same stop request by alice that succeeded before gets 403.
        assertEquals(403, send("alice", "PUT", "t1/idp/stop", null, null).statusCode());
    }

    @Test
    void aNewTenantThatAnUploadedSystemConfigurationReferencesIsCreatedFromTheZip() throws Exception {
        // A reference to tenant t6 is inserted before the first Reference element of the stored
        // system configuration.
        String system = Files.readString(s_conf.resolve("ospcfg.xml"))
                .replaceFirst("<cfgo:Reference ", "<cfgo:Reference type=\"tenant\" refId=\"t6\"/><cfgo:Reference ");
        // t6's key store is a single byte, a file with the same name as t1's key store.
        byte[] zip = zip(Map.of("ospcfg.xml", system.getBytes(StandardCharsets.UTF_8),
                "t6/tenantcfg.xml", "<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t6\"/>".getBytes(StandardCharsets.UTF_8),
                "t6/keys.p12", new byte[] { 1 }));
        // t1's key store bytes are read before the upload, so any overwrite would show in the
        // comparison.
        byte[] keys = Files.readAllBytes(s_conf.resolve("t1/keys.p12"));
        try {
            // The empty path sends the PUT to the /osp/s/ root, which takes the whole system
            // configuration zip.
            assertEquals(204, send("alice", "PUT", "", "application/zip", zip).statusCode());
            assertEquals(200, send("alice", "GET", "t6/health", null, null).statusCode());
            assertArrayEquals(keys, Files.readAllBytes(s_conf.resolve("t1/keys.p12")), "t1's key store is not another tenant's file of that name");
        } finally {
            // The result is left unchecked, so a failed cleanup cannot hide the failing assertion
            // above it.
            send("alice", "DELETE", "t6", null, null);
        }
    }
}
