/*
 * Checks who the System entry point admits: a top-level configuration with that entry point closed
 * is written, the shipped tenant and identity service files are copied beside it, and the
 * framework is started through WebAppHarness.startContext. Each request to /osp/s/health is built
 * from two interface proxies and sent straight to a new OSPSystemServlet, and only the resulting
 * status is compared. The AfterEach stops the context and clears the external-context property
 * that startContext set.
 */
package internal.osp.oidp.service.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import internal.osp.framework.OSPContext;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPSystemServlet;
import internal.osp.oidp.service.WebAppHarness;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The closed System entry point of the shipped configuration: /s/health answers the administrator
 * alice (HTTP Basic, by the identity service's role assignment) and refuses bob and anonymous
 * requests.
 */
class SystemHealthAccessTest
{
    /**
     * Relative to the working directory, so the test runs from a module folder beside webapp.
     */
    private static final Path CURRENT = Path.of("../webapp/src/main/webapp/WEB-INF/conf/current");

    @TempDir
    Path m_webApp;

    private OSPContext m_context;

    @AfterEach
    void stop()
    {
        m_context.stop(true);
        System.clearProperty(ExternalResourcesSupportFactory.EXT_CONTEXT_PROPERTY);
    }

    /** Answers /osp/s/health with the Authorization header given (or none) and returns its status. */
    private static int health(String authorization) throws Exception
    {
        // A one-element array so that the response lambda can write the status; it stays 200
        // unless setStatus or sendError is called.
        int[] status = { 200 };
        HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> switch (name)
        {
            // Matched only on the exact name Authorization, so a lookup in any other case finds no
            // header.
            case "getHeader" -> "Authorization".equals(args[0]) ? authorization : null;
            case "getHeaderNames" -> Collections.emptyEnumeration();
            case "getMethod" -> "GET";
            case "getPathInfo" -> "/health";
            case "getRequestURI" -> "/osp/s/health";
            case "getContextPath" -> "/osp";
            case "getServletPath" -> "/s";
            case "getScheme" -> "http";
            case "getServerName" -> "localhost";
            case "getServerPort" -> 8080;
            case "getLocale" -> Locale.ENGLISH;
            default -> null;
        });
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> switch (name)
        {
            // The assignment's value is the lambda's result too; for these void methods the proxy
            // passes it on and the caller ignores it.
            case "setStatus", "sendError" -> status[0] = (Integer) args[0];
            case "getOutputStream" -> body;
            // Reports the response committed once anything has been written to the body.
            case "isCommitted" -> body.size() > 0;
            default -> null;
        });
        new OSPSystemServlet().service(request, response);
        return status[0];
    }

    /** An object of the interface whose methods give the answer's value (or the type's default). */
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer)
    {
        // Non-null answers, and any answer for an object or void method, pass through unchanged; a
        // null for a primitive return is replaced because unboxing null would throw, so
        // getServerPort gives 8080 while an unlisted int method gives 0.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            Object value = answer.apply(method.getName(), args);
            Class<?> returned = method.getReturnType();
            if (value != null || !returned.isPrimitive() || returned == void.class)
            {
                return value;
            }
            // boolean gets false, long gets 0L and every other primitive an Integer 0.
            return returned == boolean.class ? Boolean.FALSE : returned == long.class ? (Object) 0L : (Object) 0;
        }));
    }

    private static String basic(String user, String password)
    {
        // For alice and alice-password this is "Basic " followed by the Base64 of
        // alice:alice-password in UTF-8.
        return "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theSystemEntryPointAdmitsAnAdministratorAndRefusesOthers() throws Exception
    {
        // The shipped tenant and identity service, started without the container.
        Path current = m_webApp.resolve("WEB-INF/conf/current");
        Files.createDirectories(current.resolve("t1/services"));
        // Written here instead of copied, so that the System entry point is closed for this test.
        Files.writeString(current.resolve("ospcfg.xml"), "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
                + "<cfgo:Reference type=\"tenant\" refId=\"t1\"/><cfgo:EntryPoint name=\"System\" access=\"closed\"/></cfgo:OSP>");
        for (String file : List.of("t1/tenantcfg.xml", "t1/services/idpcfg.xml", "t1/services/idp2cfg.xml", "t1/services/users.csv"))
        {
            // Files.copy throws when a shipped file is missing, which fails the test before the
            // framework starts.
            Files.copy(CURRENT.resolve(file), current.resolve(file));
        }
        m_context = WebAppHarness.startContext(m_webApp);

        // alice with her password gets 200; bob authenticates but gets 403; a wrong password for
        // alice and a missing header both get 401.
        assertEquals(200, health(basic("alice", "alice-password")));
        assertEquals(403, health(basic("bob", "bob-password")));
        assertEquals(401, health(basic("alice", "bob-password")));
        assertEquals(401, health(null));
    }
}
