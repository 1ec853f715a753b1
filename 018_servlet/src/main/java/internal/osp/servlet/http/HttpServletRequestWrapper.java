/*
 * HTTP form of the request decorator. General request methods come from the ServletRequestWrapper
 * superclass, and HTTP-specific ones forward to the same request held under its HTTP type.
 * Subclasses override individual methods to change behaviour while the rest pass through
 * unchanged.
 */
package internal.osp.servlet.http;

import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequestWrapper;

import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;

public class HttpServletRequestWrapper extends ServletRequestWrapper implements HttpServletRequest {

    /**
     * Same object that was passed to super, kept again under its HTTP type so HTTP calls need no
     * cast. HTTP calls use getHttpDelegate, so overriding only getDelegate in a subclass does not
     * redirect them.
     */
    private final HttpServletRequest m_httpDelegate;

    public HttpServletRequestWrapper(HttpServletRequest req) {
        super(req);
        m_httpDelegate = req;
    }

    /**
     * Access point for every HTTP-specific forwarding method. A subclass that swaps the target has
     * to override both this and getDelegate to keep the two halves pointing at one request.
     */
    protected HttpServletRequest getHttpDelegate() {
        return m_httpDelegate;
    }

    @Override
    public String getAuthType() {
        return getHttpDelegate().getAuthType();
    }

    @Override
    public Cookie[] getCookies() {
        return getHttpDelegate().getCookies();
    }

    @Override
    public long getDateHeader(String s) {
        return getHttpDelegate().getDateHeader(s);
    }

    @Override
    public String getHeader(String s) {
        return getHttpDelegate().getHeader(s);
    }

    @Override
    public Enumeration<String> getHeaders(String s) {
        return getHttpDelegate().getHeaders(s);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return getHttpDelegate().getHeaderNames();
    }

    @Override
    public int getIntHeader(String s) {
        return getHttpDelegate().getIntHeader(s);
    }

    @Override
    public String getMethod() {
        return getHttpDelegate().getMethod();
    }

    @Override
    public String getPathInfo() {
        return getHttpDelegate().getPathInfo();
    }

    @Override
    public String getPathTranslated() {
        return getHttpDelegate().getPathTranslated();
    }

    @Override
    public String getContextPath() {
        return getHttpDelegate().getContextPath();
    }

    @Override
    public String getQueryString() {
        return getHttpDelegate().getQueryString();
    }

    @Override
    public String getRemoteUser() {
        return getHttpDelegate().getRemoteUser();
    }

    @Override
    public boolean isUserInRole(String s) {
        return getHttpDelegate().isUserInRole(s);
    }

    @Override
    public Principal getUserPrincipal() {
        return getHttpDelegate().getUserPrincipal();
    }

    @Override
    public String getRequestedSessionId() {
        return getHttpDelegate().getRequestedSessionId();
    }

    @Override
    public String getRequestURI() {
        return getHttpDelegate().getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL() {
        return getHttpDelegate().getRequestURL();
    }

    @Override
    public String getServletPath() {
        return getHttpDelegate().getServletPath();
    }

    @Override
    public HttpSession getSession(boolean b) {
        // The creation flag passes through unchanged, so any session created here is created on
        // the delegate and is the one the wrapped request sees.
        return getHttpDelegate().getSession(b);
    }

    @Override
    public HttpSession getSession() {
        return getHttpDelegate().getSession();
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        return getHttpDelegate().isRequestedSessionIdValid();
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        return getHttpDelegate().isRequestedSessionIdFromCookie();
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        return getHttpDelegate().isRequestedSessionIdFromURL();
    }

    @Override
    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        // The interface declares both spellings, so both are forwarded separately and each yields
        // the delegate's own answer.
        return getHttpDelegate().isRequestedSessionIdFromUrl();
    }

    @Override
    public boolean authenticate(HttpServletResponse httpServletResponse) throws IOException, ServletException {
        // Authentication, login and logout change the delegate's security state, so later calls
        // such as getUserPrincipal, getRemoteUser and isUserInRole reflect it.
        return getHttpDelegate().authenticate(httpServletResponse);
    }

    @Override
    public void login(String s, String s1) throws ServletException {
        getHttpDelegate().login(s, s1);
    }

    @Override
    public void logout() throws ServletException {
        getHttpDelegate().logout();
    }

    @Override
    public Collection<Part> getParts() throws IOException, ServletException {
        // Multipart parts come straight from the delegate; IOException and ServletException
        // propagate unchanged.
        return getHttpDelegate().getParts();
    }

    @Override
    public Part getPart(String s) throws IOException, ServletException {
        return getHttpDelegate().getPart(s);
    }

}
