/*
 * Declares the HTTP members of the common request on top of ServletRequest, with container objects
 * coming back under common types such as Cookie, HttpSession and Part, and checked failures as the
 * internal ServletException. The static wrap overloads are the entry point: callers pass the
 * container's HTTP request and get the matching adapter. The overload is chosen at compile time by
 * the argument's static type, so an untyped null literal matches both overloads and does not
 * compile without a cast. Static interface methods are not inherited, so these overloads do not
 * clash with ServletRequest.wrap.
 */
package internal.osp.servlet.http;

import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;

import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Common view of an HTTP request, implemented over the container's request by
 * HttpServletRequestJavax and HttpServletRequestJakarta.
 */
public interface HttpServletRequest extends ServletRequest {

    public String getAuthType();
    /**
     * The adapters fill this from Cookie.wrap, so each entry is a new Cookie holding only a name
     * and a value, and the result is null when the client sent no cookie.
     */
    public Cookie[] getCookies();
    public long getDateHeader(String name);
    public String getHeader(String name);
    public Enumeration<String> getHeaders(String name);
    public Enumeration<String> getHeaderNames();
    public int getIntHeader(String name);
    public String getMethod();
    public String getPathInfo();
    public String getPathTranslated();
    public String getContextPath();
    public String getQueryString();
    public String getRemoteUser();
    public boolean isUserInRole(String role);
    public Principal getUserPrincipal();
    public String getRequestedSessionId();
    public String getRequestURI();
    public StringBuffer getRequestURL();
    public String getServletPath();
    /**
     * With create false and no session yet, the container gives null, and HttpSession.wrap keeps
     * it null.
     */
    public HttpSession getSession(boolean create);
    public HttpSession getSession();
    public boolean isRequestedSessionIdValid();
    public boolean isRequestedSessionIdFromCookie();
    public boolean isRequestedSessionIdFromURL();
    @Deprecated
    public boolean isRequestedSessionIdFromUrl();
    /**
     * The response must be one made by HttpServletResponse.wrap over the same container API,
     * because the adapter unwraps it back to the container's object with a cast.
     */
    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException;
    public void login(String username, String password) throws ServletException;
    public void logout() throws ServletException;
    /**
     * The Jakarta adapter copies the container's parts into a new list, so adding to or removing
     * from the result does not reach the container.
     */
    public Collection<Part> getParts() throws IOException, ServletException;
    public Part getPart(String name) throws IOException, ServletException;

    /**
     * Overloads pick the adapter by static type; each returns null for a null request.
     */
    public static HttpServletRequest wrap(javax.servlet.http.HttpServletRequest request) {
        return internal.osp.servlet.javax.HttpServletRequestJavax.wrap(request);
    }

    public static HttpServletRequest wrap(jakarta.servlet.http.HttpServletRequest request) {
        return internal.osp.servlet.jakarta.HttpServletRequestJakarta.wrap(request);
    }

}
