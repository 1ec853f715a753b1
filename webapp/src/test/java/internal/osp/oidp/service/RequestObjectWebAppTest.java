/*
 * These tests start the packaged web application once, on a free port, with a configuration that
 * upstream rewrites, and then drive it over HTTP with the JDK client. They send authorization
 * requests that carry request objects built by requestObject, log in through the added OIDC and
 * OAuth2 contracts, and call the ID token test pages. start sets s_server and s_base before any
 * test runs, every test reads them, and stop ends the server afterwards. connections counts what a
 * throwaway socket accepts, so a test can show that the server never contacted a foreign URL.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Authorization requests with a request object: the login by the OpenID Connect login source whose
 * provider is idp itself (its request object served at .../resource/ID and named by request_uri,
 * at the request URI origin registered for its client), and the objects and requests that idp
 * refuses, a request_uri at another origin unread; the OAuth2 login source with idp as its provider
 * and the ID token test page; in the packaged web application as LoginWebAppTest runs it, with the
 * configuration that the README gives for this login.
 */
class RequestObjectWebAppTest {

    /**
     * Used as the client secret of up-client, oauth2-client and both data sources, and as the
     * HS256 key with which the tests sign their accepted request objects.
     */
    private static final String SECRET = "up-client-secret-0123456789abcdef";
    /**
     * The text the tests look for on the page of a refused authorization request, so a change to
     * the server's wording breaks every refusal check.
     */
    private static final String REFUSED = "The OAuth request is not valid.";

    private static Server s_server;
    private static String s_base;

    /** The README's configuration in idp's (the demo client's), with the client requiring signed request objects. */
    private static String upstream(String xml) {
        // Text without demo-client comes back unchanged. Each replace re-emits its anchor element
        // after the inserted block, so the anchors remain in place. If an anchor is missing, that
        // replace does nothing and the login sources are never configured. The inserted URLs name
        // port 8080, which start then rewrites to the real port.
        return !xml.contains("demo-client") ? xml : xml.replace("    <cfgo:SpnegoAuthentication ",
                "    <cfgo:OpenIdAuthentication id=\"oidc\" displayName=\"Upstream OIDC\" useLandingPage=\"true\">\n"
                + "      <cfgo:Reference type=\"authenticationSource\" refId=\"oidcsrc\"/>\n"
                + "    </cfgo:OpenIdAuthentication>\n"
                + "    <cfgo:AuthContract id=\"oidccontract\" displayName=\"Upstream OIDC\" uri=\"oidc/uri\">\n"
                + "      <cfgo:Reference type=\"contractExecutable\" refId=\"oidc\"/>\n"
                + "    </cfgo:AuthContract>\n"
                + "    <cfgo:OAuth2Authentication id=\"oauth2\" displayName=\"Upstream OAuth2\" useLandingPage=\"true\">\n"
                + "      <cfgo:Reference type=\"authenticationSource\" refId=\"oauth2src\"/>\n"
                + "    </cfgo:OAuth2Authentication>\n"
                + "    <cfgo:AuthContract id=\"oauth2contract\" displayName=\"Upstream OAuth2\" uri=\"oauth2/uri\">\n"
                + "      <cfgo:Reference type=\"contractExecutable\" refId=\"oauth2\"/>\n"
                + "    </cfgo:AuthContract>\n"
                + "    <cfgo:SpnegoAuthentication ")
            .replace("        <cfgo:OAuth2Application id=\"demo-client\"",
                "        <cfgo:OAuth2Application id=\"up-client\" displayName=\"Upstream login client\" requireSignedRequestObject=\"true\"\n"
                + "            requestUriOrigin=\"http://localhost:8080\"\n"
                + "            clientSecret=\"" + SECRET + "\" authSourceRefs=\"users\" encKeyRef=\"120\" macKeyRef=\"124\">\n"
                + "          <cfgo:RedirectUrlList><cfgo:Url>http://localhost:8080/osp/a/t1/idp/oauth2/landingpad</cfgo:Url></cfgo:RedirectUrlList>\n"
                + "          <cfgo:OpenIdConnect enabled=\"true\"/>\n"
                + "        </cfgo:OAuth2Application>\n"
                + "        <cfgo:OAuth2Application id=\"oauth2-client\" displayName=\"Upstream OAuth2 login client\"\n"
                + "            clientSecret=\"" + SECRET + "\" authSourceRefs=\"users\" encKeyRef=\"120\" macKeyRef=\"124\">\n"
                + "          <cfgo:RedirectUrlList><cfgo:Url>http://localhost:8080/osp/a/t1/idp/oauth2/landingpad</cfgo:Url></cfgo:RedirectUrlList>\n"
                + "          <cfgo:OpenIdConnect enabled=\"true\"/>\n"
                + "        </cfgo:OAuth2Application>\n"
                + "        <cfgo:OAuth2Application id=\"demo-client\"")
            .replace("  <cfgo:FileAuthenticationSource id=\"users\"",
                "  <cfgo:OpenIdAuthenticationSource id=\"oidcsrc\" displayName=\"Upstream OIDC\" dataSourceRef=\"oidcds\" requestObjectMethod=\"URI\"/>\n"
                + "  <cfgo:OpenIdDataSource id=\"oidcds\" displayName=\"Upstream OIDC data\" issuer=\"http://localhost:8080/osp/a/t1/idp/oauth2\"\n"
                + "      clientId=\"up-client\" clientSecret=\"" + SECRET + "\">\n"
                + "    <cfgo:Url id=\"oidcprofile\" type=\"ProfileUrl\">http://localhost:8080/osp/a/t1/idp/oauth2/userinfo</cfgo:Url>\n"
                + "    <cfgo:AttributeSchema urlRef=\"oidcprofile\" decorator=\"Profile\">\n"
                + "      <cfgo:AttributeSchemaEntry name=\"sub\" dataPath=\"sub\"><cfgo:IdentityData type=\"system\" subtype=\"guid\" priority=\"1\"/></cfgo:AttributeSchemaEntry>\n"
                + "      <cfgo:AttributeSchemaEntry name=\"name\" dataPath=\"name\"><cfgo:IdentityData type=\"system\" subtype=\"username\" priority=\"1\"/></cfgo:AttributeSchemaEntry>\n"
                + "    </cfgo:AttributeSchema>\n"
                + "  </cfgo:OpenIdDataSource>\n"
                + "  <cfgo:OAuth2AuthenticationSource id=\"oauth2src\" displayName=\"Upstream OAuth2\" dataSourceRef=\"oauth2ds\" scopeValues=\"openid\"\n"
                + "      getAuthCodeUrl=\"http://localhost:8080/osp/a/t1/idp/oauth2/auth\" resolveAuthCodeUrl=\"http://localhost:8080/osp/a/t1/idp/oauth2/token\"/>\n"
                + "  <cfgo:OAuth2DataSource id=\"oauth2ds\" displayName=\"Upstream OAuth2 data\" clientId=\"oauth2-client\" clientSecret=\"" + SECRET + "\">\n"
                + "    <cfgo:Url id=\"oauth2profile\" type=\"ProfileUrl\">http://localhost:8080/osp/a/t1/idp/oauth2/userinfo</cfgo:Url>\n"
                + "    <cfgo:AttributeSchema urlRef=\"oauth2profile\" decorator=\"Profile\">\n"
                + "      <cfgo:AttributeSchemaEntry name=\"sub\" dataPath=\"sub\"><cfgo:IdentityData type=\"system\" subtype=\"guid\" priority=\"1\"/></cfgo:AttributeSchemaEntry>\n"
                + "      <cfgo:AttributeSchemaEntry name=\"name\" dataPath=\"name\"><cfgo:IdentityData type=\"system\" subtype=\"username\" priority=\"1\"/></cfgo:AttributeSchemaEntry>\n"
                + "    </cfgo:AttributeSchema>\n"
                + "  </cfgo:OAuth2DataSource>\n"
                + "  <cfgo:FileAuthenticationSource id=\"users\"");
    }

    @BeforeAll
    static void start() throws Exception {
        // The port is chosen before the copy because the rewritten configuration must name it.
        int port = PackagedWebApp.freePort();
        // upstream runs before the port replacement because its inserted URLs also contain 8080
        // and must be rewritten with the rest.
        Path copy = PackagedWebApp.copy("request-object-test", xml -> upstream(xml).replace("8080", String.valueOf(port)));
        s_server = PackagedWebApp.start(PackagedWebApp.server(port), copy);
        // Ends with a slash, so the helpers append paths such as "oauth2/auth" without a leading
        // one.
        s_base = "http://localhost:" + port + "/osp/a/t1/idp/";
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.stop();
    }

    /** A request object of the claims (JSON members), signed HS256 with the key, or unsigned if the key is null. */
    private static String requestObject(String claims, String key) throws Exception {
        // The JWS compact form needs URL-safe Base64 without padding, so the token needs no URL
        // encoding in a query.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The claims are wrapped in braces here, so callers pass only comma-separated JSON
        // members: "\"state\":\"s\"" becomes the payload {"state":"s"}.
        String content = base64.encodeToString(("{\"alg\":\"" + (key == null ? "none" : "HS256") + "\"}").getBytes(StandardCharsets.UTF_8))
            + '.' + base64.encodeToString(("{" + claims + "}").getBytes(StandardCharsets.UTF_8));
        if (key == null) {
            // With alg none the signature part is empty, so the token ends in a bare dot.
            return content + '.';
        }
        // HMAC-SHA256 over the ASCII "header.payload" string, keyed with the UTF-8 bytes of the
        // key.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return content + '.' + base64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** The page that an authorization request of the client with the request object (or "request_uri=...") answers. */
    private static String authorize(String client, String request) throws Exception {
        // A "request_uri=..." argument is sent as given, so the caller must have URL-encoded it
        // already. Any other argument is sent as the request parameter. No redirect_uri is put in
        // the query, so for up-client it comes from the object.
        HttpResponse<String> page = PackagedWebApp.client().send(HttpRequest.newBuilder(URI.create(s_base + "oauth2/auth?response_type=code&scope=openid&client_id="
            + client + '&' + (request.startsWith("request_uri=") ? request : "request=" + request))).build(), HttpResponse.BodyHandlers.ofString());
        // Refusals come back as 4xx pages whose body is still returned, while a server error fails
        // here with the body as the message.
        assertTrue(page.statusCode() < 500, page.body());
        return page.body();
    }

    /** The code that an authorization request of the client gives the logged-in browser for the redirect URI. */
    private static String code(HttpClient browser, String client, String redirectUri) throws Exception {
        // The code is taken from the URI of the final response. If that URI has no code parameter,
        // replaceAll matches nothing and the whole URI is returned instead.
        return browser.send(HttpRequest.newBuilder(URI.create(s_base + "oauth2/auth?response_type=code&scope=openid&client_id=" + client
                + "&redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString())
            .uri().toString().replaceAll(".*[?&]code=([^&]*).*", "$1");
    }

    /** The count of the connections that the socket accepts (each closed at once) until it is closed. */
    private static AtomicInteger connections(ServerSocket socket) {
        // An AtomicInteger, because the accept thread increments it while the test thread reads
        // it.
        AtomicInteger requests = new AtomicInteger();
        // accept blocks until a connection arrives; closing the socket makes it throw, which ends
        // the loop and the thread. Connections are counted and closed unread, so no HTTP request
        // is ever answered.
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket asked = socket.accept()) {
                        requests.incrementAndGet();
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
        // Returned at once, so a count of zero read after the test's requests shows only that
        // nothing had connected by then.
        return requests;
    }

    @Test
    void loginByTheOpenIdConnectSourceWithIdpAsItsProviderEndsWithThatContract() throws Exception {
        // Each user gets a fresh client, so no session cookie carries over from the other login.
        for (String user : new String[] { "alice", "bob" }) {
            HttpClient client = PackagedWebApp.client();
            PackagedWebApp.browse(client, s_base + "app/login?contractId=oidccontract", user, user + "-password");
            // A client built by HttpClient.newBuilder follows no redirects by default, so the
            // Location header of the repeated login is visible. Sharing the cookie handler sends
            // the session just logged in.
            HttpResponse<String> again = HttpClient.newBuilder().cookieHandler(client.cookieHandler().get()).build()
                .send(HttpRequest.newBuilder(URI.create(s_base + "app/login?contractId=oidccontract")).build(), HttpResponse.BodyHandlers.ofString());
            // With the contract already satisfied, the repeated login goes straight to the
            // application instead of starting another login.
            assertEquals(s_base + "app?sid=0", again.headers().firstValue("Location").orElse(null));
        }
    }

    @Test
    void requestObjectsAreCheckedAndRefusedOutsideTheAuthorizationRequest() throws Exception {
        // The redirect_uri is the landingpad registered for up-client, once the port has been
        // rewritten.
        String claims = "\"iss\":\"up-client\",\"client_id\":\"up-client\",\"redirect_uri\":\"" + s_base + "oauth2/landingpad\",\"state\":\"s\"";
        String signed = requestObject(claims, SECRET);
        // The Ecom_Password field shows that the login form was served, which means the request
        // was not refused.
        assertTrue(authorize("up-client", signed).contains("Ecom_Password"));
        assertTrue(authorize("demo-client", requestObject("\"redirect_uri\":\"" + s_base.replaceAll("/osp.*", "/callback") + "\"", null))
            .contains("Ecom_Password"));

        // The refused requests, in order: an unsigned object, a client_id other than the query's,
        // a signature with another key, an exp 600 seconds in the past, and a request_uri at the
        // registered origin that names no existing resource.
        for (String refused : new String[] {
                requestObject(claims, null),
                requestObject(claims.replace("\"client_id\":\"up-client\"", "\"client_id\":\"demo-client\""), SECRET),
                requestObject(claims, "another-secret-of-at-least-32-bytes"),
                requestObject(claims + ",\"exp\":" + (System.currentTimeMillis() / 1000 - 600), SECRET),
                "request_uri=" + URLEncoder.encode(s_base + "resource/unknown", StandardCharsets.UTF_8) }) {
            // The refused request is the failure message, so the case that passed is named.
            assertTrue(authorize("up-client", refused).contains(REFUSED), refused);
        }

        // The same valid signed object, sent to the grant endpoint with client credentials, must
        // be refused there with invalid_request.
        HttpResponse<String> token = PackagedWebApp.client().send(HttpRequest.newBuilder(URI.create(s_base + "oauth2/grant"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo-client:demo-client-secret-0123456789".getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&request=" + signed)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, token.statusCode());
        assertTrue(token.body().contains("\"error\":\"invalid_request\""), token.body());
    }

    @Test
    void aRequestUriOutsideTheClientsRequestUriOriginIsRefusedUnread() throws Exception {
        // Port 0 takes any free port, and the try block closes the socket, which stops the
        // counting thread.
        try (ServerSocket other = new ServerSocket(0)) {
            AtomicInteger requests = connections(other);
            // This origin differs from the server's own origin, which upstream registers as
            // up-client's requestUriOrigin.
            String requestUri = "request_uri=" + URLEncoder.encode("http://localhost:" + other.getLocalPort() + "/request", StandardCharsets.UTF_8);
            for (String client : new String[] { "up-client", "demo-client" }) {
                assertTrue(authorize(client, requestUri).contains(REFUSED), client);
            }
            // Zero connections shows that both refusals came without fetching the URI.
            assertEquals(0, requests.get());
        }
    }

    @Test
    void theOAuth2LoginTakesOnlyTheAnswerToTheRequestOfItsOwnSession() throws Exception {
        // bob first completes a real login through the OAuth2 contract, and the repeated request
        // shows that this contract works.
        HttpClient bob = PackagedWebApp.client();
        PackagedWebApp.browse(bob, s_base + "app/login?contractId=oauth2contract", "bob", "bob-password");
        HttpResponse<String> again = HttpClient.newBuilder().cookieHandler(bob.cookieHandler().get()).build()
            .send(HttpRequest.newBuilder(URI.create(s_base + "app/login?contractId=oauth2contract")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(s_base + "app?sid=0", again.headers().firstValue("Location").orElse(null));

        // A code of alice's for the login client, and another browser's callback of that login with only the step in its state.
        HttpClient alice = PackagedWebApp.client();
        PackagedWebApp.browse(alice, s_base + "app/login", "alice", "alice-password");
        // alice's code is issued to oauth2-client for the landingpad, the same client and redirect
        // URI that the OAuth2 login source uses.
        String code = code(alice, "oauth2-client", s_base + "oauth2/landingpad");
        // A fresh cookie manager and the default Redirect.NEVER let the test read the Location of
        // the login that this browser starts.
        HttpClient other = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String request = other.send(HttpRequest.newBuilder(URI.create(s_base + "app/login?contractId=oauth2contract")).build(),
            HttpResponse.BodyHandlers.ofString()).headers().firstValue("Location").orElse("");
        // The state value is decoded twice: once because it is a query parameter, and once more
        // because it carries an encoded query of its own.
        String state = URLDecoder.decode(URLDecoder.decode(request.replaceAll(".*[?&]state=([^&]*).*", "$1"), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        // The callback URL of this browser's login is the redirect_uri carried inside the state.
        String callback = URLDecoder.decode(state.replaceAll(".*redirect_uri=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        // The forged callback, which follows redirects, carries alice's code but a state holding
        // only the step, without what this session's own request put there.
        PackagedWebApp.browse(HttpClient.newBuilder().cookieHandler(other.cookieHandler().get()).followRedirects(HttpClient.Redirect.NORMAL).build(),
            callback + "&state=" + URLEncoder.encode("step=stepGetToken", StandardCharsets.UTF_8) + "&code=" + code, null, null);
        // Asking again must restart the OAuth2 login at the authorization endpoint, so the forged
        // callback did not log this browser in.
        again = other.send(HttpRequest.newBuilder(URI.create(s_base + "app/login?contractId=oauth2contract")).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(again.headers().firstValue("Location").orElse("").startsWith(s_base + "oauth2/auth?"), again.headers().toString());
    }

    @Test
    void theIdTokenTestPageChecksTokensOfThisServerAndAsksNoOtherIssuer() throws Exception {
        HttpClient bob = PackagedWebApp.client();
        PackagedWebApp.browse(bob, s_base + "app/login", "bob", "bob-password");
        String callback = s_base.replaceAll("/osp.*", "/callback");
        // The code is issued for demo-client at the callback URL, and the token request below must
        // repeat that redirect_uri.
        String code = code(bob, "demo-client", callback);
        HttpResponse<String> token = PackagedWebApp.client().send(HttpRequest.newBuilder(URI.create(s_base + "oauth2/token"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo-client:demo-client-secret-0123456789".getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code + "&redirect_uri="
                + URLEncoder.encode(callback, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        // (?s) lets the regex cross newlines in the JSON. The ID token's three dot-separated parts
        // are kept apart so the payload can be replaced later.
        String[] idToken = token.body().replaceAll("(?s).*\"id_token\"\\s*:\\s*\"([^\"]+)\".*", "$1").split("\\.");
        String page = s_base.replace("/a/t1/idp/", "/_test_/idvalidate");
        HttpResponse<String> checked = PackagedWebApp.client().send(HttpRequest.newBuilder(URI.create(page))
            .header("Authorization", "Bearer " + String.join(".", idToken)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, checked.statusCode(), checked.body());
        // The check shows that the page accepted bob's token and returned data that names bob.
        assertTrue(checked.body().contains("users-bob"), checked.body());

        try (ServerSocket issuer = new ServerSocket(0)) {
            AtomicInteger requests = connections(issuer);
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            // Only the iss claim is changed, to the socket's URL. The header and signature are
            // reused, so the signature no longer matches the payload.
            String claims = new String(Base64.getUrlDecoder().decode(idToken[1]), StandardCharsets.UTF_8)
                .replaceAll("\"iss\"\\s*:\\s*\"[^\"]*\"", "\"iss\":\"http://localhost:" + issuer.getLocalPort() + "/oauth2\"");
            String other = idToken[0] + '.' + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + '.' + idToken[2];
            // Both the ID token page and the access token page must refuse the token.
            for (String test : new String[] { page, page.replace("idvalidate", "atvalidate") }) {
                HttpResponse<String> refused = PackagedWebApp.client().send(HttpRequest.newBuilder(URI.create(test))
                    .header("Authorization", "Bearer " + other).build(), HttpResponse.BodyHandlers.ofString());
                assertEquals(400, refused.statusCode(), refused.body());
            }
            // No connection means neither page asked the foreign issuer for anything while
            // refusing the token.
            assertEquals(0, requests.get());
        }
    }
}
