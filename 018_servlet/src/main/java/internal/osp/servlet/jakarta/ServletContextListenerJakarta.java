/*
 * Reverse of the event adapter: it lets an API-neutral listener be registered with a jakarta
 * container. Each lifecycle callback wraps the jakarta event into the neutral type and calls the
 * matching delegate method.
 */
package internal.osp.servlet.jakarta;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

public class ServletContextListenerJakarta implements ServletContextListener {

    private final internal.osp.servlet.ServletContextListener m_delegate;

    /**
     * Null in, null out; otherwise a new adapter around the listener.
     * ServletContextListener.wrapForJakarta reaches it through this method.
     */
    public static ServletContextListener wrap(internal.osp.servlet.ServletContextListener listener) {
        if(listener != null) return new ServletContextListenerJakarta(listener);
        else return null;
    }

    private ServletContextListenerJakarta(internal.osp.servlet.ServletContextListener delegate) {
        m_delegate = delegate;
    }

    protected internal.osp.servlet.ServletContextListener getDelegate() {
        return m_delegate;
    }

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
        getDelegate().contextInitialized(internal.osp.servlet.ServletContextEvent.wrap(contextEvent));
    }

    @Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
        getDelegate().contextDestroyed(internal.osp.servlet.ServletContextEvent.wrap(contextEvent));
    }

}
