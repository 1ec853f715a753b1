/*
 * Adapts a jakarta.servlet request dispatcher to the common RequestDispatcher type. The static
 * wrap factory is the only way to build one, and it turns a null dispatcher into null, so a failed
 * lookup stays null for callers. forward and include each pass the common pair through the
 * unwrapForJakarta helpers, call the container, and rethrow its ServletException as the common
 * one.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents a jakarta.servlet dispatcher as a common dispatcher; the request and response are
 * unwrapped to the container's own objects before dispatching.
 */
public class RequestDispatcherJakarta implements internal.osp.servlet.RequestDispatcher {

    public static internal.osp.servlet.RequestDispatcher wrap(jakarta.servlet.RequestDispatcher delegate) {
        if (delegate != null) return new RequestDispatcherJakarta(delegate);
        else return null;
    }

    private RequestDispatcherJakarta(jakarta.servlet.RequestDispatcher delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.RequestDispatcher m_delegate;

    public jakarta.servlet.RequestDispatcher getDelegate() {
        return m_delegate;
    }

    @Override
    public void forward(internal.osp.servlet.ServletRequest request, internal.osp.servlet.ServletResponse response) throws internal.osp.servlet.ServletException, java.io.IOException {
        try {
            getDelegate().forward(internal.osp.servlet.ServletRequest.unwrapForJakarta(request), internal.osp.servlet.ServletResponse.unwrapForJakarta(response));
        } catch (jakarta.servlet.ServletException e) {
            // IOException passes through unchanged because both sides declare it; only the checked
            // container ServletException needs converting.
            throw new internal.osp.servlet.ServletException(e);
        }
    }

    @Override
    public void include(internal.osp.servlet.ServletRequest request, internal.osp.servlet.ServletResponse response) throws internal.osp.servlet.ServletException, java.io.IOException {
        try {
            getDelegate().include(internal.osp.servlet.ServletRequest.unwrapForJakarta(request), internal.osp.servlet.ServletResponse.unwrapForJakarta(response));
        } catch (jakarta.servlet.ServletException e) {
            throw new internal.osp.servlet.ServletException(e);
        }
    }

}
