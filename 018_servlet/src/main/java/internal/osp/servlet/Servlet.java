package internal.osp.servlet;

import java.io.IOException;

/**
 * Common servlet; ServletContext.addServlet hands it to the container through ServletJavax or
 * ServletJakarta.
 */
public interface Servlet {

    /**
     * The config arrives in the common view, so init code is the same under javax and jakarta.
     */
    public void init(ServletConfig config) throws ServletException;
    public ServletConfig getServletConfig();
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException;
    public String getServletInfo();
    public void destroy();

}
