// Replaces outside code: the library's thread-safe lazy holder, written from its callers.
package internal.atlaslite.jcce.util;

/**
 * Holds a value that is made on first use by an allocator, once even when several threads ask
 * at the same time. {@link #reset()} drops the value so the next use makes a new one.
 *
 * @param <T> Value type.
 */
public class LazyAllocator<T>
{
	/**
	 * Makes the value.
	 *
	 * @param <T> Value type.
	 */
	public interface HasAllocate<T>
	{
		/** @return The value. */
		T allocate();
	}

	private final HasAllocate<T> m_allocator;
	private volatile boolean m_allocated;
	private T m_value;

	/**
	 * @param allocator Makes the value.
	 */
	public LazyAllocator(HasAllocate<T> allocator) {
		m_allocator = allocator;
	}

	/** @return The value, made now when there is none. */
	public T get() {
		if (!m_allocated) {
			synchronized (this) {
				if (!m_allocated) {
					m_value = m_allocator.allocate();
					m_allocated = true;
				}
			}
		}
		return m_value;
	}

	/** @return Whether the value has been made. */
	public boolean isAllocated() {
		return m_allocated;
	}

	/** Drops the value. */
	public synchronized void reset() {
		m_allocated = false;
		m_value = null;
	}
}
