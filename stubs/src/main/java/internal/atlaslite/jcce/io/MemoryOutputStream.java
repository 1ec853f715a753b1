// Replaces outside code: the library's in-memory output stream, written from its callers.
package internal.atlaslite.jcce.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An output stream into memory with a mark: {@link #reset()} goes back to the mark (the start
 * when none was set) and {@link #truncate(long)} sets the length, up to the octets written so far
 * (so that content written before a reset can be taken back after a field was patched).
 */
public class MemoryOutputStream
	extends OutputStream
	implements HasMark, HasTruncate
{
	private byte[] m_buf;

	private int m_count;

	private int m_mark;

	private int m_written;

	/** A stream with a small initial buffer. */
	public MemoryOutputStream() {
		this(32);
	}

	/**
	 * @param size Initial buffer size.
	 */
	public MemoryOutputStream(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: " + size);
		}
		m_buf = new byte[size];
	}

	private void ensureCapacity(int needed) {
		if (needed > m_buf.length) {
			m_buf = Arrays.copyOf(m_buf, Math.max(needed, Math.max(32, m_buf.length * 2)));
		}
	}

	@Override
	public synchronized void write(int b) {
		ensureCapacity(m_count + 1);
		m_buf[m_count++] = (byte) b;
		m_written = Math.max(m_written, m_count);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		ensureCapacity(m_count + len);
		System.arraycopy(b, off, m_buf, m_count, len);
		m_count += len;
		m_written = Math.max(m_written, m_count);
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/** @return A copy of the content. */
	public synchronized byte[] toByteArray() {
		return Arrays.copyOf(m_buf, m_count);
	}

	/** @return The number of octets held. */
	public synchronized int size() {
		return m_count;
	}

	/** Marks the current position. */
	@Override
	public synchronized void mark() {
		m_mark = m_count;
	}

	/**
	 * Drops what was written after the mark.
	 *
	 * @throws IOException If the mark lies beyond the content.
	 */
	public synchronized void reset() throws IOException {
		if (m_mark > m_count) {
			throw new IOException("Mark " + m_mark + " lies beyond the content of " + m_count + " octets");
		}
		m_count = m_mark;
	}

	/** @return The number of octets written. */
	@Override
	public synchronized long position() {
		return m_count;
	}

	/**
	 * @param size The new length; it may not exceed the octets written.
	 * @throws IOException If the size is negative or larger than the octets written.
	 */
	@Override
	public synchronized void truncate(long size) throws IOException {
		if (size < 0 || size > m_written) {
			throw new IOException("Cannot truncate " + m_count + " octets to " + size);
		}
		m_count = (int) size;
		if (m_mark > m_count) {
			m_mark = m_count;
		}
	}

	@Override
	public void close() {
		// nothing to release
	}
}
