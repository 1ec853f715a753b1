// Replaces outside code: the JSON response body reader of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;

/**
 * Reads a JSON body into an object through the handler it gives, and returns that object.
 *
 * @param <T> The object filled.
 */
public class JsonContentReader<T extends HasFromJson> extends ContentFormatterBase implements ResponseReader<T>
{
    private final T m_target;

    public JsonContentReader(T target)
    {
        m_target = target;
    }

    @Override
    public Collection<? extends MediaType> getSupportedMediaTypes()
    {
        return Collections.singleton(MediaType.APPLICATION_JSON);
    }

    @Override
    public T constructResponse(InputStream stream, Charset charset) throws IOException
    {
        JSONParser parser = JSONParserFactory.newInstance().newParser(stream, charset);
        parser.setHandler(m_target.getHandler());
        try
        {
            parser.parse();
        }
        catch (JSONParseException e)
        {
            throw new IOException("Error parsing JSON response: " + e.getMessage(), e);
        }
        return m_target;
    }
}
