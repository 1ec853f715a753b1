package internal.osp.servlet.jakarta;

/**
 * Lets a common filter continue the container's jakarta.servlet filter chain. The request and
 * response are unwrapped to the container's own objects before they are passed on.
 */
public class FilterChainJakarta implements internal.osp.servlet.FilterChain {

    public static internal.osp.servlet.FilterChain wrap(jakarta.servlet.FilterChain delegate) {
        if (delegate != null) return new FilterChainJakarta(delegate);
        else return null;
    }

    private FilterChainJakarta(jakarta.servlet.FilterChain delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.FilterChain m_delegate;

    public jakarta.servlet.FilterChain getDelegate() {
        return m_delegate;
    }

    @Override
    public void doFilter(internal.osp.servlet.ServletRequest request, internal.osp.servlet.ServletResponse response) throws java.io.IOException, internal.osp.servlet.ServletException {
        try {
            // Only the container's own request and response move down the chain, so anything a
            // common wrapper changes is dropped here.
            getDelegate().doFilter(internal.osp.servlet.ServletRequest.unwrapForJakarta(request), internal.osp.servlet.ServletResponse.unwrapForJakarta(response));
        } catch (jakarta.servlet.ServletException e) {
            // The container's exception becomes the cause, so getRootCause gives it back and the
            // message is its toString.
            throw new internal.osp.servlet.ServletException(e);
        }
    }

}
