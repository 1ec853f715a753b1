// Replaces outside code: the library's statistics of numeric events by name, written from its callers.
package internal.atlaslite.jcce.statistics.spectrometer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link Spectrometer} for each name (a pair of a name and its statistics), for at most a
 * given number of names; events of further names are counted only in the total.
 */
public class SpectrometerPairMap
{
	private final int m_capacity;
	private final long m_intervalSeconds;
	private final Map<String, Spectrometer> m_pairs = new LinkedHashMap<>();
	private long m_totalCount;

	/**
	 * @param capacity Most names kept.
	 * @param intervalSeconds Length of an interval of the statistics.
	 */
	public SpectrometerPairMap(int capacity, long intervalSeconds) {
		m_capacity = capacity;
		m_intervalSeconds = intervalSeconds;
	}

	/**
	 * Records an event.
	 *
	 * @param name Name the event belongs to.
	 * @param value Its value, such as a duration in milliseconds.
	 */
	public void add(String name, long value) {
		Spectrometer spectrometer;
		synchronized (this) {
			m_totalCount++;
			spectrometer = m_pairs.get(name);
			if (spectrometer == null) {
				if (m_pairs.size() >= m_capacity) {
					return;
				}
				spectrometer = new Spectrometer(m_intervalSeconds);
				m_pairs.put(name, spectrometer);
			}
		}
		spectrometer.add(value);
	}

	/** @return The number of events recorded, for all names. */
	public synchronized long getTotalNumericEventCount() {
		return m_totalCount;
	}

	/** @return For each name, the statistics since the start, of the current interval and of the previous one. */
	public Map<String, List<Spectrometer.BasicStatistics>> statistics() {
		Map<String, Spectrometer> pairs;
		synchronized (this) {
			pairs = new LinkedHashMap<>(m_pairs);
		}
		Map<String, List<Spectrometer.BasicStatistics>> result = new LinkedHashMap<>();
		for (Map.Entry<String, Spectrometer> pair : pairs.entrySet()) {
			result.put(pair.getKey(), pair.getValue().statistics());
		}
		return result;
	}

	/**
	 * @param formatter Writes the statistics.
	 * @return The statistics of all names as the formatter writes them.
	 */
	public String format(SpectrometerMapFormatterMonitoring formatter) {
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (Map.Entry<String, List<Spectrometer.BasicStatistics>> pair : statistics().entrySet()) {
			formatter.format(sb, ++index, pair.getKey(), new ArrayList<>(pair.getValue()));
		}
		return sb.toString();
	}
}
