/*
 * Starts the packaged web application once on a free loopback port, with every "8080" in its .xml
 * files replaced by that port, then waits for the saml2 card of idp2 to show the password form.
 * Each test logs in at idp2 through a card with its own cookie-keeping client via browse. It then
 * checks idp's session by asking for a SAML 1.1 assertion for sp1, or through attributes,
 * authCards or a redirect. The logout tests check that the app pages ask for a password again.
 * s_server and s_base are set only in start and shared by all tests.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login at idp through the second service idp2 of the shipped configuration (its trusted identity
 * provider, by metadata URLs that the services read once the container listens), by SAML 2, SAML
 * 1.1 and WS-Federation, also from the login URL that authCards lists for idp2, and the logout at
 * idp (by SAML 2 also at idp2) that ends both sessions; in the packaged web application as
 * LoginWebAppTest runs it.
 */
class FederatedLoginWebAppTest {

    /**
     * Stopped once after the last test.
     */
    private static Server s_server;
    private static String s_base;

    @BeforeAll
    static void start() throws Exception {
        // The port is chosen before the copy, because the copied configuration must name it before
        // Jetty starts.
        int port = PackagedWebApp.freePort();
        // Puts the real port into every .xml file, so the URLs the services read point at this
        // server.
        Path copy = PackagedWebApp.copy("federation-test", xml -> xml.replace("8080", String.valueOf(port)));
        s_server = PackagedWebApp.start(PackagedWebApp.server(port), copy);
        s_base = "http://localhost:" + port + "/osp/a/t1/";
        // The trusted partners' metadata is read a few seconds after the start.
        for (int i = 0; i < 60 && !PackagedWebApp.browse(PackagedWebApp.client(), card("saml2"), null, null).contains("Ecom_Password"); i++) {
            // Polls at most 60 times, 500 ms apart, about 30 seconds. If the form never appears,
            // the tests still run and fail on their own asserts.
            Thread.sleep(500);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.stop();
    }

    private static String card(String protocol) {
        // %24 encodes $, so for "saml2" the card id is saml2-idp2-$default-idp-card$.
        return s_base + "idp/app/authreq?tpAuthCardId=" + protocol + "-idp2-%24default-idp-card%24";
    }

    /** The user of idp's session, as its SAML 1.1 assertion for the service provider sp1 names it. */
    private static String userAtIdp(HttpClient client) throws Exception {
        // Without a session at idp, the answer has no SAMLResponse field, so a null result means
        // no session.
        String body = client.send(HttpRequest.newBuilder(URI.create(s_base + "idp/app/its?tpAuthCardId=saml-sp1-%24default-sp-card%24"))
            .build(), HttpResponse.BodyHandlers.ofString()).body();
        Matcher response = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(body);
        if (!response.find()) {
            return null;
        }
        // The HTML breaks the Base64 lines with &#13;, which is removed first; the MIME decoder
        // ignores the remaining line feeds.
        String xml = new String(Base64.getMimeDecoder().decode(response.group(1).replace("&#13;", "")), StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("NameIdentifier[^>]*>([^<]*)<").matcher(xml);
        // Without a NameIdentifier element, the whole XML is returned so a failing assertEquals
        // shows it.
        return name.find() ? name.group(1) : xml;
    }

    private static boolean loggedIn(HttpClient client, String service) throws Exception {
        // Counts as logged in when the service's app page has no password field.
        return !PackagedWebApp.browse(client, s_base + service + "/app", null, null).contains("Ecom_Password");
    }

    @Test
    void saml2LoginAtIdp2NamesTheUserAndLogoutAtIdpEndsBothSessions() throws Exception {
        HttpClient client = PackagedWebApp.client();
        PackagedWebApp.browse(client, card("saml2"), "bob", "bob-password");
        assertEquals("bob", userAtIdp(client));

        PackagedWebApp.browse(client, s_base + "idp/app/logout", null, null);
        // After the logout at idp, sp1 gets no assertion.
        assertEquals(null, userAtIdp(client));
        assertTrue(!loggedIn(client, "idp2"));
    }

    @Test
    void saml2LoginAtIdp2AndLogoutAtIdp2EndsBothSessions() throws Exception {
        // One request object is sent for both users; each user gets a new client, so no cookie
        // carries over from the previous user.
        HttpRequest attributes = HttpRequest.newBuilder(URI.create(s_base + "idp/app/getattributes?attributes=uid")).build();
        for (String user : new String[] { "alice", "bob" }) {
            HttpClient client = PackagedWebApp.client();
            PackagedWebApp.browse(client, card("saml2"), user, user + "-password");
            assertEquals("{\"uid\":\"" + user + "\"}", client.send(attributes, HttpResponse.BodyHandlers.ofString()).body());

            PackagedWebApp.browse(client, s_base + "idp2/app/logout", null, null);
            // Without a session at idp, getattributes answers 403.
            assertEquals(403, client.send(attributes, HttpResponse.BodyHandlers.ofString()).statusCode());
            assertTrue(!loggedIn(client, "idp2"));
        }
    }

    @Test
    void wrongPasswordAtIdp2LeavesIdpWithoutASession() throws Exception {
        HttpClient client = PackagedWebApp.client();
        String page = PackagedWebApp.browse(client, card("saml2"), "alice", "wrong");
        // The page is the failure message, so an unexpected page is shown.
        assertTrue(page.contains("Login failed. Please try again."), page);
        assertEquals(null, userAtIdp(client));
    }

    @Test
    void saml11LoginAtIdp2NamesTheUser() throws Exception {
        HttpClient client = PackagedWebApp.client();
        PackagedWebApp.browse(client, card("saml"), "alice", "alice-password");
        assertEquals("alice", userAtIdp(client));
    }

    @Test
    void loginUrlOfIdp2CardInAuthCardsStartsTheLoginAtIdp2() throws Exception {
        HttpClient client = PackagedWebApp.client();
        PackagedWebApp.browse(client, card("saml2"), "alice", "alice-password");
        String cards = client.send(HttpRequest.newBuilder(URI.create(s_base + "idp/app/authCards?providerType=IDP")).build(),
            HttpResponse.BodyHandlers.ofString()).body();
        // Takes the first loginURL that contains saml2-idp2.
        Matcher url = Pattern.compile("\"loginURL\":\"([^\"]*saml2-idp2[^\"]*)\"").matcher(cards);
        assertTrue(url.find(), cards);

        // A client without cookies, so bob's login starts only from the listed URL.
        HttpClient other = PackagedWebApp.client();
        PackagedWebApp.browse(other, url.group(1), "bob", "bob-password");
        assertEquals("bob", userAtIdp(other));
    }

    @Test
    void relyingPartyCardSendsTheLoggedInUserToTheRelyingParty() throws Exception {
        HttpClient client = PackagedWebApp.client();
        PackagedWebApp.browse(client, card("saml2"), "alice", "alice-password");
        // Shares the cookies but follows no redirects, the HttpClient default, so the Location
        // header stays readable.
        HttpResponse<String> its = HttpClient.newBuilder().cookieHandler(client.cookieHandler().get()).build()
            .send(HttpRequest.newBuilder(URI.create(s_base + "idp/app/its?tpAuthCardId=wsfed-rp-%24default-sp-card%24")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(s_base.replace("osp/a/t1/", "rp"), its.headers().firstValue("Location").orElse(null));
    }

    @Test
    void wsFederationLoginAtIdp2NamesTheUserAndLogoutAtIdp() throws Exception {
        HttpClient client = PackagedWebApp.client();
        PackagedWebApp.browse(client, card("wsfed"), "bob", "bob-password");
        assertEquals("bob", userAtIdp(client));

        PackagedWebApp.browse(client, s_base + "idp/app/logout", null, null);
        // One logout at idp must end the sessions at both idp and idp2.
        assertTrue(!loggedIn(client, "idp") && !loggedIn(client, "idp2"));
    }
}
