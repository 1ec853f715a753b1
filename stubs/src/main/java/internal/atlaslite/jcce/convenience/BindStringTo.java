// Replaces outside code: the library's pair of a string and a value, written from its callers.
package internal.atlaslite.jcce.convenience;

/**
 * A string bound to a value.
 *
 * @param <T> Value type.
 */
public class BindStringTo<T>
{
	private final String m_string;
	private final T m_value;

	/**
	 * @param string The string.
	 * @param value The value.
	 */
	public BindStringTo(String string, T value) {
		m_string = string;
		m_value = value;
	}

	/** @return The string. */
	public String getString() {
		return m_string;
	}

	/** @return The value. */
	public T getValue() {
		return m_value;
	}

	@Override
	public String toString() {
		return m_string + "=" + m_value;
	}
}
