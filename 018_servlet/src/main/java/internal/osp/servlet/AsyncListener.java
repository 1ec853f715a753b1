package internal.osp.servlet;

import java.io.IOException;

/**
 * Notified by the container about an asynchronous operation, through AsyncListenerJavax or
 * AsyncListenerJakarta.
 */
public interface AsyncListener {

    /**
     * Callbacks get the common AsyncEvent, so an implementation depends on neither javax nor
     * jakarta types.
     */
    public void onComplete(AsyncEvent event) throws IOException;
    public void onTimeout(AsyncEvent event) throws IOException;
    public void onError(AsyncEvent event) throws IOException;
    public void onStartAsync(AsyncEvent event) throws IOException;

}
