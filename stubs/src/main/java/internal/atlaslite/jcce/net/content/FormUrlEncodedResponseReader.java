// Replaces outside code: the application/x-www-form-urlencoded body reader of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.uri.FormQuery;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a form body into its values by name, in order.
 */
public class FormUrlEncodedResponseReader extends ContentFormatterBase
    implements ResponseReader<Map<String, Collection<String>>>
{
    @Override
    public Collection<? extends MediaType> getSupportedMediaTypes()
    {
        return Collections.singleton(MediaType.APPLICATION_FORM_URLENCODED);
    }

    @Override
    public Map<String, Collection<String>> constructResponse(InputStream stream, Charset charset) throws IOException
    {
        String text = new String(ContentUtil.readAll(stream), (charset != null) ? charset : StandardCharsets.UTF_8);
        Map<String, Collection<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> item : new FormQuery(text.trim()).getItems().entrySet())
        {
            result.put(item.getKey(), new ArrayList<>(item.getValue()));
        }
        return result;
    }
}
