package internal.osp.common.net.content;

import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.ContentFormatterBase;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes an object as a JSON request body (with Jackson).
 *
 * @param <W> type of the object written
 */
public class ObjectWriterContent<W> extends ContentFormatterBase implements ContentWriter {
    private final W m_object;

    /**
     * Constructor.
     *
     * @param object object to write
     */
    public ObjectWriterContent(W object) {
        m_object = object;
    }

    /**
     * Returns the object written.
     *
     * @return object
     */
    public W getObject() {
        return m_object;
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON;
    }

    @Override
    public Charset getEncoding() {
        return StandardCharsets.UTF_8;
    }

    /**
     * The whole JSON is built as a string in memory before it is written. The stream is neither
     * flushed nor closed here.
     */
    @Override
    public void writeContent(OutputStream stream) throws IOException {
        // Written as bytes: Jackson closes a Writer it writes to, and the stream belongs to the caller.
        stream.write(ObjectMapperFactory.newWriterInstance().writeValueAsString(m_object).getBytes(getEncoding()));
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent) {
        // Only the class name of the object is shown, never its content.
        StringUtil.toStringSimpleClass(builder, this, indent);
        StringUtil.toString(builder, "Object", m_object == null ? null : m_object.getClass().getName(), indent + 1);
        return builder;
    }
}
