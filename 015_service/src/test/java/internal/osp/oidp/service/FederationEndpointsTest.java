package internal.osp.oidp.service;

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
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletInputStream;
import internal.osp.servlet.http.Cookie;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The WS-Federation identity provider, the security token service and the SAML 1.1 identity provider
 * of the identity service, started from the web application's configuration (relying party
 * http://localhost:8080/rp, SAML 1.1 service provider sp1, users alice and bob) and called through
 * the main servlet, as OAuth2EndpointsTest does.
 */
class FederationEndpointsTest
{
    private static final String BASE = "http://localhost:8080/osp/a/t1/idp/wsfed/";
    private static final String REALM = "http://localhost:8080/rp";
    private static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";

    @TempDir
    static Path s_webApp;

    private static String s_signingCertificate;
    private static PublicKey s_signingKey;

    /** A response as the servlet wrote it, with the request attributes a page would read. */
    static final class Answer
    {
        int m_status = 200;
        String m_forward;
        final List<String> m_cookies = new ArrayList<>();
        final Map<String, Object> m_attributes = new HashMap<>();
        final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
    }

    @BeforeAll
    static void start() throws Exception
    {
        Path conf = Paths.get("../webapp/src/main/webapp/WEB-INF/conf");
        Path current = s_webApp.resolve("WEB-INF/conf");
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
        try (OutputStream out = Files.newOutputStream(current.resolve("current/t1/keys.p12")))
        {
            keyStore.store(out, pass);
        }
        s_signingCertificate = Base64.getEncoder().encodeToString(pair.getCertificate().getEncoded());
        s_signingKey = pair.getCertificate().getPublicKey();

        OSPLogging.initialize(null);
        OSPContext context = new OSPServletContext(fake(ServletContext.class, Map.of("getRealPath",
            s_webApp.resolve("WEB-INF").toString(), "getContextPath", "/osp"), new HashMap<>()), null);
        assertNull(context.getStartupException());
    }

    /**
     * Sends a request to /osp/a/t1/idp/wsfed/{endpoint} (or, for a path starting with "/", to
     * /osp/a/t1/idp{path}) with the cookies given, and a form (or, with a SOAP body, that body).
     */
    private static Answer call(String method, String endpoint, List<String> cookies, String soap, String... params) throws Exception
    {
        Map<String, String[]> parameters = new HashMap<>();
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
        {
            parameters.put(params[i], new String[] { params[i + 1] });
            query.append(query.length() == 0 ? "" : "&").append(params[i]).append('=')
                .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        Answer answer = new Answer();
        String pathInfo = endpoint.startsWith("/") ? "/t1/idp" + endpoint : "/t1/idp/wsfed/" + endpoint;
        Cookie[] requestCookies = cookies.stream().map(c -> c.substring(0, c.indexOf(';')).split("=", 2))
            .map(c -> new Cookie(c[0], c[1])).toArray(Cookie[]::new);
        ByteArrayInputStream content = new ByteArrayInputStream(soap == null ? new byte[0] : soap.getBytes(StandardCharsets.UTF_8));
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
        request.put("getPathInfo", pathInfo);
        request.put("getRequestURI", "/osp/a" + pathInfo);
        request.put("getRequestURL", new StringBuffer("http://localhost:8080/osp/a" + pathInfo));
        request.put("getQueryString", "GET".equals(method) && query.length() > 0 ? query.toString() : null);
        request.put("getContentType", soap != null ? "application/soap+xml; charset=UTF-8"
            : "POST".equals(method) ? "application/x-www-form-urlencoded" : null);
        request.put("getCharacterEncoding", "UTF-8");
        request.put("getLocale", Locale.US);
        request.put("getLocales", Collections.enumeration(List.of(Locale.US)));
        request.put("getParameterMap", parameters);
        request.put("getParameterNames", Collections.enumeration(parameters.keySet()));
        request.put("getHeaderNames", Collections.emptyEnumeration());
        request.put("getCookies", requestCookies);
        request.put("getInputStream", new ServletInputStream()
        {
            @Override
            public int read()
            {
                return content.read();
            }

            @Override
            public boolean isFinished()
            {
                return content.available() == 0;
            }

            @Override
            public boolean isReady()
            {
                return true;
            }
        });
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(FederationEndpointsTest.class.getClassLoader(),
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
                        return fake(internal.osp.servlet.RequestDispatcher.class, Map.of(), new HashMap<>());
                    default:
                        return answerFor(m, request, answer.m_attributes, a);
                }
            });
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(FederationEndpointsTest.class.getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (p, m, a) ->
            {
                switch (m.getName())
                {
                    case "setStatus":
                    case "sendError":
                        answer.m_status = (Integer) a[0];
                        return null;
                    case "addHeader":
                        if ("Set-Cookie".equalsIgnoreCase((String) a[0]))
                        {
                            answer.m_cookies.add((String) a[1]);
                        }
                        return null;
                    case "getOutputStream":
                        return answer.m_body;
                    default:
                        return answerFor(m, Map.of(), new HashMap<>(), a);
                }
            });
        new OSPMainServlet().service(req, resp);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> values, Map<String, Object> attributes)
    {
        return (T) Proxy.newProxyInstance(FederationEndpointsTest.class.getClassLoader(), new Class<?>[] { type },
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

    @Test
    void metadataNamesTheTenantSigningCertificate() throws Exception
    {
        Answer answer = call("GET", "metadata", List.of(), null);
        assertEquals(200, answer.m_status);
        String metadata = answer.m_body.toString(StandardCharsets.UTF_8).replaceAll("&#13;|\\s", "");
        assertTrue(metadata.contains("entityID=\"" + BASE + "metadata\""), metadata);
        assertTrue(metadata.contains(s_signingCertificate), metadata);
    }

    /** Verifies the signature of the SAML 1.1 assertion in a message (the STS signs with RSA-SHA1) and returns the message. */
    private static Document signedToken(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document token = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element assertion = (Element) token.getElementsByTagNameNS(SAML, "Assertion").item(0);
        assertion.setIdAttribute("AssertionID", true);
        DOMValidateContext context = new DOMValidateContext(s_signingKey, assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        return token;
    }

    @Test
    void signInFromTheTrustedRealmPostsASignedTokenNamingTheUser() throws Exception
    {
        Answer login = call("GET", "idp", List.of(), null, "wa", "wsignin1.0", "wtrealm", REALM, "wreply", REALM, "wctx", "c1");
        assertEquals("/jsp/login.jsp", login.m_forward, login.m_body.toString());
        assertEquals(BASE + "idp?sid=0", login.m_attributes.get("url"));
        Answer credentials = call("POST", "idp", login.m_cookies, null, "sid", "0", "cexid", "pwd", "option", "credential",
            "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        assertTrue(credentials.m_body.toString().contains(BASE + "idp?sid=0"), credentials.m_body.toString());
        Answer post = call("GET", "idp", credentials.m_cookies, null, "sid", "0");
        assertEquals("/jsp/wsfedpost.jsp", post.m_forward);
        assertEquals(REALM, post.m_attributes.get("url"));
        assertEquals("c1", post.m_attributes.get("ctx"));
        String xml = (String) post.m_attributes.get("xml");
        Document token = signedToken(xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
        assertEquals("alice", token.getElementsByTagNameNS(SAML, "NameIdentifier").item(0).getTextContent());
        assertEquals(REALM, token.getElementsByTagNameNS(SAML, "Audience").item(0).getTextContent());
    }

    @Test
    void signInFromAnUnknownRealmIsRefused() throws Exception
    {
        Answer answer = call("GET", "idp", List.of(), null, "wa", "wsignin1.0", "wtrealm", "http://localhost:8080/other", "wreply", REALM);
        assertNull(answer.m_forward);
        assertTrue(answer.m_body.toString().contains("/osp/a/t1/idp/app?first=false"), answer.m_body.toString());
    }

    /** Asks the security token service for a token for the relying party with alice's name and the password given. */
    private static String issue(String password) throws Exception
    {
        String rst = "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope' xmlns:a='http://www.w3.org/2005/08/addressing'"
            + " xmlns:o='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'><s:Header>"
            + "<a:Action>http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action><a:MessageID>urn:uuid:m1</a:MessageID>"
            + "<o:Security><o:UsernameToken><o:Username>alice</o:Username><o:Password>" + password + "</o:Password></o:UsernameToken></o:Security>"
            + "</s:Header><s:Body><t:RequestSecurityToken xmlns:t='http://schemas.xmlsoap.org/ws/2005/02/trust'>"
            + "<wsp:AppliesTo xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy'><a:EndpointReference><a:Address>" + REALM
            + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
            + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType></t:RequestSecurityToken></s:Body></s:Envelope>";
        Answer answer = call("POST", "soap", List.of(), rst, "contractId", "silentcontract");
        return answer.m_body.toString(StandardCharsets.UTF_8);
    }

    @Test
    void securityTokenServiceIssuesForTheRightPasswordAndFaultsForAWrongOne() throws Exception
    {
        String response = issue("alice-password");
        assertTrue(!response.contains("<soap:Envelope") && response.contains("<a:RelatesTo>urn:uuid:m1</a:RelatesTo>"), response);
        Document token = signedToken(response);
        assertEquals("alice", token.getElementsByTagNameNS(SAML, "NameIdentifier").item(0).getTextContent());
        String fault = issue("wrong");
        assertTrue(fault.contains("<soap:Body><soap:Fault>"), fault);
    }

    @Test
    void saml1TransferPostsASignedResponseNamingTheUser() throws Exception
    {
        assertEquals(200, call("GET", "/saml/metadata", List.of(), null).m_status);
        Answer login = call("POST", "/app/login", List.of(), null, "cexid", "pwd", "option", "credential",
            "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        Answer post = call("GET", "/app/its", login.m_cookies, null, "tpAuthCardId", "saml-sp1-$default-sp-card$");
        assertEquals("/jsp/saml1post.jsp", post.m_forward, post.m_body.toString());
        assertEquals("http://localhost:8080/sp1", post.m_attributes.get("url"));
        Document response = signedToken(new String(Base64.getDecoder().decode((String) post.m_attributes.get("SAMLResponse")), StandardCharsets.UTF_8));
        assertEquals("alice", response.getElementsByTagNameNS(SAML, "NameIdentifier").item(0).getTextContent());
    }
}
