// Replaces outside code: the library's interface for objects that may hold nothing, written from its callers.
package internal.atlaslite.jcce.xml;

/**
 * An object that can tell whether it holds anything worth writing.
 */
public interface HasIsEmpty
{
	/** @return Whether the object holds nothing beyond its defaults. */
	boolean isEmpty();
}
