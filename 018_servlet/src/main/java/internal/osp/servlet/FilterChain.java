package internal.osp.servlet;

import java.io.IOException;

public interface FilterChain {

    /**
     * Passes the request on to the next filter, or to the target servlet at the end of the chain.
     */
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException;

    /**
     * Overloads pick the adapter by static type; each returns null for a null chain.
     */
    public static FilterChain wrap(javax.servlet.FilterChain chain) {
        return internal.osp.servlet.javax.FilterChainJavax.wrap(chain);
    }

    /**
     * A bare null argument matches both overloads and does not compile; cast it to the API's type.
     */
    public static FilterChain wrap(jakarta.servlet.FilterChain chain) {
        return internal.osp.servlet.jakarta.FilterChainJakarta.wrap(chain);
    }

}
