package internal.osp.servlet;

import java.io.IOException;

/**
 * Common filter; ServletContext.addFilter hands it to the container through FilterJavax or
 * FilterJakarta.
 */
public interface Filter {

    /**
     * Does nothing unless a filter needs its configuration.
     */
    public default void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * The request goes on only if chain.doFilter is called; otherwise this filter ends it here.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

    /**
     * Does nothing unless a filter holds resources.
     */
    public default void destroy() {
    }

}
