// Replaces outside code: the library's conversion of values between encodings, written from its callers.
package internal.atlaslite.jcce.encoding;

import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HexUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Converts values between the encoding they are stored in and the encoding they are shown in.
 * A null encoding means {@link EncodingType#NONE}, a null character set means UTF-8.
 */
public final class EncodingUtil
{
	private EncodingUtil() {
	}

	/**
	 * Decodes a stored value: the value (a string in encoding <code>inEncoding</code>, or raw
	 * bytes) is turned into octets and those are written in encoding <code>outEncoding</code>.
	 *
	 * @param value String or byte array; other objects are taken by their string form.
	 * @param inEncoding Encoding of a string value.
	 * @param outEncoding Encoding of the result.
	 * @param charset Character set of the plain text form.
	 * @return The converted value, or null for a null value.
	 */
	public static String decode(Object value, EncodingType inEncoding, EncodingType outEncoding, Charset charset) {
		if (value == null) {
			return null;
		}
		Charset cs = charset != null ? charset : StandardCharsets.UTF_8;
		byte[] octets = value instanceof byte[] ? (byte[]) value : toOctets(value.toString(), inEncoding, cs);
		return fromOctets(octets, outEncoding, cs);
	}

	/**
	 * Encodes a value for storing: the reverse of {@link #decode}.
	 *
	 * @param value Value in encoding <code>outEncoding</code>.
	 * @param inEncoding Encoding the value is stored in.
	 * @param outEncoding Encoding of the given value.
	 * @param charset Character set of the plain text form.
	 * @return The value in encoding <code>inEncoding</code>, or null for a null value.
	 */
	public static String encode(String value, EncodingType inEncoding, EncodingType outEncoding, Charset charset) {
		if (value == null) {
			return null;
		}
		Charset cs = charset != null ? charset : StandardCharsets.UTF_8;
		return fromOctets(toOctets(value, outEncoding, cs), inEncoding, cs);
	}

	private static byte[] toOctets(String value, EncodingType encoding, Charset cs) {
		switch (encoding == null ? EncodingType.NONE : encoding) {
		case BASE64:
			return Base64Util.decode(value);
		case BASE64URL:
			return Base64.getUrlDecoder().decode(value.trim());
		case HEX:
			return HexUtil.hexToBytes(value);
		case URL:
			return URLDecoder.decode(value, cs).getBytes(cs);
		default:
			return value.getBytes(cs);
		}
	}

	private static String fromOctets(byte[] octets, EncodingType encoding, Charset cs) {
		switch (encoding == null ? EncodingType.NONE : encoding) {
		case BASE64:
			return Base64.getEncoder().encodeToString(octets);
		case BASE64URL:
			return Base64.getUrlEncoder().withoutPadding().encodeToString(octets);
		case HEX:
			return HexUtil.bytesToHex(octets);
		case URL:
			return URLEncoder.encode(new String(octets, cs), cs);
		default:
			return new String(octets, cs);
		}
	}
}
