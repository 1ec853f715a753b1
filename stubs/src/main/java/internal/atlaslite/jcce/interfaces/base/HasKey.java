// Replaces outside code: the library's interface for objects with a key, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with a key.
 *
 * @param <K> Key type.
 */
public interface HasKey<K>
{
	/** @return The key. */
	K getKey();
}
