// Replaces outside code: the library's input stream that copies what is read, written from its callers.
package internal.atlaslite.jcce.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream that writes each octet read to an output stream as well.
 */
public class TeeInputStream
	extends FilterInputStream
{
	private final OutputStream m_copy;

	/**
	 * @param in Stream read from.
	 * @param copy Stream that receives a copy of what is read.
	 */
	public TeeInputStream(InputStream in, OutputStream copy) {
		super(in);
		m_copy = copy;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) {
			m_copy.write(b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			m_copy.write(b, off, n);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		byte[] buffer = new byte[8192];
		long skipped = 0;
		while (skipped < n) {
			int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
			if (read < 0) {
				break;
			}
			skipped += read;
		}
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
