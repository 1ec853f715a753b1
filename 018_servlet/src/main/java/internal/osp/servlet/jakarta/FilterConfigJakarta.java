/*
 * Adapts the jakarta.servlet config of a filter to the common FilterConfig. Strings and name
 * enumerations pass straight through; only the servlet context is wrapped into a common type.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents the config a jakarta.servlet container gives a filter as a common config.
 */
public class FilterConfigJakarta implements internal.osp.servlet.FilterConfig {

    /**
     * The only way to build this adapter; null in gives null out.
     */
    public static internal.osp.servlet.FilterConfig wrap(jakarta.servlet.FilterConfig delegate) {
        if (delegate != null) return new FilterConfigJakarta(delegate);
        else return null;
    }

    private FilterConfigJakarta(jakarta.servlet.FilterConfig delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.FilterConfig m_delegate;

    public jakarta.servlet.FilterConfig getDelegate() {
        return m_delegate;
    }

    @Override
    public String getFilterName() {
        return getDelegate().getFilterName();
    }

    @Override
    public internal.osp.servlet.ServletContext getServletContext() {
        return internal.osp.servlet.ServletContext.wrap(getDelegate().getServletContext());
    }

    @Override
    public String getInitParameter(String name) {
        return getDelegate().getInitParameter(name);
    }

    @Override
    public java.util.Enumeration<String> getInitParameterNames() {
        // The enumeration is the container's own, handed back without copying.
        return getDelegate().getInitParameterNames();
    }

}
