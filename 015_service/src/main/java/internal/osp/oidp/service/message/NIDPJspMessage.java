package internal.osp.oidp.service.message;

import internal.osp.servlet.http.HttpServletRequest;

import java.util.Locale;

/**
 * A message shown through a JSP page, with the page name, window height, header and request
 * attributes it needs.
 */
public interface NIDPJspMessage
{
    /**
     * Get the JSP page for this message
     *
     * @return JSP page
     */
    public String getJSP();

    /**
     * Height of the window
     *
     * @return height
     */
    public String getHeight();

    /**
     * Get the header for this message
     *
     * @return header
     */
    public String getHeader( Locale locale );

    /**
     * Add request-specific items to the JSP request.
     *
     * @param request JSP request
     */
    public void addRequestAttributes( HttpServletRequest request );
}
