package internal.osp.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * Common view of a request, implemented over the container's request by ServletRequestJavax and
 * ServletRequestJakarta.
 */
public interface ServletRequest {

    public Object getAttribute(String name);
    public Enumeration<String> getAttributeNames();
    public String getCharacterEncoding();
    public void setCharacterEncoding(String env) throws UnsupportedEncodingException;
    public int getContentLength();
    public String getContentType();
    public ServletInputStream getInputStream() throws IOException;
    public String getParameter(String name);
    public Enumeration<String> getParameterNames();
    public String[] getParameterValues(String name);
    public Map<String, String[]> getParameterMap();
    public String getProtocol();
    public String getScheme();
    public String getServerName();
    public int getServerPort();
    public BufferedReader getReader() throws IOException;
    public String getRemoteAddr();
    public String getRemoteHost();
    public void setAttribute(String name, Object o);
    public void removeAttribute(String name);
    public Locale getLocale();
    public Enumeration<Locale> getLocales();
    public boolean isSecure();
    public RequestDispatcher getRequestDispatcher(String path);
    @Deprecated
    public String getRealPath(String path);
    public int getRemotePort();
    public String getLocalName();
    public String getLocalAddr();
    public int getLocalPort();
    public ServletContext getServletContext();
    /**
     * IllegalStateException is unchecked, so callers are not forced to catch it. The throws clause
     * only documents the case.
     */
    public AsyncContext startAsync() throws IllegalStateException;
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException;
    public boolean isAsyncStarted();
    public boolean isAsyncSupported();
    public AsyncContext getAsyncContext();
    public DispatcherType getDispatcherType();

    /**
     * Overloads pick the adapter by static type; each returns null for a null request.
     */
    public static ServletRequest wrap(javax.servlet.ServletRequest request) {
        return internal.osp.servlet.javax.ServletRequestJavax.wrap(request);
    }

    public static ServletRequest wrap(jakarta.servlet.ServletRequest request) {
        return internal.osp.servlet.jakarta.ServletRequestJakarta.wrap(request);
    }

    /**
     * Gives back the container's request under any common request wrappers. The container only
     * knows its own request, so what a wrapper changes is not seen past this point. A request not
     * made by wrap(javax.servlet.ServletRequest) fails with a ClassCastException.
     */
    public static javax.servlet.ServletRequest unwrapForJavax(ServletRequest request) {
        // Every common wrapper layer is stripped first, because the cast below accepts only the
        // javax adapter itself and never a wrapper.
        while (request instanceof ServletRequestWrapper) {
            request = ((ServletRequestWrapper) request).getDelegate();
        }
        // A null request, or a wrapper whose delegate is null, gives null here rather than an
        // exception.
        return (request != null) ? ((internal.osp.servlet.javax.ServletRequestJavax) request).getDelegate() : null;
    }

    /**
     * Same as unwrapForJavax, for a request made by wrap(jakarta.servlet.ServletRequest).
     */
    public static jakarta.servlet.ServletRequest unwrapForJakarta(ServletRequest request) {
        // Wrappers are stripped before the cast, or any wrapper layer would fail the cast to the
        // jakarta adapter.
        while (request instanceof ServletRequestWrapper) {
            request = ((ServletRequestWrapper) request).getDelegate();
        }
        return (request != null) ? ((internal.osp.servlet.jakarta.ServletRequestJakarta) request).getDelegate() : null;
    }

}
