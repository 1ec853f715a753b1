/*
 * Adapts the init config a jakarta.servlet container hands to a servlet to the common
 * ServletConfig type. The name and init parameters come back as the container gives them, while
 * the context goes through the common ServletContext.wrap so callers stay on common types.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents the config a jakarta.servlet container gives a servlet as a common config;
 * ServletConfig.unwrapForJakarta gives the container's config back.
 */
public class ServletConfigJakarta implements internal.osp.servlet.ServletConfig {

    /**
     * Returns null for a null config rather than an adapter around null.
     */
    public static internal.osp.servlet.ServletConfig wrap(jakarta.servlet.ServletConfig delegate) {
        if (delegate != null) return new ServletConfigJakarta(delegate);
        else return null;
    }

    private ServletConfigJakarta(jakarta.servlet.ServletConfig delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.ServletConfig m_delegate;

    public jakarta.servlet.ServletConfig getDelegate() {
        return m_delegate;
    }

    @Override
    public String getServletName() {
        return getDelegate().getServletName();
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
        return getDelegate().getInitParameterNames();
    }

}
