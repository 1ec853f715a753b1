// Replaces outside code: the library's binary writer for cluster messages and tokens, written from its callers.
package internal.atlaslite.jcce.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes numbers big-endian (as {@link DataOutputStream}) and strings and octet strings with
 * an encoded length; {@link BinaryInputStream} reads them back.
 * <p>
 * An encoded length is written in groups of seven bits, lowest first, each octet but the last
 * with its high bit set. A string or octet string is its length plus one as an encoded length
 * (0 stands for null), then its octets; strings are UTF-8.
 */
public class BinaryOutputStream
	extends DataOutputStream
{
	/**
	 * @param out Stream written to.
	 */
	public BinaryOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * @param length A length, not negative.
	 * @throws IOException On write failure.
	 */
	public void writeEncodedLength(int length) throws IOException {
		if (length < 0) {
			throw new IllegalArgumentException("Negative length: " + length);
		}
		int value = length;
		while (value >= 0x80) {
			write((value & 0x7f) | 0x80);
			value >>>= 7;
		}
		write(value);
	}

	/**
	 * @param value A string; may be null.
	 * @throws IOException On write failure.
	 */
	public void writeString(String value) throws IOException {
		writeOctetString(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param value Octets; may be null.
	 * @throws IOException On write failure.
	 */
	public void writeOctetString(byte[] value) throws IOException {
		if (value == null) {
			writeEncodedLength(0);
		} else {
			writeEncodedLength(value.length + 1);
			write(value, 0, value.length);
		}
	}
}
