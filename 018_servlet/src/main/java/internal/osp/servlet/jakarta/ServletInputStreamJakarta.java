/*
 * Adapts a jakarta.servlet input stream to the common ServletInputStream, passing every read,
 * availability and close call to the container's stream. isFinished and isReady report the
 * container's non-blocking read state, so a caller polling them sees exactly what the container
 * sees.
 */
package internal.osp.servlet.jakarta;

/**
 * Reads the request body from a jakarta.servlet input stream.
 */
public class ServletInputStreamJakarta extends internal.osp.servlet.ServletInputStream {

    public static internal.osp.servlet.ServletInputStream wrap(jakarta.servlet.ServletInputStream delegate) {
        if (delegate != null) return new ServletInputStreamJakarta(delegate);
        else return null;
    }

    private ServletInputStreamJakarta(jakarta.servlet.ServletInputStream delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.ServletInputStream m_delegate;

    public jakarta.servlet.ServletInputStream getDelegate() {
        return m_delegate;
    }

    @Override
    public int read() throws java.io.IOException {
        // Returns one byte as 0 to 255, or -1 once the body is exhausted, per the InputStream
        // contract.
        return getDelegate().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws java.io.IOException {
        // Passed on whole, so the container's stream can fill the buffer in one call.
        return getDelegate().read(b, off, len);
    }

    @Override
    public int available() throws java.io.IOException {
        return getDelegate().available();
    }

    @Override
    public void close() throws java.io.IOException {
        // Closes the container's stream itself, not just this adapter.
        getDelegate().close();
    }

    @Override
    public boolean isFinished() {
        return getDelegate().isFinished();
    }

    @Override
    public boolean isReady() {
        return getDelegate().isReady();
    }

}
