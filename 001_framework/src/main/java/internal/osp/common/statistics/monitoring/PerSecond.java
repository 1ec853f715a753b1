package internal.osp.common.statistics.monitoring;

/**
 * Measures events per second: events are counted in sampling intervals and
 * the rate is that of the last complete interval.
 */
public class PerSecond {
    /**
     * Default sampling interval in milliseconds.
     */
    public static final long DEFAULT_SAMPLING_INTERVAL = 10000L;

    private long m_samplingInterval = DEFAULT_SAMPLING_INTERVAL;
    private long m_intervalStart = System.currentTimeMillis();
    private long m_currentCount;
    private double m_eventsPerSecond;

    /**
     * Records events.
     *
     * @param count number of events
     */
    public synchronized void add(long count) {
        roll(System.currentTimeMillis());
        // Rolls first, so the events count toward the interval that contains now.
        m_currentCount += count;
    }

    /**
     * Returns the rate of the last complete sampling interval.
     *
     * @return events per second
     */
    public synchronized double getEventsPerSecond() {
        // Rolls first, so after two idle intervals the rate reads 0.0 even if no events are added.
        roll(System.currentTimeMillis());
        return m_eventsPerSecond;
    }

    public synchronized long getSamplingInterval() {
        return m_samplingInterval;
    }

    /**
     * Sets the sampling interval and restarts the measurement.
     *
     * @param samplingInterval interval in milliseconds (at least 1)
     */
    public synchronized void setSamplingInterval(long samplingInterval) {
        // Clamped to 1 ms so the rate division and the modulo never use zero.
        m_samplingInterval = Math.max(1L, samplingInterval);
        reset();
    }

    /**
     * Restarts the measurement.
     */
    public synchronized void reset() {
        m_intervalStart = System.currentTimeMillis();
        m_currentCount = 0L;
        m_eventsPerSecond = 0.0;
    }

    /**
     * Callers hold the lock.
     */
    private void roll(long now) {
        long elapsed = now - m_intervalStart;
        // For example, 250 events in a 10000 ms interval give 25.0 per second.
        if (elapsed >= m_samplingInterval) {
            // A gap of more than one interval means the intervals since had no
            // events.
            m_eventsPerSecond = elapsed >= 2 * m_samplingInterval ? 0.0
                    : m_currentCount * 1000.0 / m_samplingInterval;
            // Keeps interval boundaries on the original grid. With an interval of 10000 and 13500
            // elapsed, the new interval began 3500 ms ago.
            m_intervalStart = now - elapsed % m_samplingInterval;
            m_currentCount = 0L;
        }
    }
}
