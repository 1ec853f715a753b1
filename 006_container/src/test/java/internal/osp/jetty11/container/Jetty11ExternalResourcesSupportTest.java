/*
 * Exercises the Jetty 11 external resources support inside a real WebAppContext. The factory must
 * pick it when called within the web app's scope, and the plugin must refuse a server that reports
 * Jetty 12. Its overlay of external directories must reshape the base resource, and its servlet
 * registration must set fixed init parameters. Files are written under a temporary directory with
 * short marker contents, so each read shows which directory served it.
 */
package internal.osp.jetty11.container;

import static org.junit.jupiter.api.Assertions.*;

import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupport.ResourceDescriptor;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.jasper.container.OSPJspServlet;
import internal.osp.servlet.ServletContext;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Jetty11ExternalResourcesSupportTest {

    /**
     * Creates the parent directories first, so nested paths such as custom/WEB-INF work.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private static String read(Resource resource) throws Exception {
        return Files.readString(resource.getFile().toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void theFrameworkFindsTheJetty11SupportWhichOverlaysTheWebApplication(@TempDir Path dir) throws Exception {
        write(dir.resolve("webapp/index.html"), "app");
        write(dir.resolve("webapp/style.css"), "app");
        write(dir.resolve("ext/style.css"), "ext");
        write(dir.resolve("custom/c.css"), "custom");
        write(dir.resolve("custom/WEB-INF/secret.txt"), "secret");
        WebAppContext webApp = new WebAppContext();
        webApp.setServer(new Server());
        webApp.setBaseResource(Resource.newResource(dir.resolve("webapp")));
        ServletContext context = ServletContext.wrap(webApp.getServletContext());

        AtomicReference<ExternalResourcesSupport> found = new AtomicReference<>();
        // getInstance runs inside webApp.handle, so it executes within the web application's
        // context scope rather than on a bare thread.
        webApp.handle(() -> found.set(ExternalResourcesSupportFactory.getInstance(context)));
        assertInstanceOf(Jetty11ExternalResourcesSupport.class, found.get());
        // Every method of this proxy returns "jetty/12.0.16", including getServerInfo, so
        // getPlugin must decline and return null.
        jakarta.servlet.ServletContext jetty12 = (jakarta.servlet.ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {jakarta.servlet.ServletContext.class}, (proxy, method, args) -> "jetty/12.0.16");
        assertNull(new Jetty11Plugin().getPlugin(ServletContext.wrap(jetty12)));

        // The config is null. The empty prefix maps ext onto the root, and the "custom" prefix
        // maps the custom directory under /custom.
        found.get().processServletConfig(null, List.of(
                new ResourceDescriptor("", List.of(dir.resolve("ext").toFile())),
                new ResourceDescriptor("custom", List.of(dir.resolve("custom").toFile()))));

        Resource base = webApp.getBaseResource();
        // style.css exists in both ext and webapp and resolves to ext, so external roots come
        // first. index.html exists only in webapp and still resolves there.
        assertEquals("ext", read(base.addPath("/style.css")));
        assertEquals("app", read(base.addPath("/index.html")));
        assertEquals("custom", read(base.addPath("/custom/c.css")));
        // WEB-INF under a prefixed directory is not exposed, even though the file exists on disk.
        assertNull(base.addPath("/custom/WEB-INF/secret.txt"));
        // A path that climbs with .. is rejected outright with an exception instead of being
        // normalised.
        assertThrows(MalformedURLException.class, () -> base.addPath("/custom/../custom/c.css"));
    }

    @Test
    void theDefaultAndJspServletsAreRegisteredWithoutListingsOrForking() {
        WebAppContext webApp = new WebAppContext();
        ServletContext context = ServletContext.wrap(webApp.getServletContext());
        AtomicReference<Jetty11ExternalResourcesSupport> support = new AtomicReference<>();
        // The support is constructed inside the web app's scope, as the factory would construct
        // it.
        webApp.handle(() -> support.set(new Jetty11ExternalResourcesSupport()));

        support.get().registerDefaultServlet("OSPDefault", context, List.of());
        support.get().registerJspServlet("osp-jsp", context, List.of());

        ServletHolder files = webApp.getServletHandler().getServlet("OSPDefault");
        ServletHolder jsps = webApp.getServletHandler().getServlet("osp-jsp");
        assertEquals(JettyDefaultServlet.class, files.getHeldClass());
        // Directory listings are switched off for the default servlet.
        assertEquals("false", files.getInitParameter("dirAllowed"));
        assertEquals(OSPJspServlet.class, jsps.getHeldClass());
        // The JSP init parameters must be exactly these two, so any extra parameter makes the
        // equality fail.
        assertEquals(Map.of("fork", "false", "xpoweredBy", "false"), jsps.getInitParameters());
    }
}
