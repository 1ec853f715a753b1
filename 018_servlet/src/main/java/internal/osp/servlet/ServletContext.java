package internal.osp.servlet;

/**
 * Common view of the container's servlet context, implemented by ServletContextJavax and
 * ServletContextJakarta.
 */
public interface ServletContext {

    public Object getAttribute(String name);
    public void setAttribute(String name, Object object);
    public String getInitParameter(String name);
    public String getContextPath();

    /**
     * The file system path of a path in the web application, or null when the container does not
     * serve it from the file system.
     */
    public String getRealPath(String path);

    /**
     * The name and version of the servlet container (for example "Jetty/11.0.26").
     */
    public String getServerInfo();

    /**
     * Registers the servlet with the container under the given name; returns null when a servlet
     * of that name is already registered.
     */
    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet);

    /**
     * Registers the filter with the container under the given name; returns null when a filter
     * of that name is already registered.
     */
    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter);

    /**
     * Overloads pick the adapter by static type; each returns null for a null context.
     */
    public static ServletContext wrap(javax.servlet.ServletContext context) {
        return internal.osp.servlet.javax.ServletContextJavax.wrap(context);
    }

    /**
     * A bare null argument matches both overloads and does not compile; cast it to the container's
     * context type.
     */
    public static ServletContext wrap(jakarta.servlet.ServletContext context) {
        return internal.osp.servlet.jakarta.ServletContextJakarta.wrap(context);
    }

    /**
     * Gives back the container's context; a context not made by wrap(javax.servlet.ServletContext)
     * fails with a ClassCastException.
     */
    public static javax.servlet.ServletContext unwrapForJavax(ServletContext context) {
        // A null context gives null back; a context wrapped from the other API throws.
        return (context != null) ? ((internal.osp.servlet.javax.ServletContextJavax) context).getDelegate() : null;
    }

    /**
     * Same as unwrapForJavax, for a context made by wrap(jakarta.servlet.ServletContext).
     */
    public static jakarta.servlet.ServletContext unwrapForJakarta(ServletContext context) {
        return (context != null) ? ((internal.osp.servlet.jakarta.ServletContextJakarta) context).getDelegate() : null;
    }

}
