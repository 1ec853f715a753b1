// Replaces outside code: the empty key selector of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

/**
 * A key selector without keys: a single key selector that has none, so every lookup finds
 * nothing; subclasses override the lookups they support.
 */
public class NullKeySelector extends SingleKeySelector
{
    public static final NullKeySelector INSTANCE = new NullKeySelector();
}
