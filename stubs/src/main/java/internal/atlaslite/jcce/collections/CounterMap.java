// Replaces outside code: the library's thread-safe named counters, written from its callers.
package internal.atlaslite.jcce.collections;

import internal.atlaslite.jcce.convenience.BindStringTo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters by name, safe for concurrent use.
 */
public class CounterMap
{
	private final Map<String, AtomicLong> m_counters = new ConcurrentHashMap<>();

	/** Adds one to the named counter. */
	public void inc(String name) {
		m_counters.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
	}

	/** @return The value of the named counter; 0 when it was never counted. */
	public long get(String name) {
		AtomicLong counter = m_counters.get(name);
		return counter == null ? 0 : counter.get();
	}

	/** @return A copy of all counters with their current values. */
	public Collection<BindStringTo<Long>> snap() {
		Collection<BindStringTo<Long>> result = new ArrayList<>(m_counters.size());
		for (Map.Entry<String, AtomicLong> entry : m_counters.entrySet()) {
			result.add(new BindStringTo<Long>(entry.getKey(), entry.getValue().get()));
		}
		return result;
	}

	/** Removes all counters. */
	public void clear() {
		m_counters.clear();
	}
}
