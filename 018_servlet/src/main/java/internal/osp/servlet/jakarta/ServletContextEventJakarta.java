/*
 * Presents a jakarta context event as the API-neutral ServletContextEvent. wrap returns null for
 * null input, and the private constructor forces all creation through it.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletContextEvent;

public class ServletContextEventJakarta extends ServletContextEvent {

    private final jakarta.servlet.ServletContextEvent m_delegate;

    public static ServletContextEvent wrap(jakarta.servlet.ServletContextEvent delegate) {
        if (delegate != null) return new ServletContextEventJakarta(delegate);
        else return null;
    }

    private ServletContextEventJakarta(jakarta.servlet.ServletContextEvent delegate) {
        m_delegate = delegate;
    }

    protected jakarta.servlet.ServletContextEvent getDelegate() {
        return m_delegate;
    }

    @Override
    public ServletContext getServletContext() {
        // Only the context needs converting; source and toString are plain Object values passed
        // straight through.
        return internal.osp.servlet.ServletContext.wrap(getDelegate().getServletContext());
    }

    @Override
    public Object getSource() {
        return getDelegate().getSource();
    }

    @Override
    public String toString() {
        return getDelegate().toString();
    }

}
