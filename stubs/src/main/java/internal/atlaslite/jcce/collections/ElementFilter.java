// Replaces outside code: the library's item filter, written from its callers.
package internal.atlaslite.jcce.collections;

/**
 * Decides which items a {@link FilteredIterable} lets through.
 *
 * @param <T> Item type.
 */
public interface ElementFilter<T>
{
	/**
	 * @param element An item.
	 * @return Whether it is let through.
	 */
	boolean accept(T element);
}
