// Replaces outside code: the library's in-memory output stream, written from its callers.
package internal.atlaslite.jcce.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An output stream into memory with a mark: {@link #reset()} goes back to the mark (the start
 * when none was set) and {@link #truncate(long)} cuts the content.
 */
public class MemoryOutputStream
	extends ByteArrayOutputStream
	implements HasMark, HasTruncate
{
	private int m_mark;

	/** A stream with a small initial buffer. */
	public MemoryOutputStream() {
		super();
	}

	/**
	 * @param size Initial buffer size.
	 */
	public MemoryOutputStream(int size) {
		super(size);
	}

	@Override
	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	/** Marks the current position. */
	@Override
	public synchronized void mark() {
		m_mark = count;
	}

	/** Drops what was written after the mark. */
	@Override
	public synchronized void reset() {
		count = Math.min(m_mark, count);
	}

	/** @return The number of octets written. */
	@Override
	public synchronized long position() {
		return count;
	}

	/**
	 * @param size The new length; it may not exceed the current one.
	 * @throws IOException If the size is negative or larger than the content.
	 */
	@Override
	public synchronized void truncate(long size) throws IOException {
		if (size < 0 || size > count) {
			throw new IOException("Cannot truncate " + count + " octets to " + size);
		}
		count = (int) size;
		if (m_mark > count) {
			m_mark = count;
		}
	}

	@Override
	public void close() {
		// nothing to release
	}
}
