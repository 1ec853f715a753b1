// Replaces outside code: the do-nothing handler of a streaming JSON library, written from its callers.
package internal.atlaslite.jcce.json;

/**
 * A handler that accepts any well-nested document and ignores its content; it only keeps track of
 * the position, so subclasses can pick the events they care about.
 */
public class NullJsonHandler extends JsonHandlerBase
{
}
