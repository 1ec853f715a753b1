// Replaces outside code: the library's interface for objects with a name for log records, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with a short name for log records.
 */
public interface HasLoggableName
{
	/** @return The name to log. */
	String getLoggableName();
}
