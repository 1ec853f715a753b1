// Replaces outside code: the library's array helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Array helpers.
 */
public final class ArrayUtil
{
	private ArrayUtil() {
	}

	/** @return Whether the array is null or empty. */
	public static <T> boolean isEmpty(T[] array) {
		return array == null || array.length == 0;
	}

	/** @return Whether the array is null or empty. */
	public static boolean isEmpty(byte[] array) {
		return array == null || array.length == 0;
	}

	/** @return Whether the array is null or empty. */
	public static boolean isEmpty(char[] array) {
		return array == null || array.length == 0;
	}

	/** @return A new modifiable list of the items; empty for null. */
	public static <T> Collection<T> toCollection(T[] array) {
		return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
	}

	/** @return The characters of UTF-8 octets, decoded without an intermediate string; null for null. */
	public static char[] toCharArray(byte[] utf8) {
		if (utf8 == null) {
			return null;
		}
		CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(utf8));
		char[] result = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
		Arrays.fill(buffer.array(), '\0');
		return result;
	}

	/** Overwrites the array with zeros. */
	public static void secureClear(byte[] array) {
		if (array != null) {
			Arrays.fill(array, (byte) 0);
		}
	}

	/** @return Whether the array holds the value. */
	public static boolean contains(byte[] array, byte value) {
		if (array != null) {
			for (byte b : array) {
				if (b == value) {
					return true;
				}
			}
		}
		return false;
	}

	/** @return A new array with the octets of the first then the second (null read as empty). */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] first = a == null ? new byte[0] : a;
		byte[] second = b == null ? new byte[0] : b;
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** @return Whether <code>length</code> octets of <code>a</code> from <code>aOffset</code> equal those of <code>b</code> from <code>bOffset</code>; false when either range is out of bounds. */
	public static boolean equals(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		if (a == null || b == null || aOffset < 0 || bOffset < 0 || length < 0
				|| aOffset + length > a.length || bOffset + length > b.length) {
			return false;
		}
		return Arrays.equals(a, aOffset, aOffset + length, b, bOffset, bOffset + length);
	}

	/** @return The order of two arrays as {@link ByteUtil#COMPARATOR} gives it. */
	public static int compare(byte[] a, byte[] b) {
		return ByteUtil.COMPARATOR.compare(a, b);
	}
}
