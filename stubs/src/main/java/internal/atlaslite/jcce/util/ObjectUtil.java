// Replaces outside code: the library's object helpers, written from its callers.
package internal.atlaslite.jcce.util;

/**
 * Object helpers.
 */
public final class ObjectUtil
{
	private ObjectUtil() {
	}

	/** @return Whether both are null or equal. */
	public static boolean areReferencesEqual(Object a, Object b) {
		return a == null ? b == null : a == b || a.equals(b);
	}
}
