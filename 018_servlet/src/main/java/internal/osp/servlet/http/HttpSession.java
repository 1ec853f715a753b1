package internal.osp.servlet.http;

/**
 * Common view of the container's HTTP session.
 */
public interface HttpSession {

    /**
     * After this the container's session ends. Per the servlet API, further use of it throws
     * IllegalStateException.
     */
    public void invalidate();

    /**
     * Overloads pick the adapter by static type; each returns null for a null session.
     */
    public static HttpSession wrap(javax.servlet.http.HttpSession session) {
        return internal.osp.servlet.javax.HttpSessionJavax.wrap(session);
    }

    public static HttpSession wrap(jakarta.servlet.http.HttpSession session) {
        return internal.osp.servlet.jakarta.HttpSessionJakarta.wrap(session);
    }

}
