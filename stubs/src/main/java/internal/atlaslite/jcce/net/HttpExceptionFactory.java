// Replaces outside code: the error response to exception factory of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Makes the exception for an HTTP error response from its status and body.
 *
 * @param <E> The exception made.
 */
public interface HttpExceptionFactory<E extends HttpException>
{
    /** The media types of error bodies this factory reads (sent as Accept). */
    Collection<? extends MediaType> getSupportedMediaTypes();

    E newException(int httpStatus, String contentTypeHeader, InputStream content, MediaType mediaType, Charset charset)
        throws IOException;
}
