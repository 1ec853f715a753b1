package internal.osp.servlet;

/**
 * Common view of an asynchronous event, so one listener implementation can receive events from
 * both javax and jakarta containers.
 */
public abstract class AsyncEvent {

    public abstract AsyncContext getAsyncContext();
    public abstract ServletRequest getSuppliedRequest();
    public abstract ServletResponse getSuppliedResponse();
    public abstract Throwable getThrowable();

    /**
     * Overloads pick the adapter by static type; each returns null for a null event.
     */
    public static AsyncEvent wrap(javax.servlet.AsyncEvent event) {
        return internal.osp.servlet.javax.AsyncEventJavax.wrap(event);
    }

    /**
     * A bare null argument matches both overloads and does not compile; cast it to choose the API.
     */
    public static AsyncEvent wrap(jakarta.servlet.AsyncEvent event) {
        return internal.osp.servlet.jakarta.AsyncEventJakarta.wrap(event);
    }

}
