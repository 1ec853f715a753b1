// Replaces outside code: the library's binary reader for cluster messages and tokens, written from its callers.
package internal.atlaslite.jcce.stream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads what {@link BinaryOutputStream} writes.
 */
public class BinaryInputStream
	extends DataInputStream
{
	/**
	 * @param in Stream read from.
	 */
	public BinaryInputStream(InputStream in) {
		super(in);
	}

	/**
	 * @return A length written by {@link BinaryOutputStream#writeEncodedLength(int)}.
	 * @throws IOException On read failure or a malformed length.
	 */
	public int readEncodedLength() throws IOException {
		int value = 0;
		for (int shift = 0; shift < 32; shift += 7) {
			int b = read();
			if (b < 0) {
				throw new EOFException();
			}
			value |= (b & 0x7f) << shift;
			if ((b & 0x80) == 0) {
				if (value < 0) {
					throw new IOException("Malformed encoded length");
				}
				return value;
			}
		}
		throw new IOException("Malformed encoded length");
	}

	/**
	 * @return A string written by {@link BinaryOutputStream#writeString(String)}; may be null.
	 * @throws IOException On read failure.
	 */
	public String readString() throws IOException {
		byte[] octets = readOctetString();
		return octets == null ? null : new String(octets, StandardCharsets.UTF_8);
	}

	/**
	 * @return Octets written by {@link BinaryOutputStream#writeOctetString(byte[])}; may be null.
	 * @throws IOException On read failure.
	 */
	public byte[] readOctetString() throws IOException {
		int length = readEncodedLength();
		if (length == 0) {
			return null;
		}
		byte[] result = new byte[length - 1];
		readFully(result);
		return result;
	}
}
