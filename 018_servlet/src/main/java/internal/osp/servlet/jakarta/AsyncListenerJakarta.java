/*
 * Adapts an API-neutral async listener to jakarta.servlet.AsyncListener. Each callback wraps the
 * jakarta event into the neutral AsyncEvent and passes it to the matching delegate method, letting
 * IOException propagate unchanged.
 */
package internal.osp.servlet.jakarta;

import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;

import java.io.IOException;

public class AsyncListenerJakarta implements AsyncListener {

    private final internal.osp.servlet.AsyncListener m_delegate;

    /**
     * Returns null for a null delegate instead of an adapter, so callers can wrap optional
     * listeners without checking first.
     */
    public static AsyncListener wrap(internal.osp.servlet.AsyncListener delegate) {
        if (delegate != null) return new AsyncListenerJakarta(delegate);
        else return null;
    }

    /**
     * Private, so instances come only through wrap and the delegate is never null.
     */
    private AsyncListenerJakarta(internal.osp.servlet.AsyncListener delegate) {
        m_delegate = delegate;
    }

    protected internal.osp.servlet.AsyncListener getDelegate() {
        return m_delegate;
    }

    @Override
    public void onComplete(AsyncEvent asyncEvent) throws IOException {
        getDelegate().onComplete(internal.osp.servlet.AsyncEvent.wrap(asyncEvent));
    }

    @Override
    public void onTimeout(AsyncEvent asyncEvent) throws IOException {
        getDelegate().onTimeout(internal.osp.servlet.AsyncEvent.wrap(asyncEvent));
    }

    @Override
    public void onError(AsyncEvent asyncEvent) throws IOException {
        getDelegate().onError(internal.osp.servlet.AsyncEvent.wrap(asyncEvent));
    }

    @Override
    public void onStartAsync(AsyncEvent asyncEvent) throws IOException {
        getDelegate().onStartAsync(internal.osp.servlet.AsyncEvent.wrap(asyncEvent));
    }

}
