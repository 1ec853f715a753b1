/*
 * Tests the version-independent parts of TomcatPluginBase: finding the conf and log directories
 * under catalina.base, reading the client certificate chain from a request attribute, building
 * mount points from a context root and a directory name, and accepting only four-part server
 * version numbers. TestSupport fills in the abstract methods with trivial results so only the base
 * logic runs.
 */
package internal.osp.tomcat.container.common;

import static org.junit.jupiter.api.Assertions.*;

import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.servlet.ExternalResourcesSupport.ResourceDescriptor;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatPluginBaseTest {

    /** The shared Tomcat support without the parts each Tomcat version adds. */
    static class TestSupport extends TomcatPluginBase {
        public ServletConfig processServletConfig(ServletConfig config, Collection<? extends ResourceDescriptor> paths) {
            return config;
        }

        public ServletRegistration.Dynamic registerDefaultServlet(String name, ServletContext context,
                Collection<? extends ResourceDescriptor> paths) {
            return null;
        }

        public ServletRegistration.Dynamic registerJspServlet(String name, ServletContext context,
                Collection<? extends ResourceDescriptor> paths) {
            return null;
        }

        public Collection<? extends CFGOHTTPInterface> getContainerInterfaces(ServletContext context) {
            return List.of();
        }

        public void reloadWebappContext(ContextReloadParameters params) {
        }
    }

    @Test
    void theConfAndLogDirectoriesAreThoseOfCatalinaBaseThatExist(@TempDir Path dir) throws Exception {
        // Only conf is created, so getConfDir finds it while getLogDir returns null for the
        // missing log directory.
        Files.createDirectories(dir.resolve("conf"));
        // The property is JVM-wide, so the previous value is restored in finally, or cleared when
        // there was none.
        String saved = System.getProperty("catalina.base");
        System.setProperty("catalina.base", dir.toString());
        try {
            assertEquals(dir.resolve("conf").toFile(), new TestSupport().getConfDir());
            assertNull(new TestSupport().getLogDir());
        }
        finally {
            if (saved == null) {
                System.clearProperty("catalina.base");
            }
            else {
                System.setProperty("catalina.base", saved);
            }
        }
    }

    @Test
    void theClientCertificatesAreTheOnesTomcatPutOnTheRequest() {
        X509Certificate[] chain = new X509Certificate[0];
        // The proxy answers any call whose first argument is Tomcat's client certificate request
        // attribute with the chain, and gives null otherwise; assertSame then checks that the very
        // array is returned.
        jakarta.servlet.http.HttpServletRequest request = (jakarta.servlet.http.HttpServletRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {jakarta.servlet.http.HttpServletRequest.class},
                (proxy, method, args) -> "org.apache.coyote.request.X509Certificate".equals(args[0]) ? chain : null);
        assertSame(chain, new TestSupport().getTLSClientCertificates(HttpServletRequest.wrap(request)));
    }

    @Test
    void aMountPointIsTheContextRootThenTheDirectoryName() {
        // Slashes around the root are dropped and an empty root adds nothing: "" with img gives
        // /img, while custom and /custom/ both give /custom/img.
        assertEquals("/img", TomcatPluginBase.buildMountPoint(new ResourceDescriptor("", List.of()), "img"));
        assertEquals("/custom/img", TomcatPluginBase.buildMountPoint(new ResourceDescriptor("custom", List.of()), "img"));
        assertEquals("/custom/img", TomcatPluginBase.buildMountPoint(new ResourceDescriptor("/custom/", List.of()), "img"));
    }

    @Test
    void onlyAFourPartVersionIsAServerNumber() {
        // A four-part string is valid and its first part is the major number, 10 here; the
        // three-part 10.1.48 is rejected.
        TomcatPluginBase.ServerNumber number = new TomcatPluginBase.ServerNumber("10.1.48.0");
        assertTrue(number.isValid());
        assertEquals(10, number.getMajor());
        assertFalse(new TomcatPluginBase.ServerNumber("10.1.48").isValid());
    }
}
