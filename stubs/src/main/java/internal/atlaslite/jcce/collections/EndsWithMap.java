// Replaces outside code: the library's map that finds entries by the end of the key, written from its callers.
package internal.atlaslite.jcce.collections;

import internal.atlaslite.jcce.interfaces.base.HasKey;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A read-only map of entries by their keys, in which {@link #get(Object)} finds the entry whose
 * key the asked string ends with, ignoring case; when several do, the longest key wins. Of entries with the same
 * key the first is kept.
 *
 * @param <V> Entry type.
 */
public class EndsWithMap<V extends HasKey<String>>
	extends AbstractMap<String, V>
{
	private final Map<String, V> m_entries = new LinkedHashMap<>();

	/**
	 * @param entries The entries.
	 */
	public EndsWithMap(Collection<? extends V> entries) {
		for (V entry : entries) {
			m_entries.putIfAbsent(entry.getKey(), entry);
		}
	}

	@Override
	public V get(Object key) {
		if (!(key instanceof String)) {
			return null;
		}
		String value = (String) key;
		V found = null;
		int foundLength = -1;
		for (Map.Entry<String, V> entry : m_entries.entrySet()) {
			String k = entry.getKey();
			if (k != null && value.regionMatches(true, value.length() - k.length(), k, 0, k.length()) && k.length() > foundLength) {
				found = entry.getValue();
				foundLength = k.length();
			}
		}
		return found;
	}

	@Override
	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	@Override
	public Set<Map.Entry<String, V>> entrySet() {
		return Collections.unmodifiableMap(m_entries).entrySet();
	}
}
