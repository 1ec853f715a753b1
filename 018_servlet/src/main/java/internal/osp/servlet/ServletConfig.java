package internal.osp.servlet;

import java.util.Enumeration;

public interface ServletConfig {

    public String getServletName();
    public ServletContext getServletContext();
    public String getInitParameter(String name);
    public Enumeration<String> getInitParameterNames();

    /**
     * Overloads pick the adapter by static type; each returns null for a null config.
     */
    public static ServletConfig wrap(javax.servlet.ServletConfig config) {
        return internal.osp.servlet.javax.ServletConfigJavax.wrap(config);
    }

    public static ServletConfig wrap(jakarta.servlet.ServletConfig config) {
        // A bare null argument matches both overloads and does not compile.
        return internal.osp.servlet.jakarta.ServletConfigJakarta.wrap(config);
    }

    /**
     * Gives back the container's config; only a config made by wrap(javax.servlet.ServletConfig)
     * can be unwrapped here, any other one fails with a ClassCastException.
     */
    public static javax.servlet.ServletConfig unwrapForJavax(ServletConfig config) {
        // A config can be unwrapped only for the API it was wrapped from, so the unwrap must match
        // the running container.
        return (config != null) ? ((internal.osp.servlet.javax.ServletConfigJavax) config).getDelegate() : null;
    }

    /**
     * Same as unwrapForJavax, for a config made by wrap(jakarta.servlet.ServletConfig).
     */
    public static jakarta.servlet.ServletConfig unwrapForJakarta(ServletConfig config) {
        return (config != null) ? ((internal.osp.servlet.jakarta.ServletConfigJakarta) config).getDelegate() : null;
    }

}
