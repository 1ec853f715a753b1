package internal.osp.servlet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Common view of a response, implemented over the container's response by ServletResponseJavax
 * and ServletResponseJakarta.
 */
public interface ServletResponse {

    /**
     * True once the status and headers have been sent to the client.
     */
    public boolean isCommitted();
    public void setContentType(String type);
    /**
     * This takes an int, so a body of 2147483648 bytes or more cannot be declared through this
     * view.
     */
    public void setContentLength(int len);

    /**
     * The container's own body stream, handed out as a plain OutputStream.
     */
    public OutputStream getOutputStream() throws IOException;

    /**
     * Overloads pick the adapter by static type; each returns null for a null response.
     */
    public static ServletResponse wrap(javax.servlet.ServletResponse response) {
        return internal.osp.servlet.javax.ServletResponseJavax.wrap(response);
    }

    public static ServletResponse wrap(jakarta.servlet.ServletResponse response) {
        return internal.osp.servlet.jakarta.ServletResponseJakarta.wrap(response);
    }

    /**
     * Gives back the container's response; a response not made by wrap(javax.servlet.ServletResponse)
     * fails with a ClassCastException.
     */
    public static javax.servlet.ServletResponse unwrapForJavax(ServletResponse response) {
        // Unlike the request unwrap, no wrapper layers are stripped here. Only the adapter itself
        // passes the cast.
        return (response != null) ? ((internal.osp.servlet.javax.ServletResponseJavax) response).getDelegate() : null;
    }

    /**
     * Same as unwrapForJavax, for a response made by wrap(jakarta.servlet.ServletResponse).
     */
    public static jakarta.servlet.ServletResponse unwrapForJakarta(ServletResponse response) {
        // The response is cast straight to the jakarta adapter, so a javax one throws
        // ClassCastException.
        return (response != null) ? ((internal.osp.servlet.jakarta.ServletResponseJakarta) response).getDelegate() : null;
    }

}
