/*
 * Adapts a jakarta.servlet context to the common ServletContext type. Attribute, init-parameter,
 * path and server-info calls go straight to the container. Registration runs the other way: the
 * common servlet or filter is wrapped for the container, and the registration the container
 * returns is wrapped back into the common Dynamic type so mappings can be added through it.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents a jakarta.servlet context as a common context. Servlets and filters registered through it
 * are handed to the container inside ServletJakarta and FilterJakarta.
 */
public class ServletContextJakarta implements internal.osp.servlet.ServletContext {

    public static internal.osp.servlet.ServletContext wrap(jakarta.servlet.ServletContext delegate) {
        if (delegate != null) return new ServletContextJakarta(delegate);
        else return null;
    }

    private ServletContextJakarta(jakarta.servlet.ServletContext delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.ServletContext m_delegate;

    /**
     * Public so container plug-ins can reach the container's own context.
     */
    public jakarta.servlet.ServletContext getDelegate() {
        return m_delegate;
    }

    @Override
    public Object getAttribute(String name) {
        return getDelegate().getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object object) {
        getDelegate().setAttribute(name, object);
    }

    @Override
    public String getInitParameter(String name) {
        return getDelegate().getInitParameter(name);
    }

    @Override
    public String getContextPath() {
        return getDelegate().getContextPath();
    }

    @Override
    public String getRealPath(String path) {
        return getDelegate().getRealPath(path);
    }

    @Override
    public String getServerInfo() {
        return getDelegate().getServerInfo();
    }

    @Override
    public internal.osp.servlet.ServletRegistration.Dynamic addServlet(String servletName, internal.osp.servlet.Servlet servlet) {
        // By the servlet standard the container returns null when a servlet with this name is
        // already registered; that result goes to Dynamic.wrap as is.
        return internal.osp.servlet.ServletRegistration.Dynamic.wrap(getDelegate().addServlet(servletName, ServletJakarta.wrap(servlet)));
    }

    @Override
    public internal.osp.servlet.FilterRegistration.Dynamic addFilter(String filterName, internal.osp.servlet.Filter filter) {
        // Same round trip as addServlet: the filter is wrapped for the container, and its
        // registration is wrapped back.
        return internal.osp.servlet.FilterRegistration.Dynamic.wrap(getDelegate().addFilter(filterName, FilterJakarta.wrap(filter)));
    }

}
