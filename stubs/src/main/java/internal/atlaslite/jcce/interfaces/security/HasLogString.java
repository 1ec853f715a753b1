// Replaces outside code: the library's interface for objects with a log form that hides secrets, written from its callers.
package internal.atlaslite.jcce.interfaces.security;

/**
 * An object with a string form for logs in which secrets are masked.
 */
public interface HasLogString
{
	/** @return The string to log. */
	String toLogString();
}
