package internal.osp.servlet;

import java.util.Enumeration;

public interface FilterConfig {

    public String getFilterName();
    public ServletContext getServletContext();
    public String getInitParameter(String name);
    public Enumeration<String> getInitParameterNames();

    /**
     * Overloads pick the adapter by static type; each returns null for a null config.
     */
    public static FilterConfig wrap(javax.servlet.FilterConfig config) {
        // A bare null argument matches both overloads and does not compile.
        return internal.osp.servlet.javax.FilterConfigJavax.wrap(config);
    }

    public static FilterConfig wrap(jakarta.servlet.FilterConfig config) {
        return internal.osp.servlet.jakarta.FilterConfigJakarta.wrap(config);
    }

}
