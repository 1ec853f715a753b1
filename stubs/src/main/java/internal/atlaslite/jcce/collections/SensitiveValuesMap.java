// Replaces outside code: the library's map that hides chosen values in its text form, written from its callers.
package internal.atlaslite.jcce.collections;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map over another map in which values can be marked sensitive; {@link #toString()} masks
 * them, so the map can be logged.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class SensitiveValuesMap<K, V>
	extends AbstractMap<K, V>
{
	private final Map<K, V> m_map;
	private final Set<K> m_sensitive = new HashSet<>();

	/**
	 * @param map The map that holds the entries.
	 */
	public SensitiveValuesMap(Map<K, V> map) {
		m_map = map;
	}

	@Override
	public V put(K key, V value) {
		return put(key, value, false);
	}

	/**
	 * @param sensitive Whether the value is hidden in the text form.
	 * @return The value the key had.
	 */
	public V put(K key, V value, boolean sensitive) {
		if (sensitive) {
			m_sensitive.add(key);
		} else {
			m_sensitive.remove(key);
		}
		return m_map.put(key, value);
	}

	@Override
	public V get(Object key) {
		return m_map.get(key);
	}

	@Override
	public V remove(Object key) {
		m_sensitive.remove(key);
		return m_map.remove(key);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return m_map.entrySet();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<K, V> entry : m_map.entrySet()) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(entry.getKey()).append('=').append(m_sensitive.contains(entry.getKey()) ? "********" : String.valueOf(entry.getValue()));
		}
		return sb.append('}').toString();
	}
}
