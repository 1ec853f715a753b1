// Replaces outside code: the text response body reader of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/**
 * Reads the body as text in its charset.
 */
public class StringResponseReader extends ContentFormatterBase implements ResponseReader<String>
{
    private static final Collection<? extends MediaType> TYPES = Arrays.asList(MediaType.APPLICATION_JSON,
        MediaType.APPLICATION_FORM_URLENCODED, MediaType.TEXT_PLAIN, MediaType.TEXT_HTML);

    @Override
    public Collection<? extends MediaType> getSupportedMediaTypes()
    {
        return TYPES;
    }

    @Override
    public String constructResponse(InputStream stream, Charset charset) throws IOException
    {
        return new String(ContentUtil.readAll(stream), (charset != null) ? charset : StandardCharsets.UTF_8);
    }
}
