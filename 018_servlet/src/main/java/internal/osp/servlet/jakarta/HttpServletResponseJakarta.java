/*
 * Adapts a jakarta.servlet HTTP response to the common HTTP response. The container's response is
 * kept by the ServletResponseJakarta base and narrowed back to the HTTP type by getDelegate; every
 * header, status and error call here passes straight to it.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents a jakarta.servlet HTTP response as a common HTTP response.
 */
public class HttpServletResponseJakarta extends ServletResponseJakarta implements internal.osp.servlet.http.HttpServletResponse {

    /**
     * The only way to build this adapter, since the constructor is private; null in gives null
     * out.
     */
    public static internal.osp.servlet.http.HttpServletResponse wrap(jakarta.servlet.http.HttpServletResponse delegate) {
        if (delegate != null) return new HttpServletResponseJakarta(delegate);
        else return null;
    }

    private HttpServletResponseJakarta(jakarta.servlet.http.HttpServletResponse delegate) {
        super(delegate);
    }

    @Override
    public jakarta.servlet.http.HttpServletResponse getDelegate() {
        // The cast holds because the private constructor only accepts an HTTP response to hand to
        // super.
        return (jakarta.servlet.http.HttpServletResponse)super.getDelegate();
    }

    @Override
    public boolean containsHeader(String name) {
        return getDelegate().containsHeader(name);
    }

    @Override
    public void sendError(int sc, String msg) throws java.io.IOException {
        // Under the servlet API this commits the response, and it throws IllegalStateException
        // when the response is already committed.
        getDelegate().sendError(sc, msg);
    }

    @Override
    public void setHeader(String name, String value) {
        getDelegate().setHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        getDelegate().addHeader(name, value);
    }

    @Override
    public void setStatus(int sc) {
        getDelegate().setStatus(sc);
    }

    @Override
    public String getHeader(String name) {
        return getDelegate().getHeader(name);
    }

    @Override
    public java.util.Collection<String> getHeaders(String name) {
        // The collection comes from the container and is returned without copying.
        return getDelegate().getHeaders(name);
    }

}
