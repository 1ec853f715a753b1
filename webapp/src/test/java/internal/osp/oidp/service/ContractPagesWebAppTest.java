/*
 * Runs the packaged identity web application in Jetty together with an AAServer on its own
 * loopback port, and drives its login pages over HTTP the way a browser would. The start method
 * edits a copy of the application's tenant and service configuration: it points the tenant at the
 * chosen port, and it adds a principal selection contract, a captcha and a contract that asks for
 * a password and then an AA one-time code, whose data source names the AA server's port. Each test
 * uses its own cookie-keeping client, reads a page and posts its form back with the form's hidden
 * fields. A login that succeeds is checked through its 303 answer and the user named on the top
 * page.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import internal.standin.aa.AAServer;

/**
 * The other logins of idpcfg.xml (contract select, password with contract select, Kerberos) and
 * the README's principal selection and AA snippets (the AA one against the stand-in AA server of
 * stubs/), through their pages in the packaged web application
 * (target/osp), run in Jetty 12 ee10 on a free loopback port.
 */
class ContractPagesWebAppTest {

    /**
     * Only the first form of a page is posted, so pages with several forms are posted to the first
     * one's action.
     */
    private static final Pattern ACTION = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"");
    /**
     * The pattern needs this exact attribute order and the closing form without a slash; hidden
     * inputs written any other way are not sent back.
     */
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">");
    /** The principal selection contract as the README gives it, with its captcha. */
    private static final String USER_CONTRACT = "<cfgo:SelectPrincipal id=\"userpick\" displayName=\"User name\" captchaConfigRefId=\"captcha\">"
            + "<cfgo:Reference type=\"authenticationSource\" refId=\"users\"/></cfgo:SelectPrincipal>"
            + "<cfgo:AuthContract id=\"usercontract\" displayName=\"User name\" uri=\"user/select/uri\">"
            + "<cfgo:Reference type=\"contractExecutable\" refId=\"userpick\"/></cfgo:AuthContract>";
    /**
     * With attemptsBeforeRequired set to 1, the widget is expected only after one failed attempt,
     * which the wrong-name test relies on.
     */
    private static final String CAPTCHA = "<cfgo:Captcha id=\"captcha\" displayName=\"CAPTCHA\" type=\"RECAPTCHA2\" attemptsBeforeRequired=\"1\">"
            + "<cfgo:ReCaptcha theme=\"dark\"/><cfgo:ReCaptcha2 publicKey=\"my-site-key\" privateKey=\"my-secret-key\" dataSize=\"compact\"/>"
            + "</cfgo:Captcha>";
    /** The README's AA factor, contract "password then AA one-time code" and AA sources. */
    private static final String AA_CONTRACT = "<cfgo:NaafFactor id=\"aafactor\" displayName=\"AA one-time code\">"
            + "<cfgo:Reference type=\"authenticationSource\" refId=\"aa\"/><cfgo:Repository name=\"LOCAL\">"
            + "<cfgo:Reference type=\"authenticationSource\" refId=\"users\"/></cfgo:Repository><cfgo:Method id=\"TOTP:1\"/>"
            + "</cfgo:NaafFactor><cfgo:AuthContract id=\"aacontract\" displayName=\"Password then AA\" uri=\"password/aa/uri\">"
            + "<cfgo:Reference type=\"contractExecutable\" refId=\"pwd\"/>"
            + "<cfgo:Reference type=\"contractExecutable\" refId=\"aafactor\"/></cfgo:AuthContract>";
    /**
     * The %d is filled with the AA server's port, so the AA server must be started before the
     * service configuration is written.
     */
    private static final String AA_SOURCES = "<cfgo:NaafAuthenticationSource id=\"aa\" displayName=\"AA users\" dataSourceRef=\"aaServer\"/>"
            + "<cfgo:NaafDataSource id=\"aaServer\" displayName=\"AA server\" endpointId=\"41414141414141414141414141414141\""
            + " endpointSecret=\"876543210\"><cfgo:NaafServer id=\"aa1\" displayName=\"Stand-in AA server\""
            + " url=\"http://localhost:%d/api/v1\"/><cfgo:SearchRepository name=\"LOCAL\"/></cfgo:NaafDataSource>";

    private static Server s_server;
    private static HttpServer s_aa;
    private static String s_loginUrl;

    /**
     * The order matters: the free port has to be known before tenantcfg.xml is rewritten, and both
     * configuration files have to be final before Jetty loads the copy.
     */
    @BeforeAll
    static void start() throws Exception {
        int port = PackagedWebApp.freePort();
        Path copy = PackagedWebApp.copy("pages-test", null);
        Path tenant = copy.resolve("WEB-INF/conf/current/t1/tenantcfg.xml");
        Files.writeString(tenant, Files.readString(tenant).replace("port=\"8080\"", "port=\"" + port + "\""));
        Path service = copy.resolve("WEB-INF/conf/current/t1/services/idpcfg.xml");
        // The reader is only needed while the AAServer constructor reads the users; the HTTP
        // server it starts keeps running after the reader is closed.
        try (BufferedReader data = new BufferedReader(new InputStreamReader(AAServer.class.getResourceAsStream("aa-users.txt"),
                StandardCharsets.UTF_8))) {
            // Port 0 lets the system choose a free port, and it is read back from the server's
            // address for the AA data source.
            s_aa = new AAServer(data).start(new InetSocketAddress("localhost", 0));
        }
        // The contracts go in just before the Protocols element, and the AA sources and the
        // captcha just before the first file authentication source, so each lands beside elements
        // of its own kind.
        Files.writeString(service, Files.readString(service).replace("<cfgo:Protocols>", USER_CONTRACT + AA_CONTRACT + "<cfgo:Protocols>")
                .replace("<cfgo:FileAuthenticationSource ", String.format(AA_SOURCES, s_aa.getAddress().getPort())
                        + CAPTCHA + "<cfgo:FileAuthenticationSource "));

        s_server = PackagedWebApp.start(PackagedWebApp.server(port), copy);
        s_loginUrl = "http://localhost:" + port + "/osp/a/t1/idp/app/login";
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.stop();
        s_aa.stop(0);
    }

    private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        // Links taken from the HTML still carry &amp; for each ampersand, and this turns them back
        // into plain query separators.
        return client.send(HttpRequest.newBuilder(URI.create(url.replace("&amp;", "&"))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the page's form with its hidden fields and the fields given. */
    private static HttpResponse<String> post(HttpClient client, String page, String fields) throws Exception {
        Matcher action = ACTION.matcher(page);
        assertTrue(action.find(), page);
        // The given fields come first and are sent exactly as written, so callers must encode
        // them. The hidden values are URL-encoded here, but their names are sent as they are.
        String form = fields;
        for (Matcher hidden = HIDDEN.matcher(page); hidden.find();) {
            form += "&" + hidden.group(1) + "=" + URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8);
        }
        return client.send(HttpRequest.newBuilder(URI.create(action.group(1).replace("&amp;", "&")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpClient client() {
        // The cookie manager keeps the login session between the requests of one test. A new
        // client per test keeps tests from sharing a session. The HttpClient does not follow
        // redirects by default, so tests see the 303 itself.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /** The logged-in user as the top page (.../app/jsp/top) names it. */
    private static String user(HttpClient client) throws Exception {
        return get(client, s_loginUrl.replace("/login", "/jsp/top")).body();
    }

    @Test
    void contractSelectRunsThePickedContract() throws Exception {
        HttpClient client = client();
        String select = get(client, s_loginUrl + "?contractId=selectcontract").body();
        // The select page lists one link per contract; the one that carries pwdcontract must lead
        // to the password login of contract pwd.
        Matcher link = Pattern.compile("<a href=\"([^\"]+pwdcontract[^\"]+)\">").matcher(select);
        assertTrue(link.find(), select);

        String login = get(client, link.group(1)).body();
        assertTrue(login.contains("name=\"cexid\" value=\"pwd\"") && login.contains("Ecom_Password"), login);
    }

    @Test
    void principalSelectionLogsInTheNamedUser() throws Exception {
        HttpClient client = client();
        String page = get(client, s_loginUrl + "?contractId=usercontract").body();
        // Principal selection asks for a name only, so the page must have no password field.
        assertTrue(page.contains("Ecom_User_ID") && !page.contains("Ecom_Password"), page);

        assertEquals(303, post(client, page, "Ecom_User_ID=bob").statusCode());
        assertTrue(user(client).contains("bob"));
    }

    @Test
    void aWrongNameBringsTheCaptchaWidgetIntoTheForm() throws Exception {
        HttpClient client = client();
        String page = get(client, s_loginUrl + "?contractId=usercontract").body();
        // No attempt has failed yet, so the captcha is not required and must not be on the page.
        assertFalse(page.contains("recaptcha"), page);

        String again = post(client, page, "Ecom_User_ID=nobody").body();
        // DOTALL lets the greedy match run across lines from the first form start to the last form
        // end, so the widget counts only if it is inside the form.
        Matcher form = Pattern.compile("<form .*</form>", Pattern.DOTALL).matcher(again);
        assertTrue(form.find(), again);
        assertTrue(form.group().contains("<script src=\"https://www.google.com/recaptcha/api.js\" async defer></script>")
                && form.group().contains("<div class=\"g-recaptcha\" data-sitekey=\"my-site-key\" data-theme=\"dark\" data-size=\"compact\">"),
                again);
    }

    @Test
    void passwordWithContractSelectLogsInOrOffersTheContracts() throws Exception {
        HttpClient client = client();
        String page = get(client, s_loginUrl + "?contractId=pwdselectcontract").body();
        // Besides its own password form, the page offers the Kerberos contract as another choice.
        assertTrue(page.contains("acAuthCardId=spnegocontract"), page);

        assertEquals(303, post(client, page, "Ecom_User_ID=alice&Ecom_Password=alice-password").statusCode());
        assertTrue(user(client).contains("alice"));
    }

    @Test
    void kerberosChallengesWithAPageThatGoesOnToThePassword() throws Exception {
        HttpClient client = client();
        HttpResponse<String> challenge = get(client, s_loginUrl + "?contractId=spnegocontract");
        assertEquals(401, challenge.statusCode());
        assertEquals("Negotiate", challenge.headers().firstValue("WWW-Authenticate").orElse(null));
        // The 401 page moves on through a meta refresh; its url value is a path from the server
        // root.
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(challenge.body());
        assertTrue(next.find(), challenge.body());

        // Removing the login path leaves only scheme, host and port, and the refresh path is added
        // to that.
        String login = get(client, s_loginUrl.replace("/osp/a/t1/idp/app/login", "") + next.group(1)).body();
        assertTrue(login.contains("name=\"cexid\" value=\"pwd\""), login);
    }

    @Test
    void aWrongOneTimeCodeIsAskedAgainAndItsMessageShowsOnlyThere() throws Exception {
        HttpClient client = client();
        String login = get(client, s_loginUrl + "?contractId=aacontract").body();
        String code = post(client, login, "Ecom_User_ID=alice&Ecom_Password=alice-password").body();
        assertTrue(code.contains("name=\"nffc\""), code);

        // The code is worked out with the same AAServer routine that checks it, for the current
        // 30-second step. The server also takes the steps before and after, so a step change
        // between here and the post still passes.
        String now = AAServer.totp(AAServer.base32("JBSWY3DPEHPK3PXP"), System.currentTimeMillis() / 30000);
        // Any six digits other than the current code serve as the wrong one. If the current code
        // happens to be 000000, 111111 is sent instead.
        String again = post(client, code, "nffc=" + (now.equals("000000") ? "111111" : "000000")).body();
        assertTrue(again.contains("name=\"nffc\"") && again.contains("Login failed. Please try again."), again);

        HttpResponse<String> done = post(client, again, "nffc=" + now);
        assertEquals(303, done.statusCode(), done.body());
        // The client does not follow redirects, so the Location of the 303 is fetched by hand.
        String main = get(client, done.headers().firstValue("Location").get()).body();
        assertTrue(main.contains("<title>Identity Service</title>"), main);
        // The failure message from the wrong code must appear only on the code page, not on the
        // page reached after login.
        assertFalse(main.contains("class=\"message\""), main);
    }
}
