// Replaces outside code: the HTTP response body reader interface of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Turns a successful HTTP response body into an object.
 *
 * @param <T> The object made.
 */
public interface ResponseReader<T>
{
    /** The media types this reader reads (sent as Accept). */
    Collection<? extends MediaType> getSupportedMediaTypes();

    /** Reads the body; the charset is the one of the Content-Type (UTF-8 when none was given). */
    T constructResponse(InputStream stream, Charset charset) throws IOException;
}
