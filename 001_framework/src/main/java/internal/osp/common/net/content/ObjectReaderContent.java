package internal.osp.common.net.content;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.net.content.ContentFormatterBase;
import internal.osp.common.json.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

/**
 * Reads a JSON response body into an object of a given class (with
 * Jackson).
 *
 * @param <R> type of the object read
 */
public class ObjectReaderContent<R> extends ContentFormatterBase implements ResponseReader<R> {
    private final Class<R> m_type;

    /**
     * Constructor.
     *
     * @param type class of the object read
     */
    public ObjectReaderContent(Class<R> type) {
        m_type = type;
    }

    @Override
    public Collection<? extends MediaType> getSupportedMediaTypes() {
        // JSON is the only supported media type declared.
        return Collections.singleton(MediaType.APPLICATION_JSON);
    }

    @Override
    public R constructResponse(InputStream stream, Charset charset) throws IOException {
        // Each call makes a reader from the shared mapper, so unknown properties in the response
        // are ignored. A missing charset falls back to UTF-8.
        return ObjectMapperFactory.newReaderInstance(m_type)
                .readValue(new InputStreamReader(stream, charset != null ? charset : StandardCharsets.UTF_8));
    }
}
