// Replaces outside code: the library's interface for streams with a mark and a position, written from its callers.
package internal.atlaslite.jcce.io;

/**
 * A stream with a mark and a position.
 */
public interface HasMark
{
	/** Marks the current position. */
	void mark();

	/** @return The current position in bytes. */
	long position();
}
