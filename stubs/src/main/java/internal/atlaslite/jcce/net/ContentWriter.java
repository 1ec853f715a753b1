// Replaces outside code: the HTTP request body writer interface of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the body of an HTTP request.
 */
public interface ContentWriter extends HasBuildString
{
    /** The media type of the body (sent as Content-Type). */
    MediaType getMediaType();

    /** The charset of a text body (sent as the charset parameter), or null for binary bodies. */
    Charset getEncoding();

    void writeContent(OutputStream stream) throws IOException;
}
