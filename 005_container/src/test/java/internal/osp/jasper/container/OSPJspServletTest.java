/*
 * Checks OSPJspServlet.init end to end. The descriptors given to the constructor must reach the
 * container support's processServletConfig. Jasper's own init must run with the OSP system class
 * loader as context loader, and the caller's loader must be back in place afterwards. The servlet
 * context and config are dynamic proxies that answer only the calls listed in their handlers and
 * return null for all others. Plugin is a ContainerPlugin whose support proxy records what it is
 * handed.
 */
package internal.osp.jasper.container;

import static org.junit.jupiter.api.Assertions.*;

import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.servlet.ContainerPlugin;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupport.ResourceDescriptor;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.servlet.ServletContext;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletConfig;

import org.apache.jasper.compiler.JspRuntimeContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OSPJspServletTest {

    /** A container support that records the resource directories it is asked to serve. */
    public static class Plugin implements ContainerPlugin {
        /**
         * Static, so the test can read what the proxy captured without holding the plugin
         * instance. The value stays set across tests.
         */
        static Collection<?> s_processed;

        public ExternalResourcesSupport getPlugin(ServletContext context) {
            return (ExternalResourcesSupport) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ExternalResourcesSupport.class}, (proxy, method, args) -> {
                        // Only processServletConfig is handled. It records its second argument,
                        // the resource descriptors, and returns the config it was given unchanged,
                        // so init goes on with the original config. Every other method returns
                        // null.
                        if (method.getName().equals("processServletConfig")) {
                            s_processed = (Collection<?>) args[1];
                            return args[0];
                        }
                        return null;
                    });
        }
    }

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(OSPJspServletTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    void jasperStartsUnderTheOSPClassLoaderAfterTheSupportProcessedItsConfig(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("WEB-INF"));
        // getRealPath maps "/x" to dir/x by dropping the leading slash, the tempdir attribute
        // answers with dir itself, and init parameter names are empty. This gives Jasper a working
        // directory inside the temporary folder.
        javax.servlet.ServletContext context = proxy(javax.servlet.ServletContext.class, (p, method, args) ->
                method.getName().equals("getRealPath") ? dir.resolve(((String) args[0]).substring(1)).toString()
              : method.getName().equals("getAttribute") && "javax.servlet.context.tempdir".equals(args[0]) ? dir.toFile()
              : method.getName().equals("getInitParameterNames") ? Collections.emptyEnumeration() : null);
        // init looks the context up through OSPContext.getOSPContext() and casts it to
        // OSPServletContext, so one has to be built before init runs.
        new OSPServletContext(ServletContext.wrap(context), null);
        ServletConfig config = proxy(ServletConfig.class, (p, method, args) ->
                method.getName().equals("getServletContext") ? context
              : method.getName().equals("getServletName") ? "osp-jsp"
              : method.getName().equals("getInitParameterNames") ? Collections.emptyEnumeration() : null);
        List<ResourceDescriptor> descriptors = List.of(new ResourceDescriptor("", List.of(dir.toFile())));
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        // A fresh, empty loader that is distinct from every other loader, so assertSame below
        // proves it was restored and not merely left similar.
        ClassLoader caller = new URLClassLoader(new URL[0]);
        Thread.currentThread().setContextClassLoader(caller);
        OSPJspServlet servlet = new OSPJspServlet(descriptors);
        try {
            servlet.init(config);
            assertSame(caller, Thread.currentThread().getContextClassLoader());
        }
        finally {
            // Restores the test thread's loader even when init or the assertion fails, so later
            // tests do not inherit the empty loader.
            Thread.currentThread().setContextClassLoader(saved);
        }

        // Identity check: the exact list object passed to the constructor must have reached the
        // support.
        assertSame(descriptors, Plugin.s_processed);
        // rctxt is a private field of JspServlet, read by reflection. Its runtime context's parent
        // loader shows which context loader was active during super.init.
        Field runtime = org.apache.jasper.servlet.JspServlet.class.getDeclaredField("rctxt");
        runtime.setAccessible(true);
        assertSame(OSPConfigurationCache.getOSPSystemClassLoader(),
                ((JspRuntimeContext) runtime.get(servlet)).getParentClassLoader());
    }
}
