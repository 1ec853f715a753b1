// Replaces outside code: the library's random value helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random octets, numbers and identifiers from a {@link SecureRandom}.
 */
public final class RandomUtil
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private RandomUtil() {
	}

	/** Fills the array with random octets. */
	public static void fillWithRandom(byte[] bytes) {
		RANDOM.nextBytes(bytes);
	}

	/** @return <code>count</code> random octets. */
	public static byte[] generateRandomByteArray(int count) {
		byte[] result = new byte[count];
		RANDOM.nextBytes(result);
		return result;
	}

	/**
	 * @param count Number of octets.
	 * @param secure Whether the octets come from the secure generator; false takes a faster one.
	 * @return Random octets.
	 */
	public static byte[] generateRandomByteArray(int count, boolean secure) {
		if (secure) {
			return generateRandomByteArray(count);
		}
		byte[] result = new byte[count];
		ThreadLocalRandom.current().nextBytes(result);
		return result;
	}

	/** @return A random number. */
	public static int generateRandomInt() {
		return RANDOM.nextInt();
	}

	/** @return A stream of <code>count</code> random octets. */
	public static InputStream getRandomInputStream(int count) {
		return new ByteArrayInputStream(generateRandomByteArray(count));
	}

	/**
	 * An identifier of 160 random bits in hex, usable as an XML ID (it starts with a letter or
	 * an underscore).
	 *
	 * @param underscore Whether it starts with "_" rather than "id".
	 * @return The identifier.
	 */
	public static String generateId(boolean underscore) {
		return (underscore ? "_" : "id") + HexUtil.bytesToHex(generateRandomByteArray(20));
	}

	/**
	 * An identifier made of the current time and 64 random bits in hex, usable as an XML ID.
	 *
	 * @param underscore Whether it starts with "_" rather than "id".
	 * @return The identifier.
	 */
	public static String generateTimeBasedId(boolean underscore) {
		return (underscore ? "_" : "id") + Long.toHexString(System.currentTimeMillis()) + HexUtil.bytesToHex(generateRandomByteArray(8));
	}
}
