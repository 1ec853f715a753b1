// Replaces outside code: the library's interface for objects that track changes, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

/**
 * An object that knows whether it changed since it was stored.
 */
public interface HasIsDirty
{
	/** @return Whether the object changed. */
	boolean isDirty();
}
