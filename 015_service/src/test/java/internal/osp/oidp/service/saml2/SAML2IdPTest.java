package internal.osp.oidp.service.saml2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.osp.framework.OSPContext;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.crypto.OSPKeyManager;
import internal.osp.framework.crypto.SelfSignedKeyPairFactory;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.OSPMainServlet;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.servlet.RequestDispatcher;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.http.Cookie;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;
import internal.osp.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.Deflater;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SAML 2.0 identity provider of the web application's configuration (trusted service provider
 * http://localhost:8080/sp), called through the main servlet as OAuth2EndpointsTest does.
 */
class SAML2IdPTest
{
    private static final String IDP = "http://localhost:8080/osp/a/t1/idp/saml2/";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    @TempDir
    static Path s_webApp;

    private static X509Certificate s_certificate;

    private static final OSPMainServlet SERVLET = new OSPMainServlet();

    /** The cookies the servlet has set (the cluster cookie carries the session). */
    private static final Map<String, String> COOKIES = new HashMap<>();

    /** A response as the servlet wrote it, with the request attributes the views read. */
    static final class Answer
    {
        String m_forward;
        final Map<String, Object> m_attributes = new HashMap<>();
        final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
    }

    @BeforeAll
    static void start() throws Exception
    {
        Path conf = Paths.get("../webapp/src/main/webapp/WEB-INF/conf/current");
        Path current = s_webApp.resolve("WEB-INF/conf/current");
        try (Stream<Path> files = Files.walk(conf))
        {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                Path target = current.resolve(conf.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
        }
        char[] pass = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        SelfSignedKeyPairFactory.KeyCertData pair = SelfSignedKeyPairFactory.getInstance()
            .generateKeyPair("CN=localhost, OU=t1, O=OSP", "RSA", 2048, "SHA256withRSA", 730, 0, false);
        keyStore.setKeyEntry("tenant", pair.getPrivateKey(), pass, new Certificate[] { pair.getCertificate() });
        new OSPKeyManager("t1", keyStore, "keys.p12", new PasswordHolder(pass),
            EnumSet.of(CFGOKeyStore.KeyStoreUse.SIGNING, CFGOKeyStore.KeyStoreUse.ENCRYPTING), NullCommonLogger.INSTANCE)
            .execute(OSPKeyManager.Command.ROLLKEYS);
        try (OutputStream out = Files.newOutputStream(current.resolve("t1/keys.p12")))
        {
            keyStore.store(out, pass);
        }
        s_certificate = (X509Certificate) pair.getCertificate();

        OSPLogging.initialize(null);
        Map<String, Object> contextAttributes = new HashMap<>();
        contextAttributes.put("jakarta.servlet.context.tempdir", s_webApp.toFile());
        OSPContext context = new OSPServletContext(fake(ServletContext.class, Map.of("getRealPath",
            s_webApp.resolve("WEB-INF").toString(), "getContextPath", "/osp"), contextAttributes), null);
        assertNull(context.getStartupException());
    }

    /** Sends a GET (query parameters) or POST (form parameters) to /osp/a/t1/idp/saml2/{endpoint}. */
    private static Answer call(String method, String endpoint, String query, String... form) throws Exception
    {
        Map<String, String[]> parameters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            String[] nv = pair.split("=", 2);
            parameters.put(nv[0], new String[] { java.net.URLDecoder.decode(nv[1], StandardCharsets.UTF_8) });
        }
        for (int i = 0; i < form.length; i += 2)
        {
            parameters.put(form[i], new String[] { form[i + 1] });
        }
        Answer answer = new Answer();
        Map<String, Object> request = new HashMap<>();
        request.put("getMethod", method);
        request.put("getScheme", "http");
        request.put("getProtocol", "HTTP/1.1");
        request.put("getServerName", "localhost");
        request.put("getServerPort", 8080);
        request.put("getLocalPort", 8080);
        request.put("getRemoteAddr", "127.0.0.1");
        request.put("getLocalAddr", "127.0.0.1");
        request.put("getContextPath", "/osp");
        request.put("getServletPath", "/a");
        request.put("getPathInfo", "/t1/idp/saml2/" + endpoint);
        request.put("getRequestURI", "/osp/a/t1/idp/saml2/" + endpoint);
        request.put("getRequestURL", new StringBuffer(IDP + endpoint));
        request.put("getQueryString", query);
        request.put("getContentType", "POST".equals(method) ? "application/x-www-form-urlencoded" : null);
        request.put("getCharacterEncoding", "UTF-8");
        request.put("getLocale", Locale.US);
        request.put("getLocales", Collections.enumeration(List.of(Locale.US)));
        request.put("getParameterMap", parameters);
        request.put("getParameterNames", Collections.enumeration(parameters.keySet()));
        request.put("getHeaderNames", Collections.emptyEnumeration());
        request.put("getCookies", COOKIES.entrySet().stream().map(c -> new Cookie(c.getKey(), c.getValue())).toArray(Cookie[]::new));
        request.put("getSession", fake(HttpSession.class, Map.of("getId", "session-1"), new HashMap<>()));
        RequestDispatcher dispatcher = fake(RequestDispatcher.class, Map.of(), new HashMap<>());
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(SAML2IdPTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) ->
            {
                switch (m.getName())
                {
                    case "getParameter":
                        return parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
                    case "getParameterValues":
                        return parameters.get(a[0]);
                    case "getRequestDispatcher":
                        answer.m_forward = (String) a[0];
                        return dispatcher;
                    default:
                        return answerFor(m, request, answer.m_attributes, a);
                }
            });
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(SAML2IdPTest.class.getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (p, m, a) ->
            {
                if (("addHeader".equals(m.getName()) || "setHeader".equals(m.getName())) && "Set-Cookie".equalsIgnoreCase((String) a[0]))
                {
                    String cookie = ((String) a[1]).split(";", 2)[0];
                    COOKIES.put(cookie.substring(0, cookie.indexOf('=')), cookie.substring(cookie.indexOf('=') + 1));
                }
                return "getOutputStream".equals(m.getName()) ? answer.m_body : answerFor(m, Map.of(), new HashMap<>(), a);
            });
        SERVLET.service(req, resp);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> values, Map<String, Object> attributes)
    {
        return (T) Proxy.newProxyInstance(SAML2IdPTest.class.getClassLoader(), new Class<?>[] { type },
            (p, m, a) -> answerFor(m, values, attributes, a));
    }

    /** A fixed value, an attribute, or the empty value of the method's return type. */
    private static Object answerFor(java.lang.reflect.Method m, Map<String, Object> values, Map<String, Object> attributes, Object[] a)
    {
        switch (m.getName())
        {
            case "getAttribute":
                return attributes.get(a[0]);
            case "setAttribute":
                attributes.put((String) a[0], a[1]);
                return null;
            case "removeAttribute":
                attributes.remove(a[0]);
                return null;
            case "getAttributeNames":
                return Collections.enumeration(attributes.keySet());
            default:
                if (values.containsKey(m.getName()))
                {
                    return values.get(m.getName());
                }
        }
        Class<?> type = m.getReturnType();
        if (type == boolean.class)
        {
            return false;
        }
        if (type == int.class || type == long.class)
        {
            return type == int.class ? (Object) 0 : (Object) 0L;
        }
        if (type == java.util.Enumeration.class)
        {
            return Collections.emptyEnumeration();
        }
        return type.isArray() ? java.lang.reflect.Array.newInstance(type.getComponentType(), 0) : null;
    }

    /** The query of an unsigned AuthnRequest by HTTP-Redirect (deflated, Base64, URL encoded). */
    private static String authnRequest(String issuer)
    {
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_r" + System.nanoTime()
            + "\" Version=\"2.0\" IssueInstant=\"" + java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS) + "\" Destination=\"" + IDP + "sso\">"
            + "<saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + issuer + "</saml:Issuer></samlp:AuthnRequest>";
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] buffer = new byte[4096];
        int length = deflater.deflate(buffer);
        return "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(buffer, length)),
            StandardCharsets.UTF_8) + "&RelayState=rs1";
    }

    private static Document parse(byte[] xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    @Test
    void metadataNamesTheEntityAndTheSigningCertificate() throws Exception
    {
        Document metadata = parse(call("GET", "metadata", null).m_body.toByteArray());
        assertEquals(IDP + "metadata", metadata.getDocumentElement().getAttribute("entityID"));
        String certificate = metadata.getElementsByTagNameNS(DS, "X509Certificate").item(0).getTextContent();
        assertArrayEquals(s_certificate.getEncoded(), Base64.getMimeDecoder().decode(certificate.trim()));
    }

    @Test
    void theTrustedServiceProviderGetsASignedAssertionForTheUserWhoLogsIn() throws Exception
    {
        COOKIES.clear();
        assertEquals("/jsp/login.jsp", call("GET", "sso", authnRequest("http://localhost:8080/sp")).m_forward);
        call("POST", "sso", "sid=0", "cexid", "pwd", "option", "credential", "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        Answer answer = call("GET", "sso", "sid=0");
        assertEquals("/jsp/saml2post.jsp", answer.m_forward);
        assertEquals("http://localhost:8080/sp/acs", answer.m_attributes.get("url"));
        assertEquals("rs1", answer.m_attributes.get("RelayState"));

        Document response = parse(Base64.getDecoder().decode((String) answer.m_attributes.get("parmValue")));
        Element assertion = (Element) response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
        assertEquals("alice", assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).getTextContent());
        assertion.setIdAttribute("ID", true);
        Element signature = (Element) assertion.getElementsByTagNameNS(DS, "Signature").item(0);
        assertEquals(assertion, signature.getParentNode());
        DOMValidateContext validation = new DOMValidateContext(s_certificate.getPublicKey(), signature);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validation).validate(validation));
    }

    @Test
    void anUnknownServiceProviderIsRefused() throws Exception
    {
        COOKIES.clear();
        Answer answer = call("GET", "sso", authnRequest("http://localhost:8080/other"));
        // No login page and no SAML response: the browser is sent to the identity service's main page.
        assertNull(answer.m_forward);
        assertTrue(answer.m_body.toString().contains(".href='http://localhost:8080/osp/a/t1/idp/app?first=false'"), answer.m_body.toString());
    }
}
