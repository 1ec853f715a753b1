// Replaces outside code: the library's Base64 helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 text of octets.
 */
public final class Base64Util
{
	/** The alphabet. */
	public enum EncoderType
	{
		/** The standard alphabet with padding (RFC 4648 section 4). */
		Basic,
		/** The URL and file name safe alphabet with padding (RFC 4648 section 5). */
		URL;
	}

	private Base64Util() {
	}

	/** @return The standard Base64 text; null for null. */
	public static String encode(byte[] data) {
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	/** @return The standard Base64 text of the UTF-8 octets of a text; null for null. */
	public static String encode(String data) {
		return data == null ? null : encode(data.getBytes(StandardCharsets.UTF_8));
	}

	/** @return The Base64 text in the given alphabet; null for null. */
	public static String encode(byte[] data, EncoderType type) {
		if (data == null) {
			return null;
		}
		return (type == EncoderType.URL ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(data);
	}

	/** @return The Base64 text with each <code>from</code> character replaced by <code>to</code>. */
	public static String encode(byte[] data, EncoderType type, char from, char to) {
		return encode(data, type, new char[] {from}, new char[] {to});
	}

	/** @return The Base64 text with each <code>from[i]</code> character replaced by <code>to[i]</code>. */
	public static String encode(byte[] data, EncoderType type, char[] from, char[] to) {
		String text = encode(data, type);
		return text == null ? null : replace(text, from, to);
	}

	/** @return The URL-safe Base64 text without padding; null for null. */
	public static String encodeURL(byte[] data) {
		return data == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/** @return The MIME Base64 text (lines of 76 characters); null for null. */
	public static String encodeMIME(byte[] data) {
		return data == null ? null : Base64.getMimeEncoder().encodeToString(data);
	}

	/**
	 * @param text Standard Base64 text; white space is ignored.
	 * @return The octets; null for null.
	 * @throws IllegalArgumentException If the text is not Base64.
	 */
	public static byte[] decode(String text) {
		return decode(text, EncoderType.Basic);
	}

	/**
	 * @param text Base64 text in the given alphabet; white space is ignored, padding is optional.
	 * @return The octets; null for null.
	 * @throws IllegalArgumentException If the text is not Base64.
	 */
	public static byte[] decode(String text, EncoderType type) {
		if (text == null) {
			return null;
		}
		String clean = stripWhiteSpace(text);
		return (type == EncoderType.URL ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(clean);
	}

	/** Decodes a text made by {@link #encode(byte[], EncoderType, char, char)}: <code>from</code> is read as <code>to</code>. */
	public static byte[] decode(String text, EncoderType type, char from, char to) {
		return decode(text, type, new char[] {from}, new char[] {to});
	}

	/** Decodes a text in which each <code>from[i]</code> character is read as <code>to[i]</code>. */
	public static byte[] decode(String text, EncoderType type, char[] from, char[] to) {
		return text == null ? null : decode(replace(text, from, to), type);
	}

	/** @return The octets of MIME Base64 text; null for null. */
	public static byte[] decodeMIME(String text) {
		return text == null ? null : Base64.getMimeDecoder().decode(text);
	}

	/**
	 * Decodes standard or URL-safe Base64 text, whichever alphabet the text uses.
	 *
	 * @return The octets; null for null.
	 * @throws IllegalArgumentException If the text is not Base64.
	 */
	public static byte[] decodeAutoDetect(String text) {
		if (text == null) {
			return null;
		}
		String clean = stripWhiteSpace(text);
		boolean url = clean.indexOf('-') >= 0 || clean.indexOf('_') >= 0;
		return decode(clean, url ? EncoderType.URL : EncoderType.Basic);
	}

	/** @return Whether the text is standard Base64. */
	public static boolean isBase64(String text) {
		return isBase64(text, EncoderType.Basic);
	}

	/** @return Whether the text is Base64 in the given alphabet. */
	public static boolean isBase64(String text, EncoderType type) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		try {
			decode(text, type);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String stripWhiteSpace(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String replace(String text, char[] from, char[] to) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			for (int k = 0; k < from.length; k++) {
				if (chars[i] == from[k]) {
					chars[i] = to[k];
					break;
				}
			}
		}
		return new String(chars);
	}
}
