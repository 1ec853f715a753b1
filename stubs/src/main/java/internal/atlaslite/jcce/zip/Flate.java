// Replaces outside code: the library's DEFLATE helpers (RFC 1951), written from its callers.
package internal.atlaslite.jcce.zip;

import internal.atlaslite.jcce.util.Base64Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Raw DEFLATE data (no zlib header), as the SAML HTTP-Redirect binding carries it.
 */
public final class Flate
{
	private Flate() {
	}

	/** @return The raw DEFLATE form of the octets, best compression. */
	public static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		try {
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				out.write(buffer, 0, deflater.deflate(buffer));
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/** @return The Base64 text of the raw DEFLATE form of the octets. */
	public static String deflateToBase64(byte[] data) {
		return Base64Util.encode(deflate(data));
	}

	/**
	 * @param data Raw DEFLATE data.
	 * @return The inflated octets.
	 * @throws IOException If the data is not complete DEFLATE data.
	 */
	public static byte[] inflate(byte[] data) throws IOException {
		Inflater inflater = new Inflater(true);
		try {
			// A raw stream needs one extra octet at the end to be read to its end.
			byte[] input = new byte[data.length + 1];
			System.arraycopy(data, 0, input, 0, data.length);
			inflater.setInput(input);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 + 64);
			byte[] buffer = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("Truncated DEFLATE data");
				}
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new IOException("Invalid DEFLATE data", e);
		} finally {
			inflater.end();
		}
	}

	/**
	 * @param base64 Base64 text of raw DEFLATE data.
	 * @return The inflated octets, or null when the text is not such data.
	 */
	public static byte[] inflateToBytes(String base64) {
		try {
			return inflate(Base64Util.decode(base64));
		} catch (IOException | IllegalArgumentException | NullPointerException e) {
			return null;
		}
	}
}
