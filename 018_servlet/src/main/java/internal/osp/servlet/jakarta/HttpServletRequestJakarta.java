/*
 * Adapts a jakarta.servlet HTTP request to the common HTTP request. The container's request is
 * stored once in the ServletRequestJakarta base, and getDelegate narrows it back to the HTTP type,
 * so the general request members come from the base and the HTTP members here. Most methods pass
 * straight through; cookies, sessions and parts are wrapped into common types; authenticate
 * unwraps a common response back to the container's.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents a jakarta.servlet HTTP request as a common HTTP request. Container ServletExceptions are
 * rethrown as internal ones with the original as cause.
 */
public class HttpServletRequestJakarta extends ServletRequestJakarta implements internal.osp.servlet.http.HttpServletRequest {

    /**
     * The only way to build this adapter, since the constructor is private; a null request gives
     * null.
     */
    public static internal.osp.servlet.http.HttpServletRequest wrap(jakarta.servlet.http.HttpServletRequest delegate) {
        if (delegate != null) return new HttpServletRequestJakarta(delegate);
        else return null;
    }

    private HttpServletRequestJakarta(jakarta.servlet.http.HttpServletRequest delegate) {
        // The base class holds the delegate, so this class keeps no field of its own.
        super(delegate);
    }

    @Override
    public jakarta.servlet.http.HttpServletRequest getDelegate() {
        // The cast relies on the base keeping the object passed to super, which the private
        // constructor only takes as an HTTP request.
        return (jakarta.servlet.http.HttpServletRequest)super.getDelegate();
    }

    @Override
    public String getAuthType() {
        return getDelegate().getAuthType();
    }

    @Override
    public internal.osp.servlet.http.Cookie[] getCookies() {
        // Cookie.wrap copies each name and value into a new common Cookie and keeps null when the
        // client sent none.
        return internal.osp.servlet.http.Cookie.wrap(getDelegate().getCookies());
    }

    @Override
    public long getDateHeader(String name) {
        // Under the servlet API the result is milliseconds since the epoch, or -1 when the header
        // is absent.
        return getDelegate().getDateHeader(name);
    }

    @Override
    public String getHeader(String name) {
        return getDelegate().getHeader(name);
    }

    @Override
    public java.util.Enumeration<String> getHeaders(String name) {
        return getDelegate().getHeaders(name);
    }

    @Override
    public java.util.Enumeration<String> getHeaderNames() {
        return getDelegate().getHeaderNames();
    }

    @Override
    public int getIntHeader(String name) {
        // Under the servlet API this gives -1 when the header is absent and throws
        // NumberFormatException when its value is not an integer.
        return getDelegate().getIntHeader(name);
    }

    @Override
    public String getMethod() {
        return getDelegate().getMethod();
    }

    @Override
    public String getPathInfo() {
        return getDelegate().getPathInfo();
    }

    @Override
    public String getPathTranslated() {
        return getDelegate().getPathTranslated();
    }

    @Override
    public String getContextPath() {
        return getDelegate().getContextPath();
    }

    @Override
    public String getQueryString() {
        return getDelegate().getQueryString();
    }

    @Override
    public String getRemoteUser() {
        return getDelegate().getRemoteUser();
    }

    @Override
    public boolean isUserInRole(String role) {
        return getDelegate().isUserInRole(role);
    }

    @Override
    public java.security.Principal getUserPrincipal() {
        return getDelegate().getUserPrincipal();
    }

    @Override
    public String getRequestedSessionId() {
        return getDelegate().getRequestedSessionId();
    }

    @Override
    public String getRequestURI() {
        return getDelegate().getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL() {
        // The buffer is the container's, passed on as is, so a caller may append to it without a
        // copy.
        return getDelegate().getRequestURL();
    }

    @Override
    public String getServletPath() {
        return getDelegate().getServletPath();
    }

    @Override
    public internal.osp.servlet.http.HttpSession getSession(boolean create) {
        // With create false and no existing session the container returns null, and
        // HttpSessionJakarta.wrap keeps it null instead of building an adapter.
        return internal.osp.servlet.http.HttpSession.wrap(getDelegate().getSession(create));
    }

    @Override
    public internal.osp.servlet.http.HttpSession getSession() {
        // Unlike getSession(false), this asks the container to create a session when there is
        // none.
        return internal.osp.servlet.http.HttpSession.wrap(getDelegate().getSession());
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        return getDelegate().isRequestedSessionIdValid();
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        return getDelegate().isRequestedSessionIdFromCookie();
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        return getDelegate().isRequestedSessionIdFromURL();
    }

    @Override
    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        // Jakarta keeps only the newer spelling, which answers the same question.
        return getDelegate().isRequestedSessionIdFromURL();
    }

    @Override
    public boolean authenticate(internal.osp.servlet.http.HttpServletResponse response) throws java.io.IOException, internal.osp.servlet.ServletException {
        try {
            // unwrapForJakarta gives a plain jakarta.servlet.ServletResponse, so the cast to the
            // HTTP type is needed; a common response not made over a jakarta.servlet HTTP response
            // fails here with a ClassCastException.
            return getDelegate().authenticate((jakarta.servlet.http.HttpServletResponse)internal.osp.servlet.ServletResponse.unwrapForJakarta(response));
        } catch (jakarta.servlet.ServletException e) {
            // Only the container's ServletException is converted; IOException and runtime
            // exceptions leave unchanged.
            throw new internal.osp.servlet.ServletException(e);
        }
    }

    @Override
    public void login(String username, String password) throws internal.osp.servlet.ServletException {
        try {
            // Any container ServletException from login is converted below, so callers only catch
            // the internal type.
            getDelegate().login(username, password);
        } catch (jakarta.servlet.ServletException e) {
            throw new internal.osp.servlet.ServletException(e);
        }
    }

    @Override
    public void logout() throws internal.osp.servlet.ServletException {
        try {
            getDelegate().logout();
        } catch (jakarta.servlet.ServletException e) {
            throw new internal.osp.servlet.ServletException(e);
        }
    }

    @Override
    public java.util.Collection<internal.osp.servlet.http.Part> getParts() throws java.io.IOException, internal.osp.servlet.ServletException {
        try {
            // A new list is filled on each call; a container collection of three parts gives a
            // list of three adapters, in the container's iteration order.
            java.util.Collection<internal.osp.servlet.http.Part> r_parts = new java.util.ArrayList<>();
            for (jakarta.servlet.http.Part r_part : getDelegate().getParts())
                r_parts.add(internal.osp.servlet.http.Part.wrap(r_part));
            return r_parts;
        } catch (jakarta.servlet.ServletException e) {
            throw new internal.osp.servlet.ServletException(e);
        }
    }

    @Override
    public internal.osp.servlet.http.Part getPart(String name) throws java.io.IOException, internal.osp.servlet.ServletException {
        try {
            // When no part has this name the container gives null, and Part.wrap keeps it null.
            return internal.osp.servlet.http.Part.wrap(getDelegate().getPart(name));
        } catch (jakarta.servlet.ServletException e) {
            throw new internal.osp.servlet.ServletException(e);
        }
    }

}
