/*
 * Drives the packaged web application over HTTP and TLS. start() copies the package, moves the
 * tenant's two ports to free ones, adds the TLS connector from jetty-tls.xml and starts one Jetty
 * server that six tests share; stop() ends it and checks that no pool thread outlives it. Each
 * test builds its own HttpClient, usually with a CookieManager that carries the session from the
 * login form's GET to its POST and to later pages, and follows redirects by hand. Two tests start
 * their own server from an edited copy of the configuration, one of them with a CA, a CRL server
 * and client certificates made with Bouncy Castle.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The password login of the identity service in the packaged web application (target/osp), run
 * in Jetty 12 ee10 on a free loopback port that a copy of the tenant configuration names, with
 * the start's TLS connector (src/main/jetty/jetty-tls.xml) on another.
 */
class LoginWebAppTest {

    /**
     * Captures the post action of the login form; the attribute is HTML text, so an & in it
     * arrives as &amp;.
     */
    private static final Pattern ACTION = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"");
    /**
     * Captures the name and value of each hidden input; it needs this exact attribute order and
     * spacing, so a tag written another way is not picked up.
     */
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">");

    /**
     * Shared by the tests that use the server started once in start().
     */
    private static Server s_server;
    /**
     * Plain HTTP and TLS addresses of the same login page on the shared server.
     */
    private static String s_loginUrl;
    private static String s_tlsLoginUrl;

    @BeforeAll
    static void start() throws Exception {
        // Two free ports, one for plain HTTP and one for the TLS connector.
        int port = PackagedWebApp.freePort();
        int tlsPort = PackagedWebApp.freePort();
        Path copy = PackagedWebApp.copy("login-test", null);
        Path tenant = copy.resolve("WEB-INF/conf/current/t1/tenantcfg.xml");
        // Only the exact texts port="8080" and port="8443" change, so the tenant's own URLs name
        // the ports the server listens on.
        Files.writeString(tenant, Files.readString(tenant).replace("port=\"8080\"", "port=\"" + port + "\"")
                .replace("port=\"8443\"", "port=\"" + tlsPort + "\""));

        // The shared connector's trust store is its own key store file; the SOAP test passes a CA
        // store instead.
        s_server = withTls(PackagedWebApp.server(port), tlsPort, "target/tls.p12");
        PackagedWebApp.start(s_server, copy);
        s_loginUrl = "http://localhost:" + port + "/osp/a/t1/idp/app/login";
        s_tlsLoginUrl = "https://localhost:" + tlsPort + "/osp/a/t1/idp/app/login";
    }

    /** Stopping the container stops the framework, and the shared pool's threads end with it. */
    @AfterAll
    static void stop() throws Exception {
        s_server.stop();
        // getAllStackTraces lists only live threads, and the check runs right after stop returns,
        // with no wait.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("CommonThreadPool-")));
    }

    /** The server with the start's TLS connector on the port, trusting the certificates of the key store. */
    private static Server withTls(Server server, int tlsPort, String truststore) throws Exception {
        // Resolved against the working directory, like target/tls.p12.
        XmlConfiguration tls = new XmlConfiguration(ResourceFactory.of(server).newResource(Path.of("src/main/jetty/jetty-tls.xml")));
        // The XML reads these properties, so they must be set before configure; the connector's
        // key always comes from target/tls.p12 while the trust store varies by caller.
        tls.getProperties().putAll(Map.of("osp.tlsport", Integer.toString(tlsPort),
                "osp.tls.keystore", "target/tls.p12", "osp.tls.truststore", truststore));
        // Adds the TLS connector to the server, which every caller does before starting it.
        tls.configure(server);
        return server;
    }

    /** Trust in the certificate of the TLS connector (target/tls.p12). */
    private static TrustManagerFactory connectorTrust() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(Path.of("target", "tls.p12"))) {
            // Opens with the password changeit the same file that the connector uses as its key
            // store.
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        return trustManagers;
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest request) throws Exception {
        // Reads the whole body as a string; the client's default redirect policy does not follow a
        // 303, so the tests follow Location themselves.
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Gets the login page and posts its form with the name and password filled in. */
    private static HttpResponse<String> login(HttpClient client, String password) throws Exception {
        return login(client, s_loginUrl, password);
    }

    private static HttpResponse<String> login(HttpClient client, String loginUrl, String password) throws Exception {
        // The GET comes first so that the session cookie and the form's hidden fields exist for
        // the POST.
        HttpResponse<String> page = send(client, HttpRequest.newBuilder(URI.create(loginUrl)).build());
        Matcher action = ACTION.matcher(page.body());
        // The page body is the failure message, showing what came back instead of a form.
        assertTrue(action.find(), page.body());
        // The user is always alice and the password goes in as given, so alice-password yields
        // Ecom_User_ID=alice&Ecom_Password=alice-password.
        String form = "Ecom_User_ID=alice&Ecom_Password=" + password;
        // Each hidden input is appended in page order as &name=value.
        for (Matcher hidden = HIDDEN.matcher(page.body()); hidden.find();) {
            form += "&" + hidden.group(1) + "=" + hidden.group(2);
        }
        // Undoes the HTML escaping of the action, which must be an absolute http or https URL,
        // since the request builder rejects anything else.
        return send(client, HttpRequest.newBuilder(URI.create(action.group(1).replace("&amp;", "&")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build());
    }

    @Test
    void rightPasswordGivesAnAuthenticatedSession() throws Exception {
        // A fresh cookie manager per test keeps sessions from carrying over between tests on the
        // shared server.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> posted = login(client, "alice-password");
        // 303 See Other marks a successful post; otherwise the body becomes the failure message.
        assertEquals(303, posted.statusCode(), posted.body());

        // Follows the redirect by hand, because the client does not.
        HttpResponse<String> next = send(client,
                HttpRequest.newBuilder(URI.create(posted.headers().firstValue("Location").get())).build());
        assertTrue(next.body().contains("<title>Identity Service</title>"), next.body());
        // No password field, so the page is not the login form again.
        assertFalse(next.body().contains("Ecom_Password"), next.body());
    }

    @Test
    void wrongPasswordShowsTheFormWithAMessage() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> posted = login(client, "wrong");
        // A failed login answers 200 with the form again rather than a redirect.
        assertEquals(200, posted.statusCode());
        assertTrue(posted.body().contains("Ecom_Password"), posted.body());
        assertTrue(posted.body().contains("<p class=\"message\">Login failed. Please try again.</p>"), posted.body());
    }

    private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return send(client, HttpRequest.newBuilder(URI.create(url)).build());
    }

    @Test
    void logoutThroughAConfiguredRedirectEndsAtTheTargetWithItsQuery() throws Exception {
        // Its own server and port, because the logout redirect is configured only in this copy.
        int port = PackagedWebApp.freePort();
        String app = "http://localhost:" + port + "/osp/a/t1/idp/app/";
        // Every 8080 in the configuration text becomes the new port, and a Logout element goes in
        // before the Cluster element; it redirects to jsp/no_kerberos and carries the way back in
        // a ret parameter.
        Path copy = PackagedWebApp.copy("logout-redirect-test", xml -> xml.replace("8080", String.valueOf(port))
                .replace("  <cfgo:Cluster>", "  <cfgo:Logout><cfgo:RedirectUrl url=\"" + app
                        + "jsp/no_kerberos\" returnParamName=\"ret\"/></cfgo:Logout>\n  <cfgo:Cluster>"));
        Server server = PackagedWebApp.start(PackagedWebApp.server(port), copy);
        try {
            HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            // Logs in first so that logout has a session to end.
            login(client, app + "login", "alice-password");
            String target = app + "jsp/content?x=1&y=2";
            // The target is URL-encoded so its own ?x=1&y=2 stays inside the target parameter
            // instead of becoming parameters of logout.
            String redirect = get(client, app + "logout?target=" + URLEncoder.encode(target, StandardCharsets.UTF_8))
                    .headers().firstValue("Location").orElse("");
            // The Location must send the browser to the configured page, with the way back in ret.
            assertTrue(redirect.startsWith(app + "jsp/no_kerberos?ret="), redirect);
            HttpResponse<String> back = get(client, URLDecoder.decode(redirect.substring(redirect.indexOf("ret=") + 4), StandardCharsets.UTF_8));
            // That URL must redirect to the target with x=1&y=2 intact.
            assertEquals(target, back.headers().firstValue("Location").orElse(null));
        } finally {
            // Stopped even when an assertion fails; the shared server keeps running.
            server.stop();
        }
    }

    @Test
    void logoutShowsItsNoticeOnceAndThenTheLoginForm() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        login(client, "alice-password");
        // Logout sits beside login, at /app/logout.
        HttpResponse<String> logout = get(client, s_loginUrl.replace("/login", "/logout"));
        assertEquals(303, logout.statusCode(), logout.body());

        // The notice shows on the page that the logout redirects to.
        String notice = get(client, logout.headers().firstValue("Location").get()).body();
        assertTrue(notice.contains("<p class=\"message\">You have been logged out.</p>"), notice);
        // The bare /app page afterwards shows the form with no message, so the notice is shown
        // only once.
        String next = get(client, s_loginUrl.replace("/login", "")).body();
        assertTrue(next.contains("Ecom_Password") && !next.contains("class=\"message\""), next);
    }

    /** The href of the page's link with the text. */
    private static String link(String page, String text) {
        // The text goes into the pattern as written, so callers pass plain words such as Logout
        // and Login; the first matching link wins.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + text + "</a>").matcher(page);
        assertTrue(link.find(), page);
        return link.group(1);
    }

    @Test
    void theMainPagesLogoutLinkEndsTheSessionAndItsLoginLinkOpensTheForm() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Logs in and follows the redirect to the main page, which carries the Logout link.
        String main = get(client, login(client, "alice-password").headers().firstValue("Location").get()).body();
        // An attribute request that the test expects to answer 200 with a session and 403 without
        // one, so it shows whether the session ended.
        String attributes = s_loginUrl.replace("/login", "/getattributes?attributes=uid");
        assertEquals(200, get(client, attributes).statusCode());

        HttpResponse<String> logout = get(client, link(main, "Logout"));
        assertEquals(303, logout.statusCode(), logout.body());
        String notice = get(client, logout.headers().firstValue("Location").get()).body();
        assertTrue(notice.contains("You have been logged out."), notice);
        assertEquals(403, get(client, attributes).statusCode());
        // Both the logout notice and the content page must carry a Login link that leads to the
        // form.
        for (String page : new String[] {notice, get(client, s_loginUrl.replace("/login", "/jsp/content")).body()}) {
            String form = get(client, link(page, "Login")).body();
            assertTrue(form.contains("Ecom_Password"), form);
        }
    }

    @Test
    void refusedSignInShowsItsErrorOnTheNextPageOnce() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        login(client, "alice-password");
        String refused = get(client, s_loginUrl.replace("/app/login",
                "/wsfed/idp?wa=wsignin1.0&wtrealm=http%3A%2F%2Funknown.example%2Frp")).body();
        // The refusal page sends the browser on by script; the pattern captures the URL inside the
        // single quotes.
        Matcher next = Pattern.compile("location.href='([^']+)'").matcher(refused);
        assertTrue(next.find(), refused);

        String page = get(client, next.group(1)).body();
        // The error appears on the page that the script leads to.
        assertTrue(page.contains("<p class=\"message\">The inter-site transfer failed.</p>"), page);
        String again = get(client, s_loginUrl.replace("/login", "")).body();
        // The next page has no message, so the error was shown only once.
        assertFalse(again.contains("class=\"message\""), again);
    }

    @Test
    void theTlsOnlyPasswordLoginShowsAnErrorOverPlainHttpAndLogsInOverTls() throws Exception {
        HttpClient plain = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The contract is asked for over plain HTTP; the answer is an error page with no
        // location.href, so it sends the browser nowhere.
        String refused = get(plain, s_loginUrl + "?contractId=tlspwdcontract").body();
        assertTrue(refused.contains("<title>Error</title>") && !refused.contains("location.href"), refused);

        // No key managers, so this client shows no certificate; it trusts the connector's
        // certificate, and null picks the default random source.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, connectorTrust().getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager()).build();
        // The same contract over the TLS port accepts alice's password.
        HttpResponse<String> posted = login(client, s_tlsLoginUrl + "?contractId=tlspwdcontract", "alice-password");
        assertEquals(303, posted.statusCode(), posted.body());
        String next = get(client, posted.headers().firstValue("Location").get()).body();
        assertTrue(next.contains("<title>Identity Service</title>") && !next.contains("Ecom_Password"), next);
    }

    /**
     * A SOAP client of the SAML 2 service provider sp, which authenticates by mutual TLS, is served with a
     * certificate of a trusted CA and refused with one that the CA's CRL lists as revoked.
     */
    @Test
    void aSoapClientWhoseTlsCertificateIsRevokedIsRefused() throws Exception {
        // One 2048-bit RSA generator makes the CA key and each client key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair caKeys = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=SOAP client CA");
        ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        // The window runs from a day ago to a day ahead, so the certificates and the CRL are valid
        // while the test runs, even with a small clock offset.
        Date from = Date.from(Instant.now().minus(1, ChronoUnit.DAYS));
        Date to = Date.from(Instant.now().plus(1, ChronoUnit.DAYS));
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        // A self-signed CA: issuer and subject are both caName and the serial is 1, with critical
        // basic constraints marking it a CA and key usage for signing certificates and CRLs.
        X509Certificate ca = converter.getCertificate(new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, from, to, caName, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)).build(caSigner));
        // The CRL lists only serial 3, as key compromise, so client 2 stays good and client 3 is
        // revoked.
        byte[] crl = new JcaX509v2CRLBuilder(ca, from).setNextUpdate(to)
                .addCRLEntry(BigInteger.valueOf(3), from, CRLReason.keyCompromise).build(caSigner).getEncoded();
        // A JDK HTTP server on a free loopback port serves the CRL at the address that the client
        // certificates' distribution point names.
        HttpServer crls = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        crls.createContext("/ca.crl", exchange -> {
            // The length is sent up front, then the DER bytes, and closing the exchange finishes
            // the response.
            exchange.sendResponseHeaders(200, crl.length);
            exchange.getResponseBody().write(crl);
            exchange.close();
        });
        crls.start();
        Path caStore = Path.of("target", "soap-client-ca.p12");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store, which then holds the CA certificate alone as a
        // trusted entry.
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        try (var out = Files.newOutputStream(caStore)) {
            trust.store(out, "changeit".toCharArray());
        }

        int port = PackagedWebApp.freePort();
        int tlsPort = PackagedWebApp.freePort();
        // The identity service's metadata URL, whose SHA-1 becomes the source ID in the artifact.
        String idp = "http://localhost:" + port + "/osp/a/t1/idp/saml2/metadata";
        Path copy = PackagedWebApp.copy("soap-client-test", xml -> {
            // Ports are swapped as text, and a key store of the CA, used for TLS and OCSP trust,
            // goes in before the main HTTP interface.
            xml = xml.replace("8080", String.valueOf(port)).replace("8443", String.valueOf(tlsPort))
                    .replace("  <cfgo:HTTPInterface id=\"main\"", "  <cfgo:KeyStore keyStore=\"" + caStore.toAbsolutePath()
                            + "\" type=\"PKCS12\" keyStorePassword=\"changeit\" use=\"tlsTrust ocspTrust\"/>\n  <cfgo:HTTPInterface id=\"main\"");
            // Only configuration text holding the demo service provider gets the two SAML edits.
            // One is a reference to the tls HTTP interface inside the SAML2Protocol element. The
            // other is soapSecurityMethod="mutual" on the first SAML2SPAccessSettings after the
            // provider's display name, found by the lazy [\s\S]*?.
            return !xml.contains("displayName=\"Demo service provider\"") ? xml : xml
                    .replaceFirst("(<cfgo:SAML2Protocol id=\"saml2\"[^>]*>)", "$1<cfgo:Reference type=\"httpInterface\" refId=\"tls\"/>")
                    .replaceFirst("(displayName=\"Demo service provider\"[\\s\\S]*?<cfgo:SAML2SPAccessSettings)", "$1 soapSecurityMethod=\"mutual\"");
        });
        // The TLS connector here trusts the CA store, so it can accept the client certificates
        // that the CA issues.
        Server server = PackagedWebApp.start(withTls(PackagedWebApp.server(port), tlsPort, caStore.toString()), copy);
        try {
            // The clients trust the connector's own certificate.
            TrustManagerFactory trustManagers = connectorTrust();
            // answers[0] holds the reply to client 2, and answers[1] the reply to client 3.
            String[] answers = new String[2];
            // Serial 2 is not on the CRL; serial 3 is.
            for (int serial = 2; serial <= 3; serial++) {
                KeyPair clientKeys = generator.generateKeyPair();
                // Each client certificate is issued by the CA, allows client authentication and
                // points its CRL distribution point at the local CRL server.
                X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial), from, to,
                        new X500Name("CN=sp client " + serial), clientKeys.getPublic())
                        .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))
                        .addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                            new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
                                    "http://localhost:" + crls.getAddress().getPort() + "/ca.crl"))), null, null) }));
                KeyStore clientStore = KeyStore.getInstance("PKCS12");
                clientStore.load(null, null);
                // The key entry holds the chain, client certificate first and then the CA, under
                // the password changeit.
                clientStore.setKeyEntry("client", clientKeys.getPrivate(), "changeit".toCharArray(),
                        new Certificate[] { converter.getCertificate(builder.build(caSigner)), ca });
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(clientStore, "changeit".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                // This context presents the client certificate and trusts the connector.
                ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                // A 44-byte SAML 2 artifact of type 4: a two-byte type code, a two-byte endpoint
                // index left zero, a twenty-byte source ID and a twenty-byte message handle left
                // zero.
                byte[] artifact = new byte[44];
                artifact[1] = 4;
                // The source ID at offset 4 is the SHA-1 of the metadata URL.
                System.arraycopy(MessageDigest.getInstance("SHA-1").digest(idp.getBytes(StandardCharsets.UTF_8)), 0, artifact, 4, 20);
                // An ArtifactResolve with an ID per serial, an issue instant cut to whole seconds,
                // the sp issuer on the plain port and the artifact in Base64.
                String soap = "<soap11:Envelope xmlns:soap11=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap11:Body>"
                        + "<samlp:ArtifactResolve xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                        + " ID=\"_r" + serial + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\">"
                        + "<saml:Issuer>http://localhost:" + port + "/sp</saml:Issuer><samlp:Artifact>" + Base64.getEncoder().encodeToString(artifact)
                        + "</samlp:Artifact></samlp:ArtifactResolve></soap11:Body></soap11:Envelope>";
                // A new client per serial, with no cookie manager, posts the request to the SOAP
                // endpoint over TLS and keeps the body.
                answers[serial - 2] = send(HttpClient.newBuilder().sslContext(ssl).build(),
                        HttpRequest.newBuilder(URI.create("https://localhost:" + tlsPort + "/osp/a/t1/idp/saml2/soap"))
                                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(soap)).build()).body();
            }
            // Client 2 gets a Success status.
            assertTrue(answers[0].contains("urn:oasis:names:tc:SAML:2.0:status:Success"), answers[0]);
            // Client 3, whose serial the CRL lists, gets a SOAP fault and no Success.
            assertTrue(!answers[1].contains("urn:oasis:names:tc:SAML:2.0:status:Success") && answers[1].contains("soap:Fault"), answers[1]);
        } finally {
            // Both servers stop even when an assertion fails; stop(0) ends the CRL server without
            // waiting.
            server.stop();
            crls.stop(0);
        }
    }
}
