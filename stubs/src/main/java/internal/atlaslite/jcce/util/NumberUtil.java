// Replaces outside code: the library's number helpers, written from its callers.
package internal.atlaslite.jcce.util;

/**
 * Number parsing and number forms.
 */
public final class NumberUtil
{
	private NumberUtil() {
	}

	/** @return The number in the (trimmed) text, or the default. */
	public static int parseInt(String value, int defaultValue) {
		return StringUtil.parseInt(value, defaultValue);
	}

	/** @return The number in the (trimmed) text, or the default. */
	public static long parseLong(String value, long defaultValue) {
		return StringUtil.parseLong(value, defaultValue);
	}

	/** @return The eight big-endian octets of a number. */
	public static byte[] longToBytes(long value) {
		byte[] result = new byte[8];
		ByteUtil.putLongToEightBytes(result, 0, value);
		return result;
	}

	/** @return The number in up to eight big-endian octets. */
	public static long longFromBytes(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/** @return The number in base 36. */
	public static String longToCompactString(long value) {
		return Long.toString(value, Character.MAX_RADIX);
	}

	/**
	 * @return The number of a base 36 text.
	 * @throws NumberFormatException If the text is not a base 36 number.
	 */
	public static long longFromCompactString(String value) {
		return Long.parseLong(value, Character.MAX_RADIX);
	}
}
