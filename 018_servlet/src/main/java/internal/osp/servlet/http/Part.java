package internal.osp.servlet.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a multipart/form-data request, read from the container's part.
 */
public interface Part {

    public String getName();
    public String getContentType();
    public String getSubmittedFileName();
    /**
     * The size is a long in bytes, so parts larger than 2147483647 bytes are reported without
     * overflow.
     */
    public long getSize();
    public InputStream getInputStream() throws IOException;

    /**
     * Overloads pick the adapter by static type; each returns null for a null part.
     */
    public static Part wrap(javax.servlet.http.Part part) {
        return internal.osp.servlet.javax.PartJavax.wrap(part);
    }

    public static Part wrap(jakarta.servlet.http.Part part) {
        return internal.osp.servlet.jakarta.PartJakarta.wrap(part);
    }

}
