// Replaces outside code: the event interface of a streaming JSON library, written from its callers.
package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * Receives the events of a JSON document in document order. Each method returns the handler so
 * that calls can be chained, e.g. {@code handler.name("a").stringValue("b")}.
 */
public interface JSONHandler
{
    JSONHandler startObject() throws IOException;

    JSONHandler endObject() throws IOException;

    JSONHandler startArray() throws IOException;

    JSONHandler endArray() throws IOException;

    /** The name of the next member of the current object. */
    JSONHandler name(String name) throws IOException;

    JSONHandler stringValue(String value) throws IOException;

    /** A number, given in its JSON text form. */
    JSONHandler numberValue(String value) throws IOException;

    JSONHandler booleanValue(boolean value) throws IOException;

    JSONHandler nullValue() throws IOException;
}
