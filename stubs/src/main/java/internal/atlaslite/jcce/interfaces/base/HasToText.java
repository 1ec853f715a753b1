// Replaces outside code: the library's interface for objects written as plain text, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

/**
 * An object that can be written as plain text.
 */
public interface HasToText
{
	/** @return The text form. */
	String toText();
}
