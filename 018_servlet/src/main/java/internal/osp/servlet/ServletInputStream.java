package internal.osp.servlet;

import java.io.InputStream;

/**
 * Request body stream; the adapters read the container's stream.
 */
public abstract class ServletInputStream extends InputStream {

    /**
     * True once all data of the body has been read.
     */
    public abstract boolean isFinished();

    /**
     * True when data can be read without blocking.
     */
    public abstract boolean isReady();

    /**
     * Overloads pick the adapter by static type; each returns null for a null stream.
     */
    public static ServletInputStream wrap(javax.servlet.ServletInputStream stream) {
        // A bare null argument matches both overloads and does not compile. A null variable of
        // either container type picks its adapter and gets null back.
        return internal.osp.servlet.javax.ServletInputStreamJavax.wrap(stream);
    }

    public static ServletInputStream wrap(jakarta.servlet.ServletInputStream stream) {
        return internal.osp.servlet.jakarta.ServletInputStreamJakarta.wrap(stream);
    }

}
