/*
 * Adapts a jakarta.servlet asynchronous event to the common AsyncEvent. Each getter reads the
 * container's event on the call and wraps what comes back into a common type.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents a jakarta.servlet asynchronous event as a common event.
 */
public class AsyncEventJakarta extends internal.osp.servlet.AsyncEvent {

    /**
     * Builds the adapter only through this method, because the constructor is private; null in
     * gives null out.
     */
    public static internal.osp.servlet.AsyncEvent wrap(jakarta.servlet.AsyncEvent delegate) {
        if (delegate != null) return new AsyncEventJakarta(delegate);
        else return null;
    }

    private AsyncEventJakarta(jakarta.servlet.AsyncEvent delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.AsyncEvent m_delegate;

    public jakarta.servlet.AsyncEvent getDelegate() {
        return m_delegate;
    }

    @Override
    public internal.osp.servlet.AsyncContext getAsyncContext() {
        return internal.osp.servlet.AsyncContext.wrap(getDelegate().getAsyncContext());
    }

    @Override
    public internal.osp.servlet.ServletRequest getSuppliedRequest() {
        return internal.osp.servlet.ServletRequest.wrap(getDelegate().getSuppliedRequest());
    }

    @Override
    public internal.osp.servlet.ServletResponse getSuppliedResponse() {
        return internal.osp.servlet.ServletResponse.wrap(getDelegate().getSuppliedResponse());
    }

    @Override
    public Throwable getThrowable() {
        // The throwable is returned as the container holds it and is not turned into an internal
        // exception type.
        return getDelegate().getThrowable();
    }

}
