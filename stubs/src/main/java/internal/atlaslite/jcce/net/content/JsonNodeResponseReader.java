// Replaces outside code: the JSON tree response body reader of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.tree.DOMProducer;
import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;

/**
 * Reads a JSON body into a tree and returns its root. A malformed body throws an IOException
 * whose cause is the JSONParseException.
 */
public class JsonNodeResponseReader extends ContentFormatterBase implements ResponseReader<JSONNode>
{
    @Override
    public Collection<? extends MediaType> getSupportedMediaTypes()
    {
        return Collections.singleton(MediaType.APPLICATION_JSON);
    }

    @Override
    public JSONNode constructResponse(InputStream stream, Charset charset) throws IOException
    {
        DOMProducer producer = DOMProducer.newInstance();
        JSONParser parser = JSONParserFactory.newInstance().newParser(stream, charset);
        parser.setHandler(producer);
        try
        {
            parser.parse();
        }
        catch (JSONParseException e)
        {
            throw new IOException("Error parsing JSON response: " + e.getMessage(), e);
        }
        return producer.getJSONResult();
    }
}
