// Replaces outside code: the library's hash code builders, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.Collection;
import java.util.Locale;

/**
 * Builds hash codes field by field: <code>hash = HashCodeUtil.hash(hash, field)</code>.
 */
public final class HashCodeUtil
{
	private static final int PRIME = 31;

	private HashCodeUtil() {
	}

	/** @return The seed combined with the hash code of the object (0 for null). */
	public static int hash(int seed, Object value) {
		return seed * PRIME + (value == null ? 0 : value.hashCode());
	}

	/** @return The seed combined with the value. */
	public static int hash(int seed, boolean value) {
		return seed * PRIME + (value ? 1231 : 1237);
	}

	/** @return The seed combined with the value. */
	public static int hash(int seed, int value) {
		return seed * PRIME + value;
	}

	/** @return The seed combined with the value. */
	public static int hash(int seed, long value) {
		return seed * PRIME + (int) (value ^ (value >>> 32));
	}

	/** @return The seed combined with the hash code of the lower case text. */
	public static int hashIgnoreCase(int seed, String value) {
		return hash(seed, value == null ? null : value.toLowerCase(Locale.ROOT));
	}

	/** @return The seed combined with the sum of the hash codes of the items, which does not depend on their order. */
	public static int hashIgnoreOrder(int seed, Collection<?> values) {
		int sum = 0;
		if (values != null) {
			for (Object value : values) {
				sum += value == null ? 0 : value.hashCode();
			}
		}
		return seed * PRIME + sum;
	}
}
