/*
 * Adapts a jakarta.servlet HTTP session to the common HttpSession by passing calls to the
 * container's session.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents a jakarta.servlet HTTP session as a common session.
 */
public class HttpSessionJakarta implements internal.osp.servlet.http.HttpSession {

    /**
     * The constructor is private, so this is the only way in; a null session gives null.
     */
    public static internal.osp.servlet.http.HttpSession wrap(jakarta.servlet.http.HttpSession delegate) {
        if (delegate != null) return new HttpSessionJakarta(delegate);
        else return null;
    }

    private HttpSessionJakarta(jakarta.servlet.http.HttpSession delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.http.HttpSession m_delegate;

    public jakarta.servlet.http.HttpSession getDelegate() {
        return m_delegate;
    }

    @Override
    public void invalidate() {
        // Ends the container's own session.
        getDelegate().invalidate();
    }

}
