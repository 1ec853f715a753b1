package internal.osp.common.json.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * The shared, configured Jackson object mapper: unknown properties are
 * ignored when reading and <code>null</code> properties left out when
 * writing.
 */
public final class ObjectMapperFactory {
    /**
     * Ignoring unknown properties lets input gain fields without breaking reads. NON_NULL keeps
     * null fields out of written JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private ObjectMapperFactory() {
    }

    /**
     * Returns the shared mapper (thread safe once configured; do not
     * reconfigure it).
     *
     * @return mapper
     */
    public static ObjectMapper getMapperInstance() {
        return MAPPER;
    }

    /**
     * Returns a reader for a type.
     *
     * @param type type to read
     * @return reader
     */
    public static ObjectReader newReaderInstance(Class<?> type) {
        // Readers and writers carry the mapper's settings and are immutable, so creating one per
        // call is cheap and thread safe.
        return MAPPER.readerFor(type);
    }

    /**
     * Returns a writer.
     *
     * @return writer
     */
    public static ObjectWriter newWriterInstance() {
        return MAPPER.writer();
    }
}
