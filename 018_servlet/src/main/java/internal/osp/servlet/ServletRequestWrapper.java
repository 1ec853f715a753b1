/*
 * Decorator base for the API-neutral request. Every method forwards unchanged to the request given
 * at construction, reaching it through getDelegate rather than the field, so a subclass that
 * overrides getDelegate redirects all of them at once. Subclasses override single methods to alter
 * behaviour and inherit the rest. The wrapper holds no state beyond the delegate.
 */
package internal.osp.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

public class ServletRequestWrapper implements ServletRequest {

    /**
     * Set once in the constructor and not checked for null, so a null request makes every
     * forwarding method throw NullPointerException on first use.
     */
    private final ServletRequest m_delegate;

    public ServletRequestWrapper(ServletRequest req) {
        m_delegate = req;
    }

    /**
     * Single access point for all forwarding methods; protected so subclasses can reach the
     * wrapped request or substitute another.
     */
    protected ServletRequest getDelegate() {
        return m_delegate;
    }

    @Override
    public Object getAttribute(String name) {
        return getDelegate().getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return getDelegate().getAttributeNames();
    }

    @Override
    public String getCharacterEncoding() {
        return getDelegate().getCharacterEncoding();
    }

    @Override
    public void setCharacterEncoding(String s) throws UnsupportedEncodingException {
        // The encoding change lands on the delegate, so the wrapped request sees it too; the
        // exception for an unsupported name propagates unchanged.
        getDelegate().setCharacterEncoding(s);
    }

    @Override
    public int getContentLength() {
        return getDelegate().getContentLength();
    }

    @Override
    public String getContentType() {
        return getDelegate().getContentType();
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Returns the delegate's stream itself, not a wrapped one, so reads through this wrapper
        // consume the same body as reads on the delegate.
        return getDelegate().getInputStream();
    }

    @Override
    public String getParameter(String s) {
        return getDelegate().getParameter(s);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return getDelegate().getParameterNames();
    }

    @Override
    public String[] getParameterValues(String s) {
        return getDelegate().getParameterValues(s);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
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
    public BufferedReader getReader() throws IOException {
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
    public void setAttribute(String s, Object o) {
        // Attributes live in the delegate, so setting or removing one here is seen by anyone
        // holding the wrapped request.
        getDelegate().setAttribute(s, o);
    }

    @Override
    public void removeAttribute(String s) {
        getDelegate().removeAttribute(s);
    }

    @Override
    public Locale getLocale() {
        return getDelegate().getLocale();
    }

    @Override
    public Enumeration<Locale> getLocales() {
        return getDelegate().getLocales();
    }

    @Override
    public boolean isSecure() {
        return getDelegate().isSecure();
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String s) {
        return getDelegate().getRequestDispatcher(s);
    }

    @Override
    @Deprecated
    public String getRealPath(String s) {
        return getDelegate().getRealPath(s);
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
    public ServletContext getServletContext() {
        return getDelegate().getServletContext();
    }

    @Override
    public AsyncContext startAsync() throws IllegalStateException {
        // The no-argument form starts async processing on the delegate's own request and response,
        // not on this wrapper; use the two-argument form to pass wrappers through.
        return getDelegate().startAsync();
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
        return getDelegate().startAsync(servletRequest, servletResponse);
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
    public AsyncContext getAsyncContext() {
        return getDelegate().getAsyncContext();
    }

    @Override
    public DispatcherType getDispatcherType() {
        return getDelegate().getDispatcherType();
    }

}
