/*
 * Starts the OSP framework inside the test JVM in two ways and drives its servlets without a
 * container. startContext and startService use a configuration folder the test writes and start a
 * TestContext directly. start copies the shipped configuration, writes a PKCS12 key store for
 * tenant t1 and starts through OSPServletContext. send builds dynamic-proxy request and response
 * objects whose unhandled methods fall through to answerFor, calls the servlet in SERVLETS picked
 * by the first path segment after BASE, and records status, headers, body and forward target in an
 * Answer. The external-context property that startContext sets is cleared only by stop.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.osp.framework.OSPContext;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.crypto.OSPKeyManager;
import internal.osp.framework.crypto.SelfSignedKeyPairFactory;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPMainServlet;
import internal.osp.framework.servlet.OSPMonitorServlet;
import internal.osp.framework.servlet.OSPServlet;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.framework.servlet.OSPSystemServlet;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.factor.PasswordFactor;
import internal.osp.servlet.RequestDispatcher;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletInputStream;
import internal.osp.servlet.http.Cookie;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;
import internal.osp.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The framework started in-process for the tests of the service: from the web application's
 * configuration, called through its main servlet with stand-ins of the container's objects, or
 * over a web application folder a test writes.
 */
public final class WebAppHarness
{
    /**
     * URLs passed to send must start with this prefix, because send strips it by length without
     * comparing it.
     */
    private static final String BASE = "http://localhost:8080/osp/";

    /** The servlets by the path they are mapped to. */
    private static final Map<String, OSPServlet> SERVLETS = Map.of("a", new OSPMainServlet(), "s", new OSPSystemServlet(),
        "m", new OSPMonitorServlet());

    private WebAppHarness()
    {
    }

    /** A response as the servlet wrote it, with the request attributes a page would read. */
    public static final class Answer
    {
        /**
         * Stays 200 unless the servlet calls setStatus or sendError, which both overwrite it with
         * their first argument.
         */
        public int m_status = 200;
        /**
         * Path last passed to getRequestDispatcher, or null when the servlet asked for none; a
         * later call overwrites an earlier one.
         */
        public String m_forward;
        /**
         * Serves as the attribute map of the request, its session and the request dispatcher
         * alike, so request and session attributes end up in this one map.
         */
        public final Map<String, Object> m_attributes = new HashMap<>();
        /**
         * Keys are lower-cased header names; setHeader and addHeader both replace, so only the
         * last value of a repeated header such as Set-Cookie is kept.
         */
        public final Map<String, String> m_headers = new HashMap<>();
        /**
         * Handed out by the response's getOutputStream, so it holds every byte the servlet wrote
         * once service returns.
         */
        public final ByteArrayOutputStream m_body = new ByteArrayOutputStream();

        /**
         * Parses the whole collected body with a new Jackson ObjectMapper; a body that is not JSON
         * makes readTree throw.
         */
        public JsonNode json() throws Exception
        {
            return new ObjectMapper().readTree(m_body.toByteArray());
        }
    }

    /** The framework's context over a web application folder of the test. */
    private static final class TestContext extends OSPContext
    {
        /**
         * WEB-INF folder returned unchanged by getWebInfDirectory.
         */
        private final File m_webInf;

        TestContext(File webInf)
        {
            m_webInf = webInf;
        }

        @Override
        public File getWebInfDirectory()
        {
            return m_webInf;
        }

        /**
         * A single context path, osp, matching the /osp that the servlet contexts and send report.
         */
        @Override
        public Collection<String> getWebAppContextPath()
        {
            return List.of("osp");
        }

        @Override
        public String getDeviceId()
        {
            return "device";
        }
    }

    /**
     * Starts the framework over a web application folder whose WEB-INF/conf/current the test has
     * written, with the external context in that folder (as the container's servlet context gives it).
     */
    public static OSPContext startContext(Path webApp)
    {
        // Set before the external context is resolved so that getExternalContextDir sees the
        // test's folder; it stays set until stop clears it, so every startContext needs a matching
        // stop.
        System.setProperty(ExternalResourcesSupportFactory.EXT_CONTEXT_PROPERTY, webApp.toString());
        // The servlet context passed here answers /osp for getContextPath and webApp/tmp as its
        // temp dir attribute; every other call gets answerFor's empty values.
        ExternalResourcesSupportFactory.getExternalContextDir(fake(ServletContext.class, Map.of("getContextPath", "/osp"),
            new HashMap<>(Map.of("jakarta.servlet.context.tempdir", webApp.resolve("tmp").toFile()))));
        // Built over webApp/WEB-INF, the folder under which startService and the tests write
        // conf/current.
        OSPContext context = new TestContext(webApp.resolve("WEB-INF").toFile());
        // The context is returned already started; callers hand it to stop when done.
        context.start();
        return context;
    }

    /**
     * Starts the framework as {@link #startContext(Path)} does over a written configuration of one
     * tenant, t1 on localhost:8080, with one service, idp, whose idpcfg.xml is the one given.
     */
    public static OSPContext startService(Path webApp, String idpConfig) throws Exception
    {
        Path current = webApp.resolve("WEB-INF/conf/current");
        // Creating t1/services also creates current and t1, so the three writes below need no
        // further folders.
        Files.createDirectories(current.resolve("t1/services"));
        Files.writeString(current.resolve("ospcfg.xml"), "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
            + "<cfgo:Reference type=\"tenant\" refId=\"t1\"/></cfgo:OSP>", StandardCharsets.UTF_8);
        Files.writeString(current.resolve("t1/tenantcfg.xml"), "<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t1\">"
            + "<cfgo:Reference type=\"service\" refId=\"idp\"/>"
            + "<cfgo:HTTPInterface id=\"main\" name=\"Main\" address=\"localhost\" port=\"8080\"/></cfgo:Tenant>", StandardCharsets.UTF_8);
        // The caller's document is written unchanged and in UTF-8; only ospcfg.xml and
        // tenantcfg.xml are fixed by this method.
        Files.writeString(current.resolve("t1/services/idpcfg.xml"), idpConfig, StandardCharsets.UTF_8);
        return startContext(webApp);
    }

    /** As the password login class does: the user found by name, then the password checked by the source. */
    public static <S extends IAuthenticationSourceHasSearch & IAuthenticationSourceHasAuthenticate> boolean login(S users,
            String name, String password) throws Exception
    {
        // Searches by name with a null first argument and false as the third; no match ends the
        // login with false before any password is checked.
        Collection<? extends NIDPPrincipal> found = users.searchUserByNameEx(null, name, false);
        if (found.isEmpty())
        {
            return false;
        }
        // Two or more matches fail the test through the assertion instead of returning false, so
        // names must be unique in the source.
        assertEquals(1, found.size());
        // The factor is closed by try-with-resources once authenticate returns or throws.
        try (PasswordFactor factor = new PasswordFactor(password))
        {
            // Checks the single principal found against the one password factor; the boolean
            // result is the login's result.
            return users.authenticate(null, found.iterator().next(), Collections.singleton(factor));
        }
    }

    /** Stops the framework that a test started (if it did) and clears the external context's folder. */
    public static void stop(OSPContext context)
    {
        // Accepts null so that clean-up can run even when the start threw before a context was
        // returned.
        if (null != context)
        {
            context.stop(true);
        }
        // Cleared whether or not a context was given, since startContext sets the property before
        // the framework starts.
        System.clearProperty(ExternalResourcesSupportFactory.EXT_CONTEXT_PROPERTY);
    }

    /**
     * Starts the framework as the container does, from a copy of the web application's configuration
     * in the folder given and the key store its build makes (the tenant's key pair and secret keys).
     *
     * @return the tenant's certificate
     */
    public static X509Certificate start(Path webApp) throws Exception
    {
        return start(webApp, UnaryOperator.identity());
    }

    /**
     * Starts the framework as {@link #start(Path)} does, with the identity service's configuration
     * (idpcfg.xml) changed by the test.
     */
    public static X509Certificate start(Path webApp, UnaryOperator<String> idpConfig) throws Exception
    {
        // Relative to the working directory, so the tests must run from a module folder that sits
        // beside webapp.
        Path conf = Paths.get("../webapp/src/main/webapp/WEB-INF/conf");
        Path copy = webApp.resolve("WEB-INF/conf");
        // Files.walk is closed by try-with-resources; only regular files are copied, and folders
        // are recreated as each file needs them.
        try (Stream<Path> files = Files.walk(conf))
        {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                Path target = copy.resolve(conf.relativize(file).toString());
                Files.createDirectories(target.getParent());
                // Files.copy without options throws when the target exists, so webApp must not
                // already hold these files; a fresh temporary folder per test meets this.
                Files.copy(file, target);
            }
        }
        // The copied shipped file is read, passed through the test's operator and written back
        // before the start, so the identity operator leaves it unchanged.
        Path idp = copy.resolve("current/t1/services/idpcfg.xml");
        Files.writeString(idp, idpConfig.apply(Files.readString(idp)));
        // One password protects the private-key entry and the whole key store file, and the key
        // manager gets it too.
        char[] pass = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) turns the new instance into an empty key store, which must happen
        // before any entry is set.
        keyStore.load(null, null);
        // A self-signed RSA key pair with subject CN=localhost, OU=t1, O=OSP; its certificate is
        // also what start returns.
        SelfSignedKeyPairFactory.KeyCertData pair = SelfSignedKeyPairFactory.getInstance()
            .generateKeyPair("CN=localhost, OU=t1, O=OSP", "RSA", 2048, "SHA256withRSA", 730, 0, false);
        // Stored under alias tenant with a chain of just its own certificate.
        keyStore.setKeyEntry("tenant", pair.getPrivateKey(), pass, new Certificate[] { pair.getCertificate() });
        // The key manager runs ROLLKEYS for t1 on the in-memory key store before it is stored, so
        // whatever the command adds goes into keys.p12 with the tenant entry.
        new OSPKeyManager("t1", keyStore, "keys.p12", new PasswordHolder(pass),
            EnumSet.of(CFGOKeyStore.KeyStoreUse.SIGNING, CFGOKeyStore.KeyStoreUse.ENCRYPTING), NullCommonLogger.INSTANCE)
            .execute(OSPKeyManager.Command.ROLLKEYS);
        // Written to current/t1/keys.p12, the same name given to the key manager, under the same
        // password.
        try (OutputStream out = Files.newOutputStream(copy.resolve("current/t1/keys.p12")))
        {
            keyStore.store(out, pass);
        }

        // Logging is set up before OSPServletContext is built, because the startup result is read
        // right after construction.
        OSPLogging.initialize(null);
        Map<String, Object> contextAttributes = new HashMap<>();
        contextAttributes.put("jakarta.servlet.context.tempdir", webApp.toFile());
        // Unlike startContext, this servlet context reports WEB-INF through getRealPath and uses
        // webApp itself as its temp dir.
        OSPContext context = new OSPServletContext(fake(ServletContext.class, Map.of("getRealPath",
            webApp.resolve("WEB-INF").toString(), "getContextPath", "/osp"), contextAttributes), null);
        // A failed start shows up in getStartupException instead of being thrown, so this
        // assertion turns it into a test failure.
        assertNull(context.getStartupException());
        return pair.getCertificate();
    }

    /**
     * Sends a request to a URL under http://localhost:8080/osp/a, /s or /m (its query joins the parameters, which
     * are a form unless the method is GET) with an Authorization header and a SOAP body (or none) and the
     * cookies of a jar, which then holds the cookies the answer sets.
     */
    public static Answer send(String method, String url, String authorization, String soap, Map<String, String> cookies,
        String... params) throws Exception
    {
        // Query parameters are read first; the name and value pairs in params then add to them or
        // replace them by name, each name holding a single value.
        Map<String, String[]> parameters = new HashMap<>();
        // Split at the first question mark only, so any later one stays part of the query.
        String[] urlParts = url.split("\\?", 2);
        StringBuilder query = new StringBuilder(urlParts.length > 1 ? urlParts[1] : "");
        // Pairs without an equals sign, including the empty string of an absent query, are
        // skipped; values are URL-decoded as UTF-8 but names are kept as written.
        for (String pair : query.toString().split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
            {
                parameters.put(nameValue[0], new String[] { URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) });
            }
        }
        // params must alternate name and value; an odd count makes params[i + 1] throw.
        for (int i = 0; i < params.length; i += 2)
        {
            parameters.put(params[i], new String[] { params[i + 1] });
            // For GET each extra pair is also appended, URL-encoded, to the query string, so
            // getQueryString agrees with the parameter map; for example GET a?x=1 with y and "a b"
            // gives x=1&y=a+b. Other methods keep the pairs only in the map, as a form body would
            // supply them.
            if ("GET".equals(method))
            {
                query.append(query.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
        }
        // Names are stored lower-case and looked up lower-cased, so getHeader ignores case;
        // Authorization is the only header ever set.
        Map<String, String> headers = new HashMap<>();
        if (authorization != null)
        {
            headers.put("authorization", authorization);
        }
        Answer answer = new Answer();
        Map<String, Object> attributes = answer.m_attributes;
        String servletPath = urlParts[0].substring(BASE.length()).split("/", 2)[0];
        String pathInfo = urlParts[0].substring(BASE.length() + servletPath.length());
        // A null soap gives an empty body, so getContentLength reports 0 and the input stream is
        // at its end at once.
        ByteArrayInputStream content = new ByteArrayInputStream(soap == null ? new byte[0] : soap.getBytes(StandardCharsets.UTF_8));
        // Calls on the dispatcher go to answerFor and do nothing; the forward target is captured
        // when getRequestDispatcher is called.
        RequestDispatcher dispatcher = fake(RequestDispatcher.class, Map.of(), attributes);
        // Fixed answers by method name for the request proxy, looked up by answerFor after the
        // attribute methods.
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
        request.put("getServletPath", "/" + servletPath);
        request.put("getPathInfo", pathInfo);
        request.put("getRequestURI", "/osp/" + servletPath + pathInfo);
        request.put("getRequestURL", new StringBuffer(urlParts[0]));
        // Null, not an empty string, when neither the URL nor GET parameters give a query.
        request.put("getQueryString", query.length() > 0 ? query.toString() : null);
        // SOAP 1.1 (the SAML SOAP binding) travels as text/xml, SOAP 1.2 as application/soap+xml.
        request.put("getContentType", soap != null ? (soap.contains("http://schemas.xmlsoap.org/soap/envelope/") ? "text/xml; charset=UTF-8"
            : "application/soap+xml; charset=UTF-8") : "POST".equals(method) ? "application/x-www-form-urlencoded" : null);
        // Taken before anything is read, so it is the full body length in bytes.
        request.put("getContentLength", content.available());
        request.put("getCharacterEncoding", "UTF-8");
        request.put("getLocale", Locale.US);
        request.put("getLocales", Collections.enumeration(List.of(Locale.US)));
        request.put("getParameterMap", parameters);
        // Each of these enumerations is created once and returned on every call, so it can be
        // walked only once per request.
        request.put("getParameterNames", Collections.enumeration(parameters.keySet()));
        request.put("getHeaderNames", Collections.enumeration(headers.keySet()));
        // Every getSession call returns the same session with id session-1, whose attributes are
        // the request's map.
        request.put("getSession", fake(HttpSession.class, Map.of("getId", "session-1"), attributes));
        // An empty jar gives null rather than an empty array.
        request.put("getCookies", cookies.isEmpty() ? null : cookies.entrySet().stream()
            .map(c -> new Cookie(c.getKey(), c.getValue())).toArray(Cookie[]::new));
        // Reads the same stream whose length getContentLength reported; isFinished turns true once
        // it is drained.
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
        // Methods whose answer depends on their argument are handled here; everything else goes by
        // name to answerFor over the request map and the answer's attributes.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(WebAppHarness.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) ->
            {
                switch (m.getName())
                {
                    case "getParameter":
                        // Returns the first value only; every value built above has exactly one
                        // element.
                        return parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
                    case "getParameterValues":
                        return parameters.get(a[0]);
                    case "getHeader":
                        return headers.get(((String) a[0]).toLowerCase(Locale.ROOT));
                    case "getHeaders":
                        String header = headers.get(((String) a[0]).toLowerCase(Locale.ROOT));
                        return Collections.enumeration(header == null ? List.of() : List.of(header));
                    // Records the path and returns the same dispatcher whatever path is asked for.
                    case "getRequestDispatcher":
                        answer.m_forward = (String) a[0];
                        return dispatcher;
                    default:
                        return answerFor(m, request, attributes, a);
                }
            });
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(WebAppHarness.class.getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (p, m, a) ->
            {
                switch (m.getName())
                {
                    // sendError with a message also lands here; the message is dropped and only
                    // the code kept.
                    case "setStatus":
                    case "sendError":
                        answer.m_status = (Integer) a[0];
                        return null;
                    case "setHeader":
                    case "addHeader":
                        answer.m_headers.put(((String) a[0]).toLowerCase(Locale.ROOT), (String) a[1]);
                        // The text before the first semicolon is the name=value part when the
                        // header is a cookie.
                        String cookie = ((String) a[1]).split(";", 2)[0];
                        if ("set-cookie".equalsIgnoreCase((String) a[0]))
                        {
                            // A Set-Cookie header containing Max-Age=0 removes that name from the
                            // jar; any other sets the name to the text after the first equals
                            // sign, so "SID=abc; Path=/" puts SID to abc.
                            if (((String) a[1]).contains("Max-Age=0"))
                            {
                                cookies.remove(cookie.substring(0, cookie.indexOf('=')));
                            }
                            else
                            {
                                cookies.put(cookie.substring(0, cookie.indexOf('=')), cookie.substring(cookie.indexOf('=') + 1));
                            }
                        }
                        return null;
                    case "getHeader":
                        return answer.m_headers.get(((String) a[0]).toLowerCase(Locale.ROOT));
                    case "containsHeader":
                        return answer.m_headers.containsKey(((String) a[0]).toLowerCase(Locale.ROOT));
                    // Hands out Answer.m_body so everything the servlet writes can be read back
                    // after service returns.
                    case "getOutputStream":
                        return answer.m_body;
                    default:
                        // Any other response method gets the empty value of its return type, such
                        // as false for isCommitted.
                        return answerFor(m, Map.of(), new HashMap<>(), a);
                }
            });
        // The servlet chosen by the first path segment handles the request on this thread, and the
        // Answer is returned after it finishes.
        SERVLETS.get(servletPath).service(req, resp);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> values, Map<String, Object> attributes)
    {
        // Every call on the proxy goes to answerFor: attribute methods to the map given, other
        // names to the fixed values, the rest to empty defaults.
        return (T) Proxy.newProxyInstance(WebAppHarness.class.getClassLoader(), new Class<?>[] { type },
            (p, m, a) -> answerFor(m, values, attributes, a));
    }

    /** A fixed value, an attribute, or the empty value of the method's return type. */
    private static Object answerFor(java.lang.reflect.Method m, Map<String, Object> values, Map<String, Object> attributes, Object[] a)
    {
        // Attribute methods are matched by name before the fixed values, so a values entry with
        // one of these names is never consulted.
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
                // Matched by method name alone, so all overloads share one answer; containsKey
                // lets a stored null, as getQueryString or getCookies can hold, win over the
                // defaults.
                if (values.containsKey(m.getName()))
                {
                    return values.get(m.getName());
                }
        }
        // Defaults for unlisted methods: false for boolean, zero for int or long, an empty
        // enumeration, an empty array of the component type, and null for void and every other
        // type.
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
}
