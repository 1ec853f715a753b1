/*
 * Runs the service against an H2 in-memory user table and a properties-file client store, then
 * checks data the service keeps per user or per client across requests: refresh-token revocation,
 * revocation targets, consents kept as user answers, SAML 2 persistent ids and dynamically
 * registered clients. Setup creates and fills the table, then edits the tenant and service
 * configuration before the harness starts. Helpers obtain tokens by the password grant or by a
 * full authorization-code flow with consent, or log in through a SAML redirect-binding request.
 * Tests then call list and delete commands with the resulting bearer tokens. All tests share one
 * service and database, so data one test stores is visible to the others.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.util.HexUtil;
import internal.osp.oidp.service.WebAppHarness.Answer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The jobs that keep data: the users (alice, bob) in a table of an in-memory database whose
 * authentication state column is the instance data store (refresh token revocation, revocation
 * targets, user answers, SAML 2 persistent ids), and the tenant's properties file storage that
 * keeps dynamically registered clients; started from the web application's configuration.
 */
class InstanceDataStoreTest
{
    private static final String OAUTH = "http://localhost:8080/osp/a/t1/idp/oauth2/";
    private static final String SAML2 = "http://localhost:8080/osp/a/t1/idp/saml2/";
    /**
     * Named in-memory H2 database; the same URL is written into the service's JDBC data source, so
     * the test and the service reach one database.
     */
    private static final String DB = "jdbc:h2:mem:instancedata";
    /**
     * Authorization header for the demo client, sent to the token and revoke endpoints.
     */
    private static final String DEMO = basic("demo-client", "demo-client-secret-0123456789");

    @TempDir
    static Path s_webApp;

    /**
     * Closed only in stop, after every test has run.
     */
    private static Connection s_database;

    @BeforeAll
    static void start() throws Exception
    {
        // The open connection keeps the in-memory database for the service.
        s_database = DriverManager.getConnection(DB, "sa", "");
        // AUTHSTATE is left null by the inserts; the configuration maps it to the authentication
        // state, where the service writes the per-user data the tests read back.
        s_database.createStatement().execute("CREATE TABLE USERS (UID VARCHAR(64) PRIMARY KEY, PASSWORD VARCHAR(64), AUTHSTATE CLOB)");
        try (PreparedStatement insert = s_database.prepareStatement("INSERT INTO USERS (UID, PASSWORD) VALUES (?, ?)"))
        {
            for (String user : new String[] { "alice", "bob" })
            {
                insert.setString(1, user);
                // Each password is stored as the hex SHA-256 of "<user>-password" in UTF-8,
                // matching the column's hashAlgorithm="SHA256" and the passwords the tests send.
                insert.setString(2, HexUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest((user + "-password").getBytes(StandardCharsets.UTF_8))));
                insert.executeUpdate();
            }
        }
        // The function runs during start: it edits the tenant file on disk as a side effect and
        // returns the edited service configuration.
        WebAppHarness.start(s_webApp, idpcfg ->
        {
            Path tenant = s_webApp.resolve("WEB-INF/conf/current/t1/tenantcfg.xml");
            try
            {
                // Adds a properties file storage with id "store" in a "storage" folder of the
                // temporary web application, placed before the HTTPInterface element.
                Files.writeString(tenant, Files.readString(tenant).replace("<cfgo:HTTPInterface",
                    "<cfgo:PropertiesFileStorage id=\"store\" path=\"" + s_webApp.resolve("storage") + "\"/><cfgo:HTTPInterface"));
            }
            catch (IOException e)
            {
                // The configuration function cannot throw checked exceptions, so the IOException
                // is wrapped.
                throw new UncheckedIOException(e);
            }
            // (?s) lets . cross line breaks, and the greedy .* reaches the last closing
            // FileDataSource tag, so the file user source is swapped for a JDBC source over the
            // USERS table. The later replacements turn on token revocation and a read grant with
            // nid 1 for the existing client, add a template for dynamic client registration, add
            // the principal id UID=alice, and switch the SAML SP to persistent ids. Each one
            // matches exact text, including newlines and indentation, and changes nothing if that
            // text is absent.
            return idpcfg.replaceAll("(?s)<cfgo:FileAuthenticationSource .*</cfgo:FileDataSource>",
                    "<cfgo:JDBCIAuthenticationSource id=\"users\" displayName=\"Users\" dataSourceRef=\"db\"/>"
                    + "<cfgo:JDBCIDataSource id=\"db\" displayName=\"Users\" dbClass=\"org.h2.Driver\" url=\"" + DB + "\" adminUserName=\"sa\""
                    + " adminPassword=\"\" instanceDataStoreKeyRefNId=\"120\"><cfgo:Table name=\"USERS\">"
                    + "<cfgo:Column name=\"UID\" use=\"NAMING\" primaryKey=\"true\"/><cfgo:Column name=\"PASSWORD\" use=\"PASSWORD\" hashAlgorithm=\"SHA256\"/>"
                    + "<cfgo:Column name=\"AUTHSTATE\" use=\"AUTHENTICATION_STATE\"/></cfgo:Table></cfgo:JDBCIDataSource>")
                .replace("macKeyRef=\"124\">\n          <cfgo:RedirectUrlList>", "macKeyRef=\"124\" useTokenRevocation=\"true\">\n          <cfgo:AuthGrant name=\"read\" nid=\"1\"/><cfgo:RedirectUrlList>")
                .replace("<cfgo:TokenExchange enabled=\"true\">", "<cfgo:OAuth2ApplicationTemplate id=\"dyn\" displayName=\"Registered\""
                    + " dynamicClientRegistration=\"true\" authSourceRefs=\"users\" encKeyRef=\"120\" macKeyRef=\"124\"/><cfgo:TokenExchange enabled=\"true\">")
                .replace("<cfgo:PrincipalId>alice</cfgo:PrincipalId>", "<cfgo:PrincipalId>alice</cfgo:PrincipalId><cfgo:PrincipalId>UID=alice</cfgo:PrincipalId>")
                .replace("<cfgo:IdFormat><cfgo:IdFormatAttribute attrName=\"uid\"/></cfgo:IdFormat>\n            </cfgo:SAML2SPAccessSettings>",
                    "<cfgo:IdFormat usePersistent=\"true\"><cfgo:IdFormatAttribute attrName=\"uid\"/></cfgo:IdFormat>\n            </cfgo:SAML2SPAccessSettings>");
        });
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Closing the last connection ends the in-memory database.
        s_database.close();
    }

    private static String basic(String user, String password)
    {
        // basic("a", "b") yields "Basic " followed by the Base64 of "a:b".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer oauth(String method, String endpoint, String authorization, String... params) throws Exception
    {
        // Each call gets a fresh cookie map, so OAuth calls carry no browser session; authority
        // comes only from the authorization argument, which may be null.
        return WebAppHarness.send(method, OAUTH + endpoint, authorization, null, new HashMap<>(), params);
    }

    private static JsonNode passwordGrant(String user) throws Exception
    {
        // Resource-owner password grant for the demo client, with the password pattern seeded in
        // the table; returns the parsed body, from which tests take refresh_token or access_token.
        Answer answer = oauth("POST", "token", DEMO, "grant_type", "password", "username", user, "password", user + "-password", "scope", "openid");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        return answer.json();
    }

    @Test
    void revokingOneRefreshTokenLeavesTheOtherUsable() throws Exception
    {
        // Two grants for the same user must give two distinct refresh tokens for the revocation of
        // one to be told apart.
        String first = passwordGrant("alice").get("refresh_token").asText();
        String second = passwordGrant("alice").get("refresh_token").asText();
        assertEquals(200, oauth("POST", "revoke", DEMO, "token", first).m_status);
        Answer revoked = oauth("POST", "token", DEMO, "grant_type", "refresh_token", "refresh_token", first);
        // A revoked refresh token is refused with 403, while the second token, never revoked,
        // still gets 200.
        assertEquals(403, revoked.m_status, revoked.m_body.toString());
        assertEquals(200, oauth("POST", "token", DEMO, "grant_type", "refresh_token", "refresh_token", second).m_status);
    }

    @Test
    void revocationTargetsAndUserAnswersAnswerABearerToken() throws Exception
    {
        String bobs = passwordGrant("bob").get("access_token").asText();
        // The bearer token alone selects the user; the targets name the user in the naming-column
        // form "UID=bob".
        String mine = oauth("GET", "getmyrevocationtargets", "Bearer " + bobs, "output", "json").m_body.toString();
        assertTrue(mine.contains("\"userId\":\"UID=bob\"") && mine.contains("\"id\":"), mine);
        // The "their" form names the user by the JDBC source id "users" from setup and a user
        // name, and must answer exactly what the user's own list did.
        String theirs = oauth("GET", "gettheirrevocationtargets", "Bearer " + bobs, "output", "json", "auth_source_id", "users",
            "user_name", "bob").m_body.toString();
        assertEquals(mine, theirs);
        assertEquals(200, oauth("GET", "getmyuseranswers", "Bearer " + bobs).m_status);
        // The delete answers 204, after which the user's list holds no entry with an "id".
        assertEquals(204, oauth("DELETE", "deletemyrevocationtargets", "Bearer " + bobs).m_status);
        assertTrue(!oauth("GET", "getmyrevocationtargets", "Bearer " + bobs, "output", "json").m_body.toString().contains("\"id\":"));
        // With no authorization at all the command answers 401.
        assertEquals(401, oauth("GET", "getmyrevocationtargets", null).m_status);
    }

    @Test
    void aRegisteredClientGetsCredentialsItCanUse() throws Exception
    {
        // Registration needs no authorization; the reply supplies client_id, client_secret and
        // registration_access_token, which the client store must keep for the calls below.
        JsonNode client = WebAppHarness.send("POST", OAUTH + "client-registration", null,
            "{\"redirect_uris\":[\"http://localhost:8080/cb\"],\"grant_types\":[\"authorization_code\",\"client_credentials\"]}", new HashMap<>()).json();
        String id = client.get("client_id").asText();
        Answer token = oauth("POST", "token", basic(id, client.get("client_secret").asText()), "grant_type", "client_credentials");
        assertEquals(200, token.m_status, token.m_body.toString());
        // A wrong secret for the registered id is refused with 401.
        assertEquals(401, oauth("POST", "token", basic(id, "wrong"), "grant_type", "client_credentials").m_status);
        assertEquals(200, oauth("GET", "client-registration/" + id, "Bearer " + client.get("registration_access_token").asText()).m_status);
    }

    @Test
    void anAdministratorsUpdateKeepsTheClientsRegistrationToken() throws Exception
    {
        JsonNode client = WebAppHarness.send("POST", OAUTH + "client-registration", null,
            "{\"grant_types\":[\"client_credentials\"]}", new HashMap<>()).json();
        String id = client.get("client_id").asText();
        // The update authenticates with alice's Basic credentials instead of the registration
        // token; the read that follows checks that the client's original registration token still
        // works.
        Answer update = WebAppHarness.send("PUT", OAUTH + "client-registration/" + id, basic("alice", "alice-password"),
            "{\"client_id\":\"" + id + "\",\"client_secret\":\"" + client.get("client_secret").asText() + "\",\"grant_types\":"
            + "[\"client_credentials\"],\"token_endpoint_auth_method\":\"client_secret_basic\",\"client_name\":\"renamed\"}", new HashMap<>());
        assertEquals(200, update.m_status, update.m_body.toString());
        Answer read = oauth("GET", "client-registration/" + id, "Bearer " + client.get("registration_access_token").asText());
        assertEquals(200, read.m_status, read.m_body.toString());
    }

    /** Logs a user in at the SSO endpoint for an AuthnRequest of the trusted SP asking for a persistent name id. */
    private static String persistentSso(String user) throws Exception
    {
        Map<String, String> cookies = new HashMap<>();
        // nanoTime makes each request ID unique, and IssueInstant is cut to whole seconds. The
        // Issuer is the SP trusted in the configuration, and the NameIDPolicy asks for a
        // persistent id with AllowCreate.
        String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_r" + System.nanoTime()
            + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\" Destination=\"" + SAML2 + "sso\""
            + " Consent=\"urn:oasis:names:tc:SAML:2.0:consent:obtained\"><saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
            + "http://localhost:8080/sp</saml:Issuer><samlp:NameIDPolicy Format=\"urn:oasis:names:tc:SAML:2.0:nameid-format:persistent\""
            + " AllowCreate=\"true\"/></samlp:AuthnRequest>";
        // nowrap=true produces raw DEFLATE without a zlib header, the form the SAML redirect
        // binding expects before Base64 and URL encoding.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(request.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        // A single deflate call is made, so the compressed request must fit into these 4096 bytes.
        byte[] buffer = new byte[4096];
        // deflate returns the number of bytes written, and Arrays.copyOf keeps exactly those.
        String query = "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, deflater.deflate(buffer))), StandardCharsets.UTF_8);
        // The GET hands the request to the SSO endpoint and fills the cookies; the POST logs the
        // user in; the second GET must then be forwarded to the POST-binding page.
        WebAppHarness.send("GET", SAML2 + "sso?" + query, null, null, cookies);
        WebAppHarness.send("POST", SAML2 + "sso?sid=0", null, null, cookies, "cexid", "pwd", "option", "credential",
            "Ecom_User_ID", user, "Ecom_Password", user + "-password");
        Answer post = WebAppHarness.send("GET", SAML2 + "sso?sid=0", null, null, cookies);
        assertEquals("/jsp/saml2post.jsp", post.m_forward, post.m_body.toString());
        // The page's parmValue attribute holds the Base64 SAML response, which is decoded only to
        // check that the persistent format was used.
        String response = new String(Base64.getDecoder().decode((String) post.m_attributes.get("parmValue")), StandardCharsets.UTF_8);
        assertTrue(response.contains("Format=\"urn:oasis:names:tc:SAML:2.0:nameid-format:persistent\""), response);
        // The list is read with the browser session's cookies, not a bearer token.
        return WebAppHarness.send("GET", SAML2 + "getmypersistentids", null, null, cookies).m_body.toString();
    }

    @Test
    void anSsoForAPersistentIdStoresOneThatIsListedAndDeleted() throws Exception
    {
        // Both persistent-id tests expect one entry for alice whichever runs first, so a repeated
        // SSO to the same SP must reuse the stored id rather than add one.
        JsonNode alices = new ObjectMapper().readTree(persistentSso("alice")).get("persistentIds");
        assertEquals(1, alices.size(), alices.toString());
        assertEquals("http://localhost:8080/sp", alices.get(0).get("providerId").asText());
        persistentSso("bob");
        String bobs = passwordGrant("bob").get("access_token").asText();
        // Bob's bearer token reads alice's ids through the "their" command, and the result must
        // equal what alice's own session listed.
        Answer theirs = WebAppHarness.send("GET", SAML2 + "gettheirpersistentids?auth_source_id=users&user_name=alice", "Bearer " + bobs, null, new HashMap<>());
        assertEquals(alices, theirs.json().get("persistentIds"));
        // provider_id=other matches none of alice's entries, so the delete answers 404; without
        // provider_id every entry is deleted with 204 and the list is then empty.
        assertEquals(404, WebAppHarness.send("DELETE", SAML2 + "deletetheirpersistentids?auth_source_id=users&user_name=alice&provider_id=other",
            "Bearer " + bobs, null, new HashMap<>()).m_status);
        assertEquals(204, WebAppHarness.send("DELETE", SAML2 + "deletetheirpersistentids?auth_source_id=users&user_name=alice", "Bearer " + bobs,
            null, new HashMap<>()).m_status);
        assertEquals(0, WebAppHarness.send("GET", SAML2 + "gettheirpersistentids?auth_source_id=users&user_name=alice", "Bearer " + bobs,
            null, new HashMap<>()).json().get("persistentIds").size());
    }

    @Test
    void myPersistentIdsAnswerTheBearerTokensUser() throws Exception
    {
        for (String user : new String[] { "alice", "bob" })
        {
            // For each user, the list read in the session and the list read by bearer token must
            // match and hold exactly one entry.
            JsonNode mine = new ObjectMapper().readTree(persistentSso(user)).get("persistentIds");
            Answer byToken = WebAppHarness.send("GET", SAML2 + "getmypersistentids", "Bearer " + passwordGrant(user).get("access_token").asText(),
                null, new HashMap<>());
            assertEquals(200, byToken.m_status, byToken.m_body.toString());
            assertEquals(1, mine.size(), mine.toString());
            assertEquals(mine, byToken.json().get("persistentIds"));
        }
        // Neither a token nor a session cookie is sent, so the call answers 401.
        assertEquals(401, WebAppHarness.send("GET", SAML2 + "getmypersistentids", null, null, new HashMap<>()).m_status);
    }

    /** The user's access token after an authorization of demo-client for "openid read" whose consent page is answered with the fields. */
    private static String tokenAfterConsent(String user, String... answer) throws Exception
    {
        Map<String, String> cookies = new HashMap<>();
        // Starts an authorization-code flow; the answer's url and cexid attributes give the login
        // post's target and its cexid value.
        Answer login = WebAppHarness.send("GET", OAUTH + "auth", null, null, cookies, "client_id", "demo-client", "response_type", "code",
            "redirect_uri", "http://localhost:8080/callback", "scope", "openid read", "state", "xyz");
        Answer loggedIn = WebAppHarness.send("POST", (String) login.m_attributes.get("url"), null, null, cookies,
            "cexid", (String) login.m_attributes.get("cexid"), "option", "credential", "Ecom_User_ID", user, "Ecom_Password", user + "-password");
        // The login answers with a redirect, and following its location must forward to the
        // consent page, whose uri attribute receives the answer fields.
        Answer consent = WebAppHarness.send("GET", loggedIn.m_headers.get("location"), null, null, cookies);
        assertEquals("/jsp/oauthui.jsp", consent.m_forward);
        // The consent post redirects to the callback, whose location carries the code.
        String callback = WebAppHarness.send("POST", (String) consent.m_attributes.get("uri"), null, null, cookies, answer)
            .m_headers.get("location");
        // The regex keeps only the code's value: ".../callback?code=abc&state=xyz" becomes "abc",
        // which is then exchanged for the access token.
        return oauth("POST", "token", DEMO, "grant_type", "authorization_code", "redirect_uri", "http://localhost:8080/callback",
            "code", callback.replaceAll(".*code=([^&]*).*", "$1")).json().get("access_token").asText();
    }

    @Test
    void aConsentIsKeptAsAUserAnswerThatIsListedAndDeleted() throws Exception
    {
        // The consent is answered with the field AuthGrantRefIdPfx1=on, and the stored answer must
        // then list read as its first granted scope.
        String token = tokenAfterConsent("alice", "AuthGrantRefIdPfx1", "on");
        JsonNode answers = oauth("GET", "getmyuseranswers", "Bearer " + token, "output", "json").json().get("answers");
        assertEquals("read", answers.get(0).get("grantedScopes").get(0).get("id").asText(), answers.toString());
        assertEquals(answers, oauth("GET", "gettheiruseranswers", "Bearer " + token, "output", "json", "auth_source_id", "users",
            "user_name", "alice").json().get("answers"));
        assertEquals(204, oauth("DELETE", "deletemyuseranswers", "Bearer " + token).m_status);
        assertEquals(0, oauth("GET", "getmyuseranswers", "Bearer " + token, "output", "json").json().get("answers").size());
    }

    @Test
    void aRefusedScopeIsDeletedFromTheUserAnswers() throws Exception
    {
        // No answer fields are posted, yet one user answer must still be stored.
        String token = tokenAfterConsent("bob");
        JsonNode answers = oauth("GET", "getmyuseranswers", "Bearer " + token, "output", "json").json().get("answers");
        assertEquals(1, answers.size(), answers.toString());
        // The delete is narrowed to the demo client and the read scope, and it must leave no
        // answers behind.
        assertEquals(204, oauth("DELETE", "deletemyuseranswers", "Bearer " + token, "client_id", "demo-client", "scope", "read").m_status);
        answers = oauth("GET", "getmyuseranswers", "Bearer " + token, "output", "json").json().get("answers");
        assertEquals(0, answers.size(), answers.toString());
    }
}
