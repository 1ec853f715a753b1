// Replaces outside code: the library's read-only view over several collections, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A read-only view of several collections, one after the other. Changes of the collections
 * show through.
 *
 * @param <T> Item type.
 */
public class AggregateCollection<T>
	extends AbstractCollection<T>
{
	private final Collection<? extends T>[] m_collections;

	/**
	 * @param collections The collections; null ones count as empty.
	 */
	@SafeVarargs
	public AggregateCollection(Collection<? extends T>... collections) {
		m_collections = collections;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private int m_index;
			private Iterator<? extends T> m_current = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				while (!m_current.hasNext() && m_index < m_collections.length) {
					Collection<? extends T> next = m_collections[m_index++];
					m_current = next == null ? Collections.<T>emptyIterator() : next.iterator();
				}
				return m_current.hasNext();
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return m_current.next();
			}
		};
	}

	@Override
	public int size() {
		int size = 0;
		for (Collection<? extends T> collection : m_collections) {
			size += collection == null ? 0 : collection.size();
		}
		return size;
	}
}
