// Replaces outside code: the library's statistics of numeric events (counts, extremes, means and a
// spread over unit spaces, in total and per interval), written from its callers.
package internal.atlaslite.jcce.statistics.spectrometer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Statistics of numeric events, such as durations in milliseconds. Each event is counted in the
 * unit space (bucket) its value falls into: below 1, 10, 100, 1000, 10000, and the rest.
 * The statistics are kept since the start, for the current interval and for the previous one.
 */
public class Spectrometer
{
	/** Upper bounds (exclusive) of the unit spaces but the last, which holds the rest. */
	static final long[] UNIT_SPACE_BOUNDS = {1L, 10L, 100L, 1000L, 10000L};

	/** The statistics of a span of time. */
	public static class BasicStatistics
	{
		private long m_count;
		private long m_sum;
		private long m_minimum;
		private long m_maximum;
		private final long[] m_unitSpaceCounts = new long[UNIT_SPACE_BOUNDS.length + 1];

		BasicStatistics() {
		}

		BasicStatistics(BasicStatistics other) {
			m_count = other.m_count;
			m_sum = other.m_sum;
			m_minimum = other.m_minimum;
			m_maximum = other.m_maximum;
			System.arraycopy(other.m_unitSpaceCounts, 0, m_unitSpaceCounts, 0, m_unitSpaceCounts.length);
		}

		void add(long value) {
			if (m_count == 0 || value < m_minimum) {
				m_minimum = value;
			}
			if (m_count == 0 || value > m_maximum) {
				m_maximum = value;
			}
			m_count++;
			m_sum += value;
			int space = 0;
			while (space < UNIT_SPACE_BOUNDS.length && value >= UNIT_SPACE_BOUNDS[space]) {
				space++;
			}
			m_unitSpaceCounts[space]++;
		}

		/** @return The number of events. */
		public long getNumericEventCount() {
			return m_count;
		}

		/** @return The least value; 0 without events. */
		public long getMinimum() {
			return m_minimum;
		}

		/** @return The greatest value; 0 without events. */
		public long getMaximum() {
			return m_maximum;
		}

		/** @return The mean value, rounded down; 0 without events. */
		public long getMean() {
			return m_count == 0 ? 0 : m_sum / m_count;
		}

		/** @return The number of events in each unit space. */
		public long[] getUnitSpaceCounts() {
			return Arrays.copyOf(m_unitSpaceCounts, m_unitSpaceCounts.length);
		}
	}

	private final long m_intervalMillis;
	private final BasicStatistics m_total = new BasicStatistics();
	private BasicStatistics m_current = new BasicStatistics();
	private BasicStatistics m_previous = new BasicStatistics();
	private long m_intervalStart;

	/**
	 * @param intervalSeconds Length of an interval.
	 */
	Spectrometer(long intervalSeconds) {
		m_intervalMillis = Math.max(1L, intervalSeconds) * 1000L;
		m_intervalStart = System.currentTimeMillis();
	}

	private void roll(long now) {
		if (now - m_intervalStart >= m_intervalMillis) {
			long intervals = (now - m_intervalStart) / m_intervalMillis;
			m_previous = intervals == 1 ? m_current : new BasicStatistics();
			m_current = new BasicStatistics();
			m_intervalStart += intervals * m_intervalMillis;
		}
	}

	/** Records an event. */
	synchronized void add(long value) {
		roll(System.currentTimeMillis());
		m_total.add(value);
		m_current.add(value);
	}

	/** @return The number of events since the start. */
	synchronized long getTotalNumericEventCount() {
		return m_total.getNumericEventCount();
	}

	/** @return Copies of the statistics since the start, of the current interval and of the previous one, in that order. */
	synchronized List<BasicStatistics> statistics() {
		roll(System.currentTimeMillis());
		List<BasicStatistics> result = new ArrayList<>(3);
		result.add(new BasicStatistics(m_total));
		result.add(new BasicStatistics(m_current));
		result.add(new BasicStatistics(m_previous));
		return result;
	}
}
