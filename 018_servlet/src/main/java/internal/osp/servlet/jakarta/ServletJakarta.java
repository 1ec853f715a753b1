/*
 * Lets an API-neutral servlet run in a jakarta container. Lifecycle and service calls are
 * forwarded with their arguments wrapped into neutral types. A neutral ServletException is
 * rethrown as a jakarta one carrying the original as its cause. getServletConfig goes the other
 * way, unwrapping the neutral config back to the jakarta object.
 */
package internal.osp.servlet.jakarta;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class ServletJakarta implements Servlet {

    private final internal.osp.servlet.Servlet m_delegate;

    public static Servlet wrap(internal.osp.servlet.Servlet servlet) {
        if (servlet != null) return new ServletJakarta(servlet);
        else return null;
    }

    private ServletJakarta(internal.osp.servlet.Servlet delegate) {
        m_delegate = delegate;
    }

    protected internal.osp.servlet.Servlet getDelegate() {
        return m_delegate;
    }

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        try {
            getDelegate().init(internal.osp.servlet.ServletConfig.wrap(servletConfig));
        } catch (internal.osp.servlet.ServletException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public ServletConfig getServletConfig() {
        // Casts the delegate's config to ServletConfigJakarta to recover the jakarta object. A
        // config of any other class throws ClassCastException, and a null config throws
        // NullPointerException.
        return ((ServletConfigJakarta) getDelegate().getServletConfig()).getDelegate();
    }

    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
        try {
            internal.osp.servlet.ServletRequest request;
            internal.osp.servlet.ServletResponse response;
            // HTTP requests and responses get their HTTP wrappers so the delegate can treat them
            // as HTTP; otherwise the plain wrappers are used. The two checks are independent of
            // each other.
            if (servletRequest instanceof jakarta.servlet.http.HttpServletRequest) {
                request = internal.osp.servlet.http.HttpServletRequest.wrap((HttpServletRequest) servletRequest);
            } else {
                request = internal.osp.servlet.ServletRequest.wrap(servletRequest);
            }
            if (servletResponse instanceof jakarta.servlet.http.HttpServletResponse) {
                response = internal.osp.servlet.http.HttpServletResponse.wrap((HttpServletResponse) servletResponse);
            } else {
                response = internal.osp.servlet.ServletResponse.wrap(servletResponse);
            }
            getDelegate().service(request, response);
        } catch (internal.osp.servlet.ServletException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public String getServletInfo() {
        return getDelegate().getServletInfo();
    }

    @Override
    public void destroy() {
        // Passes destroy straight through; this adapter holds nothing of its own to release.
        getDelegate().destroy();
    }

}
