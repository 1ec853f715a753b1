package internal.osp.servlet.http;

import internal.osp.servlet.ServletResponse;

import java.io.IOException;
import java.util.Collection;

/**
 * Common view of an HTTP response, implemented over the container's response by
 * HttpServletResponseJavax and HttpServletResponseJakarta.
 */
public interface HttpServletResponse extends ServletResponse {

    public boolean containsHeader(String name);
    /**
     * Per the servlet API, calling this after the response is committed throws
     * IllegalStateException.
     */
    public void sendError(int sc, String msg) throws IOException;
    public void setHeader(String name, String value);
    public void addHeader(String name, String value);
    public void setStatus(int sc);
    public String getHeader(String name);
    /**
     * The jakarta adapter returns the container's collection as it is, not a copy.
     */
    public Collection<String> getHeaders(String name);

    /**
     * Overloads pick the adapter by static type; each returns null for a null response.
     */
    public static HttpServletResponse wrap(javax.servlet.http.HttpServletResponse response) {
        return internal.osp.servlet.javax.HttpServletResponseJavax.wrap(response);
    }

    public static HttpServletResponse wrap(jakarta.servlet.http.HttpServletResponse response) {
        return internal.osp.servlet.jakarta.HttpServletResponseJakarta.wrap(response);
    }

}
