/*
 * Container-registered listener that hands the real work to a class named in the context init
 * parameter "listener". It implements both the javax and jakarta listener interfaces, so one class
 * can be declared under either API. On context initialization it reads the parameter, loads and
 * instantiates the named class as an API-neutral listener, then passes it the wrapped event. On
 * destruction it forwards to that same instance, so initialization has to run first.
 */
package internal.osp.servlet.bootstrap;

import internal.atlaslite.jcce.exception.CoreObjectInstantiationException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.StringUtil;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Init param <strong>required</strong>: {@code listener} - This param controls which class
 * is used to actually handle the various listener methods
 */
public class BootstrapListener implements ServletContextListener, jakarta.servlet.ServletContextListener {

    public static final String PARAM_LISTENER = "listener";

    /**
     * Null until contextInitialized succeeds; contextDestroyed dereferences it, so it throws
     * NullPointerException if initialization never ran or failed.
     */
    private internal.osp.servlet.ServletContextListener m_delegate;

    protected internal.osp.servlet.ServletContextListener getDelegate() {
        return m_delegate;
    }

    /**
     * Turns each failure into IllegalStateException: an undefined parameter, a reflection error
     * while resolving the class against the listener type, or an instantiation error. Each call
     * replaces any earlier delegate.
     */
    protected void initDelegate(String listener) {
        if (!StringUtil.isDefined(listener)) {
            throw new IllegalStateException("No listener class defined in context parameters");
        }
        Class<? extends internal.osp.servlet.ServletContextListener> cls;
        try {
            cls = ClassUtil.getClassFromName(listener, internal.osp.servlet.ServletContextListener.class);
        } catch (CoreReflectionException e) {
            throw new IllegalStateException("Invalid listener class", e);
        }
        try {
            m_delegate = ClassUtil.getInstanceFromClass(cls);
        } catch (CoreObjectInstantiationException e) {
            throw new IllegalStateException("Error instantiating listener class");
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
        // The delegate must exist before the event is forwarded, so creation comes first. The
        // class name is read from the servlet context's init parameters.
        initDelegate(contextEvent.getServletContext().getInitParameter(PARAM_LISTENER));
        getDelegate().contextInitialized(internal.osp.servlet.ServletContextEvent.wrap(contextEvent));
    }

    @Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
        getDelegate().contextDestroyed(internal.osp.servlet.ServletContextEvent.wrap(contextEvent));
    }

    @Override
    public void contextInitialized(jakarta.servlet.ServletContextEvent contextEvent) {
        initDelegate(contextEvent.getServletContext().getInitParameter(PARAM_LISTENER));
        getDelegate().contextInitialized(internal.osp.servlet.ServletContextEvent.wrap(contextEvent));
    }

    @Override
    public void contextDestroyed(jakarta.servlet.ServletContextEvent contextEvent) {
        getDelegate().contextDestroyed(internal.osp.servlet.ServletContextEvent.wrap(contextEvent));
    }

}
