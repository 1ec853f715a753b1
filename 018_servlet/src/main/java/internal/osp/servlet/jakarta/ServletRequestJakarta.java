/*
 * Adapts a jakarta.servlet request to the common ServletRequest type. Plain values such as
 * parameters, addresses and locales pass through unchanged. Results that are themselves container
 * objects (input stream, dispatcher, context, async context, dispatcher type) go through the
 * matching common wrap helper. Calls that take common request or response objects convert them
 * back with the unwrapForJakarta helpers first.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents a jakarta.servlet request as a common request; every call goes to the container's
 * request, and what it returns is wrapped into the common types.
 */
public class ServletRequestJakarta implements internal.osp.servlet.ServletRequest {

    /**
     * An HTTP request gets the HTTP adapter, so the result can be cast to the common
     * HttpServletRequest.
     */
    public static internal.osp.servlet.ServletRequest wrap(jakarta.servlet.ServletRequest delegate) {
        // The pattern test fails for null, so a null request falls through to the later branches
        // and yields null; an HttpServletRequest goes to the HTTP adapter before the plain check
        // can claim it.
        if (delegate instanceof jakarta.servlet.http.HttpServletRequest r_httpRequest) return HttpServletRequestJakarta.wrap(r_httpRequest);
        else if (delegate != null) return new ServletRequestJakarta(delegate);
        else return null;
    }

    /**
     * Protected so that a subclass can supply the delegate, while wrap stays the public entry
     * point.
     */
    protected ServletRequestJakarta(jakarta.servlet.ServletRequest delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.ServletRequest m_delegate;

    public jakarta.servlet.ServletRequest getDelegate() {
        return m_delegate;
    }

    @Override
    public Object getAttribute(String name) {
        return getDelegate().getAttribute(name);
    }

    @Override
    public java.util.Enumeration<String> getAttributeNames() {
        return getDelegate().getAttributeNames();
    }

    @Override
    public String getCharacterEncoding() {
        return getDelegate().getCharacterEncoding();
    }

    @Override
    public void setCharacterEncoding(String env) throws java.io.UnsupportedEncodingException {
        // Under the servlet standard the container ignores this once the body or parameters have
        // been read; an unknown encoding name raises UnsupportedEncodingException.
        getDelegate().setCharacterEncoding(env);
    }

    @Override
    public int getContentLength() {
        // -1 when the length is unknown or does not fit in an int.
        return getDelegate().getContentLength();
    }

    @Override
    public String getContentType() {
        return getDelegate().getContentType();
    }

    @Override
    public internal.osp.servlet.ServletInputStream getInputStream() throws java.io.IOException {
        // The container's stream goes through the common wrap helper; under the servlet standard
        // this and getReader are exclusive, so calling one after the other throws
        // IllegalStateException.
        return internal.osp.servlet.ServletInputStream.wrap(getDelegate().getInputStream());
    }

    @Override
    public String getParameter(String name) {
        return getDelegate().getParameter(name);
    }

    @Override
    public java.util.Enumeration<String> getParameterNames() {
        return getDelegate().getParameterNames();
    }

    @Override
    public String[] getParameterValues(String name) {
        return getDelegate().getParameterValues(name);
    }

    @Override
    public java.util.Map<String, String[]> getParameterMap() {
        // Returned as the container's own map, not a copy; the standard makes it immutable.
        return getDelegate().getParameterMap();
    }

    @Override
    public String getProtocol() {
        return getDelegate().getProtocol();
    }

    @Override
    public String getScheme() {
        return getDelegate().getScheme();
    }

    @Override
    public String getServerName() {
        return getDelegate().getServerName();
    }

    @Override
    public int getServerPort() {
        return getDelegate().getServerPort();
    }

    @Override
    public java.io.BufferedReader getReader() throws java.io.IOException {
        // The reader comes back unwrapped because it is a plain java.io type.
        return getDelegate().getReader();
    }

    @Override
    public String getRemoteAddr() {
        return getDelegate().getRemoteAddr();
    }

    @Override
    public String getRemoteHost() {
        return getDelegate().getRemoteHost();
    }

    @Override
    public void setAttribute(String name, Object o) {
        getDelegate().setAttribute(name, o);
    }

    @Override
    public void removeAttribute(String name) {
        getDelegate().removeAttribute(name);
    }

    @Override
    public java.util.Locale getLocale() {
        return getDelegate().getLocale();
    }

    @Override
    public java.util.Enumeration<java.util.Locale> getLocales() {
        return getDelegate().getLocales();
    }

    @Override
    public boolean isSecure() {
        return getDelegate().isSecure();
    }

    @Override
    public internal.osp.servlet.RequestDispatcher getRequestDispatcher(String path) {
        // The container resolves a path that does not start with a slash relative to this request.
        return internal.osp.servlet.RequestDispatcher.wrap(getDelegate().getRequestDispatcher(path));
    }

    @Override
    @Deprecated
    public String getRealPath(String path) {
        // Jakarta requests no longer offer this; the context resolves the same path.
        return getDelegate().getServletContext().getRealPath(path);
    }

    @Override
    public int getRemotePort() {
        return getDelegate().getRemotePort();
    }

    @Override
    public String getLocalName() {
        return getDelegate().getLocalName();
    }

    @Override
    public String getLocalAddr() {
        return getDelegate().getLocalAddr();
    }

    @Override
    public int getLocalPort() {
        return getDelegate().getLocalPort();
    }

    @Override
    public internal.osp.servlet.ServletContext getServletContext() {
        return internal.osp.servlet.ServletContext.wrap(getDelegate().getServletContext());
    }

    @Override
    public internal.osp.servlet.AsyncContext startAsync() throws IllegalStateException {
        // Per the standard, the container throws IllegalStateException when the request does not
        // support async or async is already started; otherwise its context is wrapped.
        return internal.osp.servlet.AsyncContext.wrap(getDelegate().startAsync());
    }

    @Override
    public internal.osp.servlet.AsyncContext startAsync(internal.osp.servlet.ServletRequest servletRequest, internal.osp.servlet.ServletResponse servletResponse) throws IllegalStateException {
        // The container accepts only its own objects, so the pair is unwrapped first.
        return internal.osp.servlet.AsyncContext.wrap(getDelegate().startAsync(internal.osp.servlet.ServletRequest.unwrapForJakarta(servletRequest), internal.osp.servlet.ServletResponse.unwrapForJakarta(servletResponse)));
    }

    @Override
    public boolean isAsyncStarted() {
        return getDelegate().isAsyncStarted();
    }

    @Override
    public boolean isAsyncSupported() {
        return getDelegate().isAsyncSupported();
    }

    @Override
    public internal.osp.servlet.AsyncContext getAsyncContext() {
        return internal.osp.servlet.AsyncContext.wrap(getDelegate().getAsyncContext());
    }

    @Override
    public internal.osp.servlet.DispatcherType getDispatcherType() {
        // The container's enum constant is mapped to the common DispatcherType through its wrap
        // helper.
        return internal.osp.servlet.DispatcherType.wrap(getDelegate().getDispatcherType());
    }

}
