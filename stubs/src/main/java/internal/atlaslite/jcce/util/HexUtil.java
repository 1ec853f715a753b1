// Replaces outside code: the library's hexadecimal helpers, written from its callers.
package internal.atlaslite.jcce.util;

/**
 * Hexadecimal text of octets.
 */
public final class HexUtil
{
	private static final char[] LOWER = "0123456789abcdef".toCharArray();
	private static final char[] UPPER = "0123456789ABCDEF".toCharArray();

	private HexUtil() {
	}

	/** @return The octets in lower case hex; null for null. */
	public static String bytesToHex(byte[] bytes) {
		return bytes == null ? null : toHex(bytes, bytes.length, LOWER);
	}

	/** @return The first <code>maxBytes</code> octets in lower case hex, followed by "..." when some are left out. */
	public static String bytesToHex(byte[] bytes, int maxBytes) {
		if (bytes == null) {
			return null;
		}
		return bytes.length <= maxBytes ? toHex(bytes, bytes.length, LOWER) : toHex(bytes, maxBytes, LOWER) + "...";
	}

	/** @return The octets in upper case hex; null for null. */
	public static String bytesToHexUC(byte[] bytes) {
		return bytes == null ? null : toHex(bytes, bytes.length, UPPER);
	}

	/** @return The two lower case hex digits of an octet. */
	public static String byteToHex(byte b) {
		return new String(new char[] {LOWER[(b >> 4) & 0xf], LOWER[b & 0xf]});
	}

	private static String toHex(byte[] bytes, int count, char[] digits) {
		char[] result = new char[count * 2];
		for (int i = 0; i < count; i++) {
			result[2 * i] = digits[(bytes[i] >> 4) & 0xf];
			result[2 * i + 1] = digits[bytes[i] & 0xf];
		}
		return new String(result);
	}

	/**
	 * @param hex Hex text of an even length (either case).
	 * @return The octets; null for null.
	 * @throws IllegalArgumentException If the text is not hex.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits");
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) ((hexToByte(hex.charAt(2 * i)) << 4) | hexToByte(hex.charAt(2 * i + 1)));
		}
		return result;
	}

	/**
	 * @param c A hex digit.
	 * @return Its value.
	 * @throws IllegalArgumentException If it is not a hex digit.
	 */
	public static byte hexToByte(char c) {
		if (!isHexChar(c)) {
			throw new IllegalArgumentException("Not a hex digit: " + c);
		}
		return (byte) Character.digit(c, 16);
	}

	/** @return Whether the character is 0-9, a-f or A-F. */
	public static boolean isHexChar(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
	}

	/** @return Whether the text is not empty, of even length and all hex digits. */
	public static boolean isLikelyHexString(String value) {
		if (value == null || value.isEmpty() || value.length() % 2 != 0) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			if (!isHexChar(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
