// Replaces outside code: the "writes itself as JSON" interface of a JSON library, written from its callers.
package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * An object that writes itself as JSON events to a handler.
 */
public interface HasToJson
{
    void toJson(JSONHandler handler) throws IOException;
}
