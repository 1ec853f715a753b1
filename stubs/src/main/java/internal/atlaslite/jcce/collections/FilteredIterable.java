// Replaces outside code: the library's filtering view of an iterable, written from its callers.
package internal.atlaslite.jcce.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The items of an iterable that a filter accepts; the filter is asked each time the view is
 * iterated.
 *
 * @param <T> Item type.
 */
public class FilteredIterable<T>
	implements Iterable<T>
{
	private final Iterable<? extends T> m_source;
	private final ElementFilter<? super T> m_filter;

	/**
	 * @param source Items.
	 * @param filter Filter.
	 */
	public FilteredIterable(Iterable<? extends T> source, ElementFilter<? super T> filter) {
		m_source = source;
		m_filter = filter;
	}

	@Override
	public Iterator<T> iterator() {
		final Iterator<? extends T> it = m_source.iterator();
		return new Iterator<T>() {
			private T m_next;
			private boolean m_ready;

			@Override
			public boolean hasNext() {
				while (!m_ready && it.hasNext()) {
					T candidate = it.next();
					if (m_filter.accept(candidate)) {
						m_next = candidate;
						m_ready = true;
					}
				}
				return m_ready;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				m_ready = false;
				T result = m_next;
				m_next = null;
				return result;
			}
		};
	}
}
