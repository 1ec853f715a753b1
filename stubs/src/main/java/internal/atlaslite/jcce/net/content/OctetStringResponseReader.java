// Replaces outside code: the binary response body reader of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;

/**
 * Reads the body as bytes, whatever its media type.
 */
public class OctetStringResponseReader implements ResponseReader<byte[]>
{
    @Override
    public Collection<? extends MediaType> getSupportedMediaTypes()
    {
        return Collections.emptyList();
    }

    @Override
    public byte[] constructResponse(InputStream stream, Charset charset) throws IOException
    {
        return ContentUtil.readAll(stream);
    }
}
