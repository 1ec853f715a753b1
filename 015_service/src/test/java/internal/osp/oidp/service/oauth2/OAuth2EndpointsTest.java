package internal.osp.oidp.service.oauth2;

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

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The OAuth 2.0 / OpenID Connect endpoints of the identity service, started from the web
 * application's configuration (demo-client, users alice and bob) and called through the main servlet.
 */
class OAuth2EndpointsTest
{
    private static final String ISSUER = "http://localhost:8080/osp/a/t1/idp/oauth2";
    private static final String CLIENT = "Basic " + Base64.getEncoder().encodeToString(
        "demo-client:demo-client-secret-0123456789".getBytes(StandardCharsets.UTF_8));

    @TempDir
    static Path s_webApp;

    private static final String VERIFIER = "abcdefghijklmnopqrstuvwxyz0123456789-._~ABCDEFGH";

    private static RSAPublicKey s_signingKey;

    private static final OSPMainServlet SERVLET = new OSPMainServlet();

    /** A response as the servlet wrote it. */
    static final class Answer
    {
        int m_status = 200;
        String m_forward;
        final Map<String, Object> m_attributes = new HashMap<>();
        final Map<String, String> m_headers = new HashMap<>();
        final ByteArrayOutputStream m_body = new ByteArrayOutputStream();

        JsonNode json() throws Exception
        {
            return new ObjectMapper().readTree(m_body.toByteArray());
        }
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

        // The key store the web application's build makes: the tenant's key pair and secret keys.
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
        s_signingKey = (RSAPublicKey) pair.getCertificate().getPublicKey();

        OSPLogging.initialize(null);
        Map<String, Object> contextAttributes = new HashMap<>();
        contextAttributes.put("jakarta.servlet.context.tempdir", s_webApp.toFile());
        OSPContext context = new OSPServletContext(fake(ServletContext.class, Map.of("getRealPath",
            s_webApp.resolve("WEB-INF").toString(), "getContextPath", "/osp"), contextAttributes), null);
        assertNull(context.getStartupException());
    }

    /** Sends a request to /osp/a/t1/idp/oauth2/{endpoint} on localhost:8080. */
    private static Answer call(String method, String endpoint, String authorization, String... params) throws Exception
    {
        return send(method, ISSUER + "/" + endpoint, authorization, new HashMap<>(), params);
    }

    /**
     * Sends a request to a URL under http://localhost:8080/osp/a (its query joins the parameters)
     * with the cookies of a jar, which then holds the cookies the answer sets.
     */
    private static Answer send(String method, String url, String authorization, Map<String, String> cookies,
        String... params) throws Exception
    {
        Map<String, String[]> parameters = new HashMap<>();
        String[] urlParts = url.split("\\?", 2);
        StringBuilder query = new StringBuilder(urlParts.length > 1 ? urlParts[1] : "");
        for (String pair : query.toString().split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
            {
                parameters.put(nameValue[0], new String[] { URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) });
            }
        }
        for (int i = 0; i < params.length; i += 2)
        {
            parameters.put(params[i], new String[] { params[i + 1] });
            if ("GET".equals(method))
            {
                query.append(query.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
        }
        Map<String, String> headers = new HashMap<>();
        if (authorization != null)
        {
            headers.put("authorization", authorization);
        }
        Answer answer = new Answer();
        Map<String, Object> attributes = answer.m_attributes;
        String pathInfo = urlParts[0].substring("http://localhost:8080/osp/a".length());
        HttpSession session = fake(HttpSession.class, Map.of("getId", "session-1"), attributes);
        RequestDispatcher dispatcher = fake(RequestDispatcher.class, Map.of(), attributes);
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
        request.put("getRequestURL", new StringBuffer(urlParts[0]));
        request.put("getQueryString", query.length() > 0 ? query.toString() : null);
        request.put("getContentType", "POST".equals(method) ? "application/x-www-form-urlencoded" : null);
        request.put("getCharacterEncoding", "UTF-8");
        request.put("getLocale", Locale.US);
        request.put("getLocales", Collections.enumeration(List.of(Locale.US)));
        request.put("getParameterMap", parameters);
        request.put("getParameterNames", Collections.enumeration(parameters.keySet()));
        request.put("getHeaderNames", Collections.enumeration(headers.keySet()));
        request.put("getSession", session);
        request.put("getCookies", cookies.isEmpty() ? null : cookies.entrySet().stream()
            .map(c -> new Cookie(c.getKey(), c.getValue())).toArray(Cookie[]::new));
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(OAuth2EndpointsTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) ->
            {
                switch (m.getName())
                {
                    case "getParameter":
                        return parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
                    case "getParameterValues":
                        return parameters.get(a[0]);
                    case "getHeader":
                        return headers.get(((String) a[0]).toLowerCase(Locale.ROOT));
                    case "getHeaders":
                        String header = headers.get(((String) a[0]).toLowerCase(Locale.ROOT));
                        return Collections.enumeration(header == null ? List.of() : List.of(header));
                    case "getRequestDispatcher":
                        answer.m_forward = (String) a[0];
                        return dispatcher;
                    default:
                        return answerFor(m, request, attributes, a);
                }
            });
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(OAuth2EndpointsTest.class.getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (p, m, a) ->
            {
                switch (m.getName())
                {
                    case "setStatus":
                    case "sendError":
                        answer.m_status = (Integer) a[0];
                        return null;
                    case "setHeader":
                    case "addHeader":
                        answer.m_headers.put(((String) a[0]).toLowerCase(Locale.ROOT), (String) a[1]);
                        String[] cookie = ((String) a[1]).split("[=;]", 3);
                        if ("set-cookie".equalsIgnoreCase((String) a[0]))
                        {
                            if (((String) a[1]).contains("Max-Age=0"))
                            {
                                cookies.remove(cookie[0]);
                            }
                            else
                            {
                                cookies.put(cookie[0], cookie[1]);
                            }
                        }
                        return null;
                    case "getHeader":
                        return answer.m_headers.get(((String) a[0]).toLowerCase(Locale.ROOT));
                    case "containsHeader":
                        return answer.m_headers.containsKey(((String) a[0]).toLowerCase(Locale.ROOT));
                    case "getOutputStream":
                        return answer.m_body;
                    default:
                        return answerFor(m, Map.of(), new HashMap<>(), a);
                }
            });
        SERVLET.service(req, resp);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> values, Map<String, Object> attributes)
    {
        return (T) Proxy.newProxyInstance(OAuth2EndpointsTest.class.getClassLoader(), new Class<?>[] { type },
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

    private static JsonNode passwordGrant() throws Exception
    {
        Answer answer = call("POST", "token", CLIENT, "grant_type", "password", "username", "alice",
            "password", "alice-password", "scope", "openid");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        return answer.json();
    }

    /**
     * Runs the authorization-code flow with a PKCE challenge (S256 of {@link #VERIFIER}) through
     * alice's login page and redeems the code with a verifier.
     */
    private static Answer codeFlow(String verifier) throws Exception
    {
        Map<String, String> cookies = new HashMap<>();
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
        Answer login = send("GET", ISSUER + "/auth", null, cookies, "client_id", "demo-client", "response_type", "code",
            "redirect_uri", "http://localhost:8080/callback", "scope", "openid", "state", "xyz",
            "code_challenge", challenge, "code_challenge_method", "S256");
        Answer loggedIn = send("POST", (String) login.m_attributes.get("url"), null, cookies,
            "cexid", (String) login.m_attributes.get("cexid"), "option", "credential",
            "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        String callback = send("GET", loggedIn.m_headers.get("location"), null, cookies).m_headers.get("location");
        assertTrue(callback.startsWith("http://localhost:8080/callback?code=") && callback.endsWith("&state=xyz"), callback);
        return call("POST", "token", CLIENT, "grant_type", "authorization_code", "redirect_uri", "http://localhost:8080/callback",
            "code", callback.replaceAll(".*code=([^&]*).*", "$1"), "code_verifier", verifier);
    }

    @Test
    void authorizationCodeFlowWithPkceGivesTokensNamingTheUserWhoLoggedIn() throws Exception
    {
        Answer answer = codeFlow(VERIFIER);
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertTrue(answer.json().has("access_token"));
        String[] idToken = answer.json().get("id_token").asText().split("\\.");
        JsonNode claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(idToken[1]));
        assertEquals("users-alice", claims.get("sub").asText());
        assertEquals("demo-client", claims.get("aud").asText());
        assertTrue(!claims.has("nonce"), claims.toString());
    }

    @Test
    void aWrongPkceVerifierIsRefused() throws Exception
    {
        Answer answer = codeFlow(VERIFIER.replace('a', 'b'));
        assertEquals(400, answer.m_status);
        assertEquals("pkceinvv", answer.json().get("sub_error").asText());
    }

    @Test
    void discoveryNamesTheEndpointsUnderTheIssuer() throws Exception
    {
        Answer answer = call("GET", ".well-known/openid-configuration", null);
        assertEquals(200, answer.m_status);
        JsonNode metadata = answer.json();
        assertEquals(ISSUER, metadata.get("issuer").asText());
        assertEquals(ISSUER + "/token", metadata.get("token_endpoint").asText());
        assertEquals(ISSUER + "/jwks", metadata.get("jwks_uri").asText());
    }

    @Test
    void jwksPublishesTheTenantSigningKey() throws Exception
    {
        Answer answer = call("GET", "jwks", null);
        assertEquals(200, answer.m_status);
        JsonNode key = answer.json().get("keys").get(0);
        assertEquals(s_signingKey.getModulus(), new BigInteger(1, Base64.getUrlDecoder().decode(key.get("n").asText())));
    }

    @Test
    void clientCredentialsGrantIssuesABearerToken() throws Exception
    {
        Answer answer = call("POST", "token", CLIENT, "grant_type", "client_credentials");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertEquals("Bearer", answer.json().get("token_type").asText());
        assertTrue(answer.json().get("access_token").asText().length() > 40);
    }

    @Test
    void introspectionReadsBackAnIssuedTokenAndRefusesAnAlteredOne() throws Exception
    {
        String token = passwordGrant().get("access_token").asText();
        JsonNode active = call("POST", "introspect", CLIENT, "token", token).json();
        assertTrue(active.get("active").asBoolean(), active.toString());
        assertEquals("alice", active.get("username").asText());
        assertEquals("demo-client", active.get("client_id").asText());

        char last = token.charAt(token.length() - 2);
        String altered = token.substring(0, token.length() - 2) + (last == 'A' ? 'B' : 'A') + token.charAt(token.length() - 1);
        assertTrue(!call("POST", "introspect", CLIENT, "token", altered).json().get("active").asBoolean());
    }

    @Test
    void refreshTokenOfAPasswordGrantGivesANewAccessToken() throws Exception
    {
        JsonNode refreshed = call("POST", "token", CLIENT, "grant_type", "refresh_token",
            "refresh_token", passwordGrant().get("refresh_token").asText()).json();
        assertTrue(refreshed.has("access_token"), refreshed.toString());
    }

    @Test
    void userInfoNamesTheUserOfTheAccessToken() throws Exception
    {
        Answer answer = call("GET", "userinfo", "Bearer " + passwordGrant().get("access_token").asText());
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertEquals("users-alice", answer.json().get("sub").asText());
    }

    @Test
    void authorizationRequestWithoutASessionShowsTheLoginPage() throws Exception
    {
        Answer answer = call("GET", "auth", null, "client_id", "demo-client", "response_type", "code",
            "redirect_uri", "http://localhost:8080/callback", "scope", "openid", "state", "s1");
        assertEquals("/jsp/login.jsp", answer.m_forward);
    }

    @Test
    void revocationTakesOnlyRefreshTokens() throws Exception
    {
        Answer answer = call("POST", "revoke", CLIENT, "token", passwordGrant().get("access_token").asText());
        assertEquals(400, answer.m_status);
        assertEquals("unsupported_token_type", answer.json().get("error").asText());
    }

    @Test
    void anUnknownClientIsRefused() throws Exception
    {
        Answer answer = call("POST", "token", "Basic " + Base64.getEncoder().encodeToString("nobody:x".getBytes(StandardCharsets.UTF_8)),
            "grant_type", "client_credentials");
        assertEquals(401, answer.m_status);
        assertEquals("invalid_client", answer.json().get("error").asText());
    }

    @Test
    void aWrongUserPasswordIsAnInvalidGrant() throws Exception
    {
        Answer answer = call("POST", "token", CLIENT, "grant_type", "password", "username", "alice", "password", "wrong");
        assertEquals(400, answer.m_status);
        assertEquals("invalid_grant", answer.json().get("error").asText());
    }
}
