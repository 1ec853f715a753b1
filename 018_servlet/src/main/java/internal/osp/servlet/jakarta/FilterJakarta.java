/*
 * Adapts an API-neutral filter so a jakarta container can run it. Config, request, response and
 * chain are wrapped into neutral types before reaching the delegate. A neutral ServletException
 * thrown back is rethrown as a jakarta ServletException with the original as its cause. Instances
 * come only from wrap, which yields null for a null filter.
 */
package internal.osp.servlet.jakarta;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class FilterJakarta implements Filter {

    private final internal.osp.servlet.Filter m_delegate;

    public static Filter wrap(internal.osp.servlet.Filter delegate) {
        if (delegate != null) return new FilterJakarta(delegate);
        else return null;
    }

    private FilterJakarta(internal.osp.servlet.Filter delegate) {
        m_delegate = delegate;
    }

    protected internal.osp.servlet.Filter getDelegate() {
        return m_delegate;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            getDelegate().init(internal.osp.servlet.FilterConfig.wrap(filterConfig));
        } catch (internal.osp.servlet.ServletException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try {
            internal.osp.servlet.ServletRequest request;
            internal.osp.servlet.ServletResponse response;
            internal.osp.servlet.FilterChain chain;
            // HTTP requests get the HTTP wrapper so a delegate can treat them as HTTP; any other
            // request falls back to the plain wrapper. Responses follow the same rule, checked
            // independently.
            if (servletRequest instanceof HttpServletRequest) {
                request = internal.osp.servlet.http.HttpServletRequest.wrap((HttpServletRequest) servletRequest);
            } else {
                request = internal.osp.servlet.ServletRequest.wrap(servletRequest);
            }
            if (servletResponse instanceof HttpServletResponse) {
                response = internal.osp.servlet.http.HttpServletResponse.wrap((HttpServletResponse) servletResponse);
            } else {
                response = internal.osp.servlet.ServletResponse.wrap(servletResponse);
            }
            // The chain is wrapped too, so the delegate passes control on through neutral types
            // while the jakarta chain underneath does the work.
            chain = internal.osp.servlet.FilterChain.wrap(filterChain);
            getDelegate().doFilter(request, response, chain);
        } catch (internal.osp.servlet.ServletException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
        getDelegate().destroy();
    }

}
