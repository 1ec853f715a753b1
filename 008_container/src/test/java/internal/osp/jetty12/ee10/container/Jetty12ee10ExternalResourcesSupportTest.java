/*
 * Checks the ee10 external resources support on a web application context that is never started.
 * The first test runs the factory inside that context and checks that it picks the ee10 support.
 * It also checks that the Jetty 12 plugin gives nothing for a Jetty 11 context, and that the
 * support overlays an external directory onto the base resource. The second test registers the
 * default and JSP servlets and checks their holder classes and exact init parameters.
 */
package internal.osp.jetty12.ee10.container;

import static org.junit.jupiter.api.Assertions.*;

import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupport.ResourceDescriptor;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.jasper.container.OSPJspServlet;
import internal.osp.jetty12.container.Jetty12Plugin;
import internal.osp.servlet.ServletContext;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Jetty12ee10ExternalResourcesSupportTest {

    @Test
    void theFrameworkFindsTheEe10SupportWhichOverlaysTheCurrentWebApplication(@TempDir Path dir) throws Exception {
        // The webapp directory stays empty and style.css exists only under ext, so the file can be
        // resolved from the base resource only through the overlay.
        Files.createDirectories(dir.resolve("webapp"));
        Files.writeString(Files.createDirectories(dir.resolve("ext")).resolve("style.css"), "ext");
        WebAppContext webApp = new WebAppContext();
        webApp.setServer(new Server());
        webApp.setBaseResource(ResourceFactory.root().newResource(dir.resolve("webapp")));
        ServletContext context = ServletContext.wrap(webApp.getServletContext());

        AtomicReference<ExternalResourcesSupport> found = new AtomicReference<>();
        // The lookup runs inside the context's run call, so this web app is the current context
        // while the factory chooses the support.
        webApp.getContext().run(() -> found.set(ExternalResourcesSupportFactory.getInstance(context)));
        assertInstanceOf(Jetty12ee10ExternalResourcesSupport.class, found.get());
        // The proxy answers every method with the same string, so any String getter the plugin
        // reads reports a Jetty 11 server.
        jakarta.servlet.ServletContext jetty11 = (jakarta.servlet.ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {jakarta.servlet.ServletContext.class}, (proxy, method, args) -> "jetty/11.0.26");
        assertNull(new Jetty12Plugin().getPlugin(ServletContext.wrap(jetty11)));

        // An empty path with the ext directory maps ext onto the root, so "/style.css" resolves to
        // ext/style.css and reads "ext"; the servlet config is null here.
        found.get().processServletConfig(null, List.of(new ResourceDescriptor("", List.of(dir.resolve("ext").toFile()))));
        assertEquals("ext", Files.readString(webApp.getBaseResource().resolve("/style.css").getPath()));
    }

    @Test
    void theDefaultAndJspServletsAreRegisteredWithoutListingsOrForking() {
        WebAppContext webApp = new WebAppContext();
        ServletContext context = ServletContext.wrap(webApp.getServletContext());
        Jetty12ee10ExternalResourcesSupport support = new Jetty12ee10ExternalResourcesSupport();

        // Empty descriptor lists keep this test to the registration alone, with no overlay.
        support.registerDefaultServlet("OSPDefault", context, List.of());
        support.registerJspServlet("osp-jsp", context, List.of());

        ServletHolder files = webApp.getServletHandler().getServlet("OSPDefault");
        ServletHolder jsps = webApp.getServletHandler().getServlet("osp-jsp");
        assertEquals(JettyDefaultServlet.class, files.getHeldClass());
        // dirAllowed set to "false" is what turns off directory listings.
        assertEquals("false", files.getInitParameter("dirAllowed"));
        assertEquals(OSPJspServlet.class, jsps.getHeldClass());
        // Map.of equality proves that fork and xpoweredBy are the only init parameters, both
        // "false".
        assertEquals(Map.of("fork", "false", "xpoweredBy", "false"), jsps.getInitParameters());
    }
}
