/*
 * Adapts one part of a jakarta.servlet multipart request to the common Part. Each getter reads the
 * container's part on the call, with no copying or caching.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents one part of a jakarta.servlet multipart request as a common part.
 */
public class PartJakarta implements internal.osp.servlet.http.Part {

    /**
     * The only way to build this adapter; a null part gives null.
     */
    public static internal.osp.servlet.http.Part wrap(jakarta.servlet.http.Part delegate) {
        if (delegate != null) return new PartJakarta(delegate);
        else return null;
    }

    private PartJakarta(jakarta.servlet.http.Part delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.http.Part m_delegate;

    public jakarta.servlet.http.Part getDelegate() {
        return m_delegate;
    }

    @Override
    public String getName() {
        return getDelegate().getName();
    }

    @Override
    public String getContentType() {
        return getDelegate().getContentType();
    }

    @Override
    public String getSubmittedFileName() {
        return getDelegate().getSubmittedFileName();
    }

    @Override
    public long getSize() {
        // The size is in bytes, as the container reports it.
        return getDelegate().getSize();
    }

    @Override
    public java.io.InputStream getInputStream() throws java.io.IOException {
        // The container's stream is handed out directly, since the common Part declares a plain
        // InputStream.
        return getDelegate().getInputStream();
    }

}
