/*
 * Adapts a jakarta.servlet asynchronous context to the common AsyncContext by passing each call to
 * the container's context. Objects going out are wrapped into common types, and listeners coming
 * in are wrapped for the container.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents a jakarta.servlet asynchronous context as a common one; listeners added through it reach
 * the container inside AsyncListenerJakarta.
 */
public class AsyncContextJakarta implements internal.osp.servlet.AsyncContext {

    /**
     * The constructor is private, so wrap is the only way to build one; a null context gives null.
     */
    public static internal.osp.servlet.AsyncContext wrap(jakarta.servlet.AsyncContext delegate) {
        if (delegate != null) return new AsyncContextJakarta(delegate);
        else return null;
    }

    private AsyncContextJakarta(jakarta.servlet.AsyncContext delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.AsyncContext m_delegate;

    public jakarta.servlet.AsyncContext getDelegate() {
        return m_delegate;
    }

    @Override
    public internal.osp.servlet.ServletRequest getRequest() {
        // The container's async context returns a plain jakarta.servlet.ServletRequest, so the
        // general request overload is the one picked here.
        return internal.osp.servlet.ServletRequest.wrap(getDelegate().getRequest());
    }

    @Override
    public internal.osp.servlet.ServletResponse getResponse() {
        return internal.osp.servlet.ServletResponse.wrap(getDelegate().getResponse());
    }

    @Override
    public void addListener(internal.osp.servlet.AsyncListener listener) {
        getDelegate().addListener(AsyncListenerJakarta.wrap(listener));
    }

    @Override
    public void dispatch() {
        getDelegate().dispatch();
    }

    @Override
    public void complete() {
        getDelegate().complete();
    }

    @Override
    public void setTimeout(long timeout) {
        // The value is passed on unchanged, in the container's unit of milliseconds.
        getDelegate().setTimeout(timeout);
    }

}
