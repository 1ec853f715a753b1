/*
 * Tests Tomcat10ExternalResourcesSupport, using real Tomcat resource classes for mounting and
 * proxied servlet interfaces elsewhere. The cases cover: discovery through the factory, and
 * Tomcat10Plugin refusing a 9.x version; mounting an external root ahead of the web application
 * without exposing WEB-INF; the init parameters given to the default and JSP servlets; and the
 * reload thread ending.
 */
package internal.osp.tomcat10.container;

import static org.junit.jupiter.api.Assertions.*;

import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupport.ResourceDescriptor;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.jasper.container.OSPJspServlet;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Tomcat10ExternalResourcesSupportTest {

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(Tomcat10ExternalResourcesSupportTest.class.getClassLoader(),
                new Class<?>[] {type}, handler));
    }

    /**
     * The proxy gives the same answer to every method, so a null answer suits only methods with
     * object return types.
     */
    private static <T> T answering(Class<T> type, Object answer) {
        return proxy(type, (p, method, args) -> answer);
    }

    @Test
    void theFrameworkFindsTheTomcat10SupportOnlyInTomcat10(@TempDir Path dir) {
        // Both system properties are JVM-wide, so the finally block clears them whatever the
        // outcome.
        System.setProperty("catalina.home", dir.toString());
        try {
            ExternalResourcesSupport found = ExternalResourcesSupportFactory.getInstance(
                    ServletContext.wrap(answering(jakarta.servlet.ServletContext.class, null)));
            assertInstanceOf(Tomcat10ExternalResourcesSupport.class, found);
            // A four-part 9.x server version makes Tomcat10Plugin return null.
            System.setProperty("internal.osp.container.plugin.server-version", "9.0.1.0");
            assertNull(new Tomcat10Plugin().getPlugin(null));
        }
        finally {
            System.clearProperty("catalina.home");
            System.clearProperty("internal.osp.container.plugin.server-version");
        }
    }

    @Test
    void eachSubdirectoryOfAnExternalRootIsMountedOnceBeforeTheWebApplication(@TempDir Path dir) throws Exception {
        // Both roots hold img/a.css with different text, so reading it shows which root wins; ext
        // also holds WEB-INF content that must stay hidden.
        write(dir.resolve("webapp/index.html"), "app");
        write(dir.resolve("webapp/img/a.css"), "app");
        write(dir.resolve("ext/img/a.css"), "ext");
        write(dir.resolve("ext/WEB-INF/secret.txt"), "secret");
        StandardContext context = new StandardContext();
        context.setName("/osp");
        context.setDocBase(dir.resolve("webapp").toString());
        StandardRoot root = new StandardRoot(context);
        root.start();
        // Every method of the config returns the same context proxy, and every method of that
        // proxy returns the StandardRoot, so any lookup the support makes reaches the root.
        ServletConfig config = ServletConfig.wrap(answering(jakarta.servlet.ServletConfig.class,
                answering(jakarta.servlet.ServletContext.class, root)));
        List<ResourceDescriptor> descriptors = List.of(new ResourceDescriptor("", List.of(dir.resolve("ext").toFile())));

        // Running twice with the same descriptors must still leave exactly one pre-resource set.
        new Tomcat10ExternalResourcesSupport().processServletConfig(config, descriptors);
        new Tomcat10ExternalResourcesSupport().processServletConfig(config, descriptors);

        assertEquals(1, root.getPreResources().length);
        // Tomcat searches pre-resources before the docBase, so the external a.css shadows the
        // app's copy, while index.html, found only in the app, still comes from the docBase.
        assertEquals("ext", new String(root.getResource("/img/a.css").getContent(), StandardCharsets.UTF_8));
        assertEquals("app", new String(root.getResource("/index.html").getContent(), StandardCharsets.UTF_8));
        assertFalse(root.getResource("/WEB-INF/secret.txt").exists());
    }

    @Test
    void theDefaultAndJspServletsAreRegisteredWithoutListingsOrForking() {
        Map<String, Object> added = new HashMap<>();
        Map<String, String> parameters = new HashMap<>();
        // The registration proxy treats every call as setInitParameter and records name and value.
        // The context proxy treats every call as addServlet and records the servlet by its name.
        jakarta.servlet.ServletRegistration.Dynamic registration = proxy(jakarta.servlet.ServletRegistration.Dynamic.class,
                (p, method, args) -> parameters.put((String) args[0], (String) args[1]) == null);
        jakarta.servlet.ServletContext context = proxy(jakarta.servlet.ServletContext.class,
                (p, method, args) -> added.put((String) args[0], args[1]) == null ? registration : null);

        new Tomcat10ExternalResourcesSupport().registerDefaultServlet("OSPDefault", ServletContext.wrap(context), List.of());
        new Tomcat10ExternalResourcesSupport().registerJspServlet("osp-jsp", ServletContext.wrap(context), List.of());

        assertInstanceOf(OSPDefaultServlet.class, added.get("OSPDefault"));
        assertInstanceOf(OSPJspServlet.class, added.get("osp-jsp"));
        assertEquals(Map.of("debug", "0", "listings", "false", "fork", "false", "xpoweredBy", "false"), parameters);
    }

    @Test
    void theReloadThreadEndsOnceTheScheduledReloadHasRun() throws Exception {
        // Threads already alive are recorded, so only new threads with the pool- prefix, the
        // default name from Executors thread factories, are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new Tomcat10ExternalResourcesSupport().reloadWebappContext(
                answering(ExternalResourcesSupport.ContextReloadParameters.class, 0L));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                // Each new pool thread gets up to ten seconds to end, and the failure message
                // names any that is still alive.
                thread.join(10000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }
}
