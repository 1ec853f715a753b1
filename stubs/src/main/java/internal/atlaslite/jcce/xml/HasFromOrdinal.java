// Replaces outside code: the library's lookup of a constant by ordinal, written from its callers.
package internal.atlaslite.jcce.xml;

/**
 * A constant that can give the constant of its type with a given ordinal.
 *
 * @param <E> The implementing type.
 */
public interface HasFromOrdinal<E>
{
	/**
	 * @param ordinal The ordinal.
	 * @return The constant with that ordinal, or this constant when out of range.
	 */
	E fromOrdinal(int ordinal);
}
