package internal.osp.framework.servlet.filter;

import internal.osp.servlet.FilterChain;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Blocks direct access: every matching request gets 403 "Invalid JSP", and the filter chain is
 * never called.
 */
public class NIDPJspFilter extends FilterBase {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
           ServletException {
        ((HttpServletResponse) response).sendError(HttpURLConnection.HTTP_FORBIDDEN, "Invalid JSP");
    }

}
