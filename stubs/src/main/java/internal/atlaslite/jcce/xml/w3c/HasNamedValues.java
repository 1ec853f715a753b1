// Replaces outside code: the library's interface for objects that carry named values, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

/**
 * An object with a set of named values.
 */
public interface HasNamedValues
{
	/** @return The named values (never null). */
	ConfigNamedValues getNamedValues();
}
