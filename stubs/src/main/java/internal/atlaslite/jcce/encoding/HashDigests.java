// Replaces outside code: the library's message digest helpers, written from its callers.
package internal.atlaslite.jcce.encoding;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.util.HexUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Computes message digests. The JCA name of a {@link HashAlgorithm} is its constant name with
 * '_' read as '-' (SHA_256 is "SHA-256", SHA is SHA-1); NONE leaves the data as it is.
 */
public final class HashDigests
{
	private HashDigests() {
	}

	/**
	 * @param data Octets to digest.
	 * @param algorithm Algorithm; NONE returns a copy of the data.
	 * @return The digest.
	 * @throws NoSuchAlgorithmException If the runtime lacks the algorithm.
	 */
	public static byte[] digest(byte[] data, HashAlgorithm algorithm) throws NoSuchAlgorithmException {
		if (algorithm == null || "NONE".equals(algorithm.name())) {
			return data.clone();
		}
		return MessageDigest.getInstance(algorithm.name().replace('_', '-')).digest(data);
	}

	/**
	 * Digests the UTF-8 form of a text.
	 *
	 * @param data Text to digest.
	 * @param algorithm Algorithm; NONE returns the text itself.
	 * @return The Base64 form of the digest.
	 * @throws NoSuchAlgorithmException If the runtime lacks the algorithm.
	 */
	public static String hashDigest(String data, HashAlgorithm algorithm) throws NoSuchAlgorithmException {
		if (algorithm == null || "NONE".equals(algorithm.name())) {
			return data;
		}
		return Base64.getEncoder().encodeToString(digest(data.getBytes(StandardCharsets.UTF_8), algorithm));
	}

	/**
	 * @param data Octets to digest.
	 * @return The SHA-256 digest in lower case hex.
	 * @throws NoSuchAlgorithmException If the runtime lacks SHA-256.
	 */
	public static String sha256Digest(byte[] data) throws NoSuchAlgorithmException {
		return HexUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest(data));
	}
}
