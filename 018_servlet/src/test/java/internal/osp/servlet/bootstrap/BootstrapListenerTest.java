/*
 * Tests BootstrapListener, which reads a listener class name from the context init parameter
 * PARAM_LISTENER and passes context events on to that class. The contexts are dynamic proxies
 * backed by maps. The tests cover javax and jakarta events, check that the named listener sees a
 * common context that unwraps to the very container object, and check that a missing or wrong
 * class fails the start.
 */
package internal.osp.servlet.bootstrap;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletContextEvent;
import internal.osp.servlet.ServletContextListener;

class BootstrapListenerTest {

    /** The delegate named by the context parameter; records the events it receives. */
    public static class RecordingListener implements ServletContextListener {
        static ServletContextEvent s_initialized;
        static ServletContextEvent s_destroyed;

        @Override
        public void contextInitialized(ServletContextEvent event) {
            s_initialized = event;
        }

        @Override
        public void contextDestroyed(ServletContextEvent event) {
            s_destroyed = event;
        }
    }

    /**
     * Proxies the given context interface so that getInitParameter reads params, setAttribute and
     * getAttribute use attrs, and every other method returns null. A method with a primitive
     * return type reaching this proxy would throw on that null.
     */
    private static <T> T context(Class<T> type, Map<String, String> params, Map<String, Object> attrs) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            switch (m.getName()) {
                case "getInitParameter": return params.get((String) a[0]);
                case "setAttribute": attrs.put((String) a[0], a[1]); return null;
                case "getAttribute": return attrs.get((String) a[0]);
                default: return null;
            }
        }));
    }

    @Test
    void javaxEventsReachTheNamedListenerThroughTheCommonLayer() {
        Map<String, Object> attrs = new HashMap<>();
        javax.servlet.ServletContext real = context(javax.servlet.ServletContext.class,
                Map.of(BootstrapListener.PARAM_LISTENER, RecordingListener.class.getName()), attrs);
        BootstrapListener listener = new BootstrapListener();

        listener.contextInitialized(new javax.servlet.ServletContextEvent(real));
        // Setting an attribute on the common context the listener received must land in the map
        // behind the javax proxy, which shows the adapter forwards to it.
        ServletContext wrapped = RecordingListener.s_initialized.getServletContext();
        wrapped.setAttribute("a", "b");
        assertEquals("b", attrs.get("a"));
        assertSame(real, ServletContext.unwrapForJavax(wrapped));

        listener.contextDestroyed(new javax.servlet.ServletContextEvent(real));
        assertNotNull(RecordingListener.s_destroyed);
    }

    @Test
    void jakartaEventsReachTheNamedListener() {
        jakarta.servlet.ServletContext real = context(jakarta.servlet.ServletContext.class,
                Map.of(BootstrapListener.PARAM_LISTENER, RecordingListener.class.getName()), new HashMap<>());
        new BootstrapListener().contextInitialized(new jakarta.servlet.ServletContextEvent(real));
        assertSame(real, ServletContext.unwrapForJakarta(RecordingListener.s_initialized.getServletContext()));
    }

    @Test
    void aMissingOrWrongListenerFailsTheStart() {
        BootstrapListener listener = new BootstrapListener();
        // The first context has no PARAM_LISTENER, so its lookup gives null. The second names
        // String, a class that exists but is not a listener. Both cases must end in
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> listener.contextInitialized(
                new javax.servlet.ServletContextEvent(context(javax.servlet.ServletContext.class, Map.of(), new HashMap<>()))));
        assertThrows(IllegalStateException.class, () -> listener.contextInitialized(
                new javax.servlet.ServletContextEvent(context(javax.servlet.ServletContext.class,
                        Map.of(BootstrapListener.PARAM_LISTENER, String.class.getName()), new HashMap<>()))));
    }
}
