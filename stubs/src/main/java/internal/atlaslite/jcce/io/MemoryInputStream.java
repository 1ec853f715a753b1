// Replaces outside code: the library's in-memory input stream, written from its callers.
package internal.atlaslite.jcce.io;

import java.io.ByteArrayInputStream;

/**
 * An input stream over an octet array, with a mark and a position.
 */
public class MemoryInputStream
	extends ByteArrayInputStream
	implements HasMark
{
	/**
	 * @param data The octets (not copied).
	 */
	public MemoryInputStream(byte[] data) {
		super(data);
	}

	/**
	 * @param data The octets (not copied).
	 * @param offset First octet read.
	 * @param length Number of octets read.
	 */
	public MemoryInputStream(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	/** Marks the current position for {@link #reset()}. */
	@Override
	public synchronized void mark() {
		mark = pos;
	}

	/** @return The index of the next octet read in the array. */
	@Override
	public synchronized long position() {
		return pos;
	}
}
