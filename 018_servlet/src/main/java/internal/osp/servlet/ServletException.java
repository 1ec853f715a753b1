package internal.osp.servlet;

/**
 * Checked exception of the common servlet layer; the adapters turn it into the container's own
 * ServletException at the boundary, and back.
 */
public class ServletException extends Exception {

    /**
     * Exception is Serializable, so the id is fixed to keep serialized forms readable while the
     * fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public ServletException() {
        super();
    }

    public ServletException(String message) {
        super(message);
    }

    public ServletException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

    /**
     * The message becomes rootCause's toString, or null when rootCause is null.
     */
    public ServletException(Throwable rootCause) {
        super(rootCause);
    }

    /**
     * Same as getCause(); kept under the servlet API's name.
     */
    public Throwable getRootCause() {
        return getCause();
    }

}
