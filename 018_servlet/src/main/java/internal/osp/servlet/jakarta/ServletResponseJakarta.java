package internal.osp.servlet.jakarta;

/**
 * Presents a jakarta.servlet response as a common response; every call writes to the container's
 * response.
 */
public class ServletResponseJakarta implements internal.osp.servlet.ServletResponse {

    /**
     * An HTTP response gets the HTTP adapter, so the result can be cast to the common
     * HttpServletResponse.
     */
    public static internal.osp.servlet.ServletResponse wrap(jakarta.servlet.ServletResponse delegate) {
        // As with requests, the HTTP test comes first, and instanceof is false for null, so null
        // falls through to null.
        if (delegate instanceof jakarta.servlet.http.HttpServletResponse r_httpResponse) return HttpServletResponseJakarta.wrap(r_httpResponse);
        else if (delegate != null) return new ServletResponseJakarta(delegate);
        else return null;
    }

    protected ServletResponseJakarta(jakarta.servlet.ServletResponse delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.ServletResponse m_delegate;

    public jakarta.servlet.ServletResponse getDelegate() {
        return m_delegate;
    }

    @Override
    public boolean isCommitted() {
        return getDelegate().isCommitted();
    }

    @Override
    public void setContentType(String type) {
        getDelegate().setContentType(type);
    }

    @Override
    public void setContentLength(int len) {
        getDelegate().setContentLength(len);
    }

    @Override
    public java.io.OutputStream getOutputStream() throws java.io.IOException {
        // The container's stream is handed out directly. The container allows either the stream or
        // a writer per response, not both.
        return getDelegate().getOutputStream();
    }

}
