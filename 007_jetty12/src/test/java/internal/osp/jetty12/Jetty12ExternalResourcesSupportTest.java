/*
 * Tests the Jetty 12 support through TestSupport, which replaces the web application context with
 * an adapter over a field-held base resource and a plain Server. The tests cover four things.
 * External directories are overlaid into a ResourceManifold that is served before the web
 * application. A leading tenant segment is dropped when the full path matches nothing. The conf
 * and log directories are found under jetty.base and jetty.home. Server connectors are reported as
 * container interfaces. The servlet registrations and the common class loader are stubbed to null
 * because none of the tests use them.
 */
package internal.osp.jetty12;

import static org.junit.jupiter.api.Assertions.*;

import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.servlet.ExternalResourcesSupport.ResourceDescriptor;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletRegistration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Jetty12ExternalResourcesSupportTest {

    /** The Jetty 12 support over a web application's base resource and server, as an ee binding hands them. */
    static class TestSupport extends Jetty12ExternalResourcesSupport {
        /**
         * setBaseResource writes here, so after processServletConfig the tests read the base the
         * support installed.
         */
        Resource m_base;
        final Server m_server = new Server();

        TestSupport(Path webApp) {
            m_base = ResourceFactory.root().newResource(webApp);
        }

        @Override
        protected WebAppContextAdapter getWebAppContext() {
            return new WebAppContextAdapter() {
                public Resource getBaseResource() {
                    return m_base;
                }

                public void setBaseResource(Resource base) {
                    m_base = base;
                }

                // Aliases are ignored, so no test depends on them.
                public void setResourceAlias(String alias, String resource) {
                }

                public Server getServer() {
                    return m_server;
                }
            };
        }

        public ServletRegistration.Dynamic registerDefaultServlet(String name, ServletContext context,
                Collection<? extends ResourceDescriptor> paths) {
            // Not exercised by these tests; null is enough for the abstract contract.
            return null;
        }

        public ServletRegistration.Dynamic registerJspServlet(String name, ServletContext context,
                Collection<? extends ResourceDescriptor> paths) {
            return null;
        }

        public ClassLoader getCommonClassLoader() {
            return null;
        }
    }

    private static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private static String read(Resource resource) throws Exception {
        return Files.readString(resource.getPath(), StandardCharsets.UTF_8);
    }

    /** The web application (index.html, style.css), an external root directory and one for the "custom" prefix. */
    private static TestSupport overlaid(Path dir) throws Exception {
        write(dir.resolve("webapp/index.html"), "app");
        write(dir.resolve("webapp/style.css"), "app");
        write(dir.resolve("ext/style.css"), "ext");
        write(dir.resolve("custom/c.css"), "custom");
        TestSupport support = new TestSupport(dir.resolve("webapp"));
        // Two descriptors: the empty prefix overlays ext on the root, and "custom" serves the
        // custom directory under /custom.
        support.processServletConfig(null, List.of(
                new ResourceDescriptor("", List.of(dir.resolve("ext").toFile())),
                new ResourceDescriptor("custom", List.of(dir.resolve("custom").toFile()))));
        return support;
    }

    @Test
    void externalDirectoriesAreServedBeforeTheWebApplicationUnderTheirPrefix(@TempDir Path dir) throws Exception {
        TestSupport support = overlaid(dir);
        Resource base = support.m_base;
        // The support has replaced the plain directory resource with a manifold.
        assertInstanceOf(ResourceManifold.class, base);

        // ext/style.css shadows webapp/style.css, while index.html exists only in the web
        // application.
        assertEquals("ext", read(base.resolve("/style.css")));
        assertEquals("app", read(base.resolve("/index.html")));
        assertEquals("custom", read(base.resolve("/custom/c.css")));
        // c.css lives only under the "custom" prefix, so the root lookup finds nothing.
        assertNull(base.resolve("/c.css"));
        // the prefix alone names the prefixed directory itself
        assertTrue(base.resolve("/custom").isDirectory());

        // the JSP servlet's call after the default servlet's reuses the manifold
        support.processServletConfig(null, List.of(new ResourceDescriptor("", List.of(dir.resolve("ext").toFile()))));
        // Identity check: wrapping the existing manifold in a new one would fail here.
        assertSame(base, support.m_base);
    }

    @Test
    void aLeadingTenantSegmentIsDroppedWhenNothingMatchesTheFullPath(@TempDir Path dir) throws Exception {
        // The tenant with id t1 is the only one the context below knows.
        OSPTenant tenant = new OSPTenant(new CFGOOSP.TenantConfig(null, null, null, new CFGOTenant("t1", "T1")));
        // The instance is not assigned. What matters is its getTenant override, which answers only
        // for t1.
        new OSPContext() {
            public File getWebInfDirectory() {
                return dir.toFile();
            }

            public Collection<String> getWebAppContextPath() {
                return List.of("osp");
            }

            public String getDeviceId() {
                return "device";
            }

            @Override
            public OSPTenant getTenant(String id) {
                return "t1".equals(id) ? tenant : null;
            }
        };
        Resource base = overlaid(dir).m_base;

        // /t1/style.css matches nothing as a whole, t1 is a known tenant, so the segment is
        // dropped and /style.css resolves to ext. For t2, getTenant returns null, so nothing is
        // dropped and the lookup fails.
        assertEquals("ext", read(base.resolve("/t1/style.css")));
        assertNull(base.resolve("/t2/style.css"));
    }

    @Test
    void theConfAndLogDirectoriesComeFromJettyBaseThenJettyHome(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("base/etc"));
        Files.createDirectories(dir.resolve("home/logs"));
        // Saves both properties so the finally block can restore them. A null value means the
        // property was unset and is cleared, since System.setProperty rejects null values.
        Map<String, String> saved = new TreeMap<>();
        for (String name : List.of("jetty.base", "jetty.home")) {
            saved.put(name, System.getProperty(name));
        }
        System.setProperty("jetty.base", dir.resolve("base").toString());
        System.setProperty("jetty.home", dir.resolve("home").toString());
        try {
            TestSupport support = new TestSupport(dir);
            // Only base has etc and only home has logs, so the conf directory comes from
            // jetty.base and the log directory falls through to jetty.home.
            assertEquals(dir.resolve("base/etc").toFile(), support.getConfDir());
            assertEquals(dir.resolve("home/logs").toFile(), support.getLogDir());
        }
        finally {
            saved.forEach((name, value) -> {
                if (value == null) {
                    System.clearProperty(name);
                }
                else {
                    System.setProperty(name, value);
                }
            });
        }
    }

    @Test
    void eachHttpConnectorIsAnInterfaceSecureOnlyWhenItSpeaksTls(@TempDir Path dir) {
        TestSupport support = new TestSupport(dir);
        // The TLS connector gets an SslContextFactory and the plain one does not. That difference
        // alone decides https versus http below.
        ServerConnector tls = new ServerConnector(support.m_server, new SslContextFactory.Server());
        tls.setHost("127.0.0.1");
        tls.setPort(18443);
        ServerConnector plain = new ServerConnector(support.m_server);
        plain.setHost("127.0.0.1");
        plain.setPort(18080);
        support.m_server.addConnector(tls);
        support.m_server.addConnector(plain);

        // Each interface is reduced to "scheme displayName". The expected order follows the order
        // the connectors were added, TLS first.
        List<String> found = support.getContainerInterfaces(null).stream()
                .map(i -> i.getScheme() + " " + i.getDisplayName()).toList();
        assertEquals(List.of("https Auto-configured from Jetty connector: 127.0.0.1:18443",
                "http Auto-configured from Jetty connector: 127.0.0.1:18080"), found);
    }
}
