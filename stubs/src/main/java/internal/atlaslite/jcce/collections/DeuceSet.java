// Replaces outside code: the library's set of two items, written from its callers.
package internal.atlaslite.jcce.collections;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only set of two items, first then second; when both are equal it holds one.
 *
 * @param <T> Item type.
 */
public class DeuceSet<T>
	extends AbstractSet<T>
{
	private final List<T> m_items;

	/**
	 * @param first The first item.
	 * @param second The second item.
	 */
	public DeuceSet(T first, T second) {
		m_items = (first == null ? second == null : first.equals(second))
			? Collections.singletonList(first)
			: Collections.unmodifiableList(Arrays.asList(first, second));
	}

	@Override
	public Iterator<T> iterator() {
		return m_items.iterator();
	}

	@Override
	public int size() {
		return m_items.size();
	}
}
