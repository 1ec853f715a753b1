// Replaces outside code: the "reads itself from JSON" interface of a JSON library, written from its callers.
package internal.atlaslite.jcce.json;

/**
 * An object that fills itself from JSON events through the handler it returns.
 */
public interface HasFromJson
{
    JSONHandler getHandler();
}
