// Replaces outside code: the library's octet array helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Octet arrays: big-endian numbers in them, parts of them and their order.
 */
public final class ByteUtil
{
	/** An empty array. */
	public static final byte[] EMPTY_ARRAY = new byte[0];

	/**
	 * Orders arrays octet by octet, unsigned, the shorter first when one starts the other, null
	 * first; so they can key sorted maps by content.
	 */
	public static final Comparator<byte[]> COMPARATOR = new Comparator<byte[]>() {
		@Override
		public int compare(byte[] a, byte[] b) {
			if (a == null || b == null) {
				return a == b ? 0 : a == null ? -1 : 1;
			}
			return Arrays.compareUnsigned(a, b);
		}
	};

	private ByteUtil() {
	}

	/** @return Whether both are null or have the same content, compared in constant time for equal lengths. */
	public static boolean compare(byte[] a, byte[] b) {
		if (a == null || b == null) {
			return a == b;
		}
		return java.security.MessageDigest.isEqual(a, b);
	}

	/** @return A copy of <code>length</code> octets from <code>offset</code>. */
	public static byte[] extract(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/** @return The unsigned octet at <code>offset</code>. */
	public static int getIntFromOneByte(byte[] data, int offset) {
		return data[offset] & 0xff;
	}

	/** @return The unsigned big-endian 16 bit number at <code>offset</code>. */
	public static int getIntFromTwoBytes(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}

	/** @return The big-endian 64 bit number at <code>offset</code>. */
	public static long getLongFromEightBytes(byte[] data, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}

	/** Writes the low 16 bits of a number big-endian at <code>offset</code>. */
	public static void putIntToTwoBytes(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	/** Writes a number big-endian in the first four octets. */
	public static void putIntToFourBytes(byte[] data, int value) {
		for (int i = 3; i >= 0; i--) {
			data[i] = (byte) value;
			value >>= 8;
		}
	}

	/** Writes a number big-endian in eight octets at <code>offset</code>. */
	public static void putLongToEightBytes(byte[] data, int offset, long value) {
		for (int i = 7; i >= 0; i--) {
			data[offset + i] = (byte) value;
			value >>= 8;
		}
	}
}
