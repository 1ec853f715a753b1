/*
 * Counts incoming HTTP requests and times them. requestStarted registers each request context as
 * active, and requestEnded removes it and adds its age to the current interval's durations. When
 * an ending request or a monitoring read finds that the interval has run its length, the
 * interval's durations fold into the historical totals and a fresh interval begins.
 * formatForMonitoring reports the totals, the concurrency peak, interval and historical times and
 * the interval's age, one name/value line each.
 */
package internal.osp.framework.monitoring;

import internal.atlaslite.jcce.collections.AgedObjectString;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.common.statistics.monitoring.PerSecond;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Statistics of incoming HTTP requests: totals, requests in progress, and
 * execution times over the current interval and historically.
 */
public class MonitorIncomingHTTP {
    /**
     * Default statistics interval in milliseconds.
     */
    public static final long DEFAULT_INTERVAL = 5L * 60L * 1000L;

    /**
     * Execution time statistics.
     */
    private static final class Durations {
        long m_count;
        long m_total;
        /**
         * -1 means no duration has been recorded yet; the first add, or the first non-empty
         * addAll, replaces it instead of taking the minimum.
         */
        long m_min = -1;
        long m_max = -1;

        void add(long duration) {
            m_count++;
            m_total += duration;
            m_min = m_min < 0 ? duration : Math.min(m_min, duration);
            m_max = Math.max(m_max, duration);
        }

        void addAll(Durations other) {
            if (other.m_count > 0) {
                m_count += other.m_count;
                m_total += other.m_total;
                // The count guard above ensures that other.m_min is a real value here, never its
                // -1 sentinel.
                m_min = m_min < 0 ? other.m_min : Math.min(m_min, other.m_min);
                m_max = Math.max(m_max, other.m_max);
            }
        }

        long mean() {
            // Integer division truncates: a total of 10 ms over 4 requests gives 2. An empty set
            // gives 0 instead of dividing by zero.
            return m_count == 0 ? 0 : m_total / m_count;
        }
    }

    /**
     * Keyed by object identity, so two contexts that compare equal still count as separate active
     * requests.
     */
    private final Map<OSPRequestContext, AgedObjectString> m_active = new IdentityHashMap<>();
    private final PerSecond m_perSecond = new PerSecond();
    private long m_total;
    /**
     * The highest number of simultaneous active requests, and how many starts have reached that
     * peak since it was last raised or reset.
     */
    private int m_activeMax;
    private long m_activeMaxSeen;
    private final long m_interval = DEFAULT_INTERVAL;
    private long m_intervalStart = System.currentTimeMillis();
    private Durations m_intervalDurations = new Durations();
    private Durations m_historicalDurations = new Durations();
    private boolean m_trackFreeMemory;
    private int m_minFreeMemory = -1;
    private int m_maxFreeMemory = -1;

    /**
     * Records the start of a request.
     *
     * @param context request context
     */
    public synchronized void requestStarted(OSPRequestContext context) {
        m_total++;
        m_perSecond.add(1);
        // Captured once, so the entry's text stays as method and URI. It is empty when the context
        // has no request.
        final String description = context.getRequest() == null ? ""
                : context.getRequest().getMethod() + ' ' + context.getRequest().getRequestURI();
        // The entry holds the running request number and the start time, and its toString shows
        // the request description. requestEnded takes the duration from this entry's age.
        m_active.put(context, new AgedObjectString(Long.toString(m_total), System.currentTimeMillis()) {
            @Override
            public String toString() {
                return description;
            }
        });
        // For example, with a peak of 3 seen twice, a fourth concurrent request sets the peak to
        // 4, seen once. A later start with exactly 4 active makes it seen twice.
        if (m_active.size() > m_activeMax) {
            m_activeMax = m_active.size();
            m_activeMaxSeen = 1;
        } else if (m_active.size() == m_activeMax) {
            m_activeMaxSeen++;
        }
        if (m_trackFreeMemory) {
            Runtime runtime = Runtime.getRuntime();
            // The percentage of the maximum heap still available, counting both unallocated heap
            // and free allocated heap. For example, max 1000 MB, total 400 MB and free 100 MB give
            // (1000 - 400 + 100) * 100 / 1000 = 70.
            int free = (int) ((runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) * 100L
                    / runtime.maxMemory());
            m_minFreeMemory = m_minFreeMemory < 0 ? free : Math.min(m_minFreeMemory, free);
            m_maxFreeMemory = Math.max(m_maxFreeMemory, free);
        }
    }

    /**
     * Records the end of a request.
     *
     * @param context request context
     * @param status  HTTP status sent
     */
    public synchronized void requestEnded(OSPRequestContext context, int status) {
        AgedObjectString active = m_active.remove(context);
        // A context that was never started, or has already ended, is not found and adds no
        // duration.
        if (active != null) {
            // Rolling before adding puts this duration into a fresh interval when the old one has
            // expired.
            rollInterval();
            m_intervalDurations.add(active.getAge());
        }
    }

    private void rollInterval() {
        long now = System.currentTimeMillis();
        // The interval rolls only when this method is called, and the new start is the current
        // time. So an interval can run past m_interval, and intervals need not be back to back.
        if (now - m_intervalStart >= m_interval) {
            m_historicalDurations.addAll(m_intervalDurations);
            m_intervalDurations = new Durations();
            m_intervalStart = now;
        }
    }

    /**
     * Returns the requests in progress with their ages.
     *
     * @return requests in progress
     */
    public synchronized Collection<AgedObjectString> getAgedObjects() {
        return new ArrayList<>(m_active.values());
    }

    public synchronized boolean getTrackFreeMemory() {
        return m_trackFreeMemory;
    }

    /**
     * Changing the setting discards earlier readings, so min and max cover only the current
     * tracking period.
     */
    public synchronized void setTrackFreeMemory(boolean track) {
        m_trackFreeMemory = track;
        m_minFreeMemory = -1;
        m_maxFreeMemory = -1;
    }

    /**
     * Returns whether free memory has been measured since tracking began.
     *
     * @return <code>true</code> if it has
     */
    public synchronized boolean isFreeMemoryWellDefined() {
        return m_minFreeMemory >= 0;
    }

    public synchronized int getMinFreeMemory() {
        return m_minFreeMemory;
    }

    public synchronized int getMaxFreeMemory() {
        return m_maxFreeMemory;
    }

    public double getPerSecond() {
        return m_perSecond.getEventsPerSecond();
    }

    public long getPerSecondSamplingInterval() {
        return m_perSecond.getSamplingInterval();
    }

    public void setPerSecondSamplingInterval(long interval) {
        m_perSecond.setSamplingInterval(interval);
    }

    /**
     * Clears the statistics (requests in progress stay tracked).
     */
    public synchronized void reset() {
        m_total = 0;
        // Requests still in progress stay in the map, so the peak restarts at their number instead
        // of at zero.
        m_activeMax = m_active.size();
        m_activeMaxSeen = 0;
        m_intervalStart = System.currentTimeMillis();
        m_intervalDurations = new Durations();
        m_historicalDurations = new Durations();
        m_minFreeMemory = -1;
        m_maxFreeMemory = -1;
        m_perSecond.reset();
    }

    /**
     * Returns the statistics as monitoring data points named with a prefix.
     *
     * @param prefix     prefix of the data point names
     * @param outputType output type
     * @return formatted data points
     */
    public synchronized String formatForMonitoring(String prefix, MediaType outputType) {
        // Rolling first keeps an expired interval from being reported as current. The historical
        // figures combine the closed intervals with the open one in a temporary object, so the
        // stored totals stay unchanged.
        rollInterval();
        Durations historical = new Durations();
        historical.addAll(m_historicalDurations);
        historical.addAll(m_intervalDurations);
        StringBuilder sb = new StringBuilder();
        line(sb, prefix + "Total", m_total, outputType);
        line(sb, prefix + "Active", m_active.size(), outputType);
        line(sb, prefix + "ActiveMax", m_activeMax, outputType);
        line(sb, prefix + "ActiveMaxSeen", m_activeMaxSeen, outputType);
        // Math.max turns the -1 of a set with no durations into 0 in the output.
        line(sb, prefix + "MinInterval", Math.max(0, m_intervalDurations.m_min), outputType);
        line(sb, prefix + "MinHistorical", Math.max(0, historical.m_min), outputType);
        line(sb, prefix + "MaxInterval", Math.max(0, m_intervalDurations.m_max), outputType);
        line(sb, prefix + "MaxHistorical", Math.max(0, historical.m_max), outputType);
        line(sb, prefix + "MeanInterval", m_intervalDurations.mean(), outputType);
        line(sb, prefix + "MeanHistorical", historical.mean(), outputType);
        line(sb, prefix + "Interval", m_interval, outputType);
        line(sb, prefix + "IntervalAge", System.currentTimeMillis() - m_intervalStart, outputType);
        line(sb, prefix + "TrackFreeMemory", m_trackFreeMemory, outputType);
        return sb.toString();
    }

    /**
     * The separator and line end are chosen by the output type.
     */
    private static void line(StringBuilder sb, String name, Object value, MediaType outputType) {
        sb.append(name).append(OSPMonitoringUtil.getSeparator(outputType)).append(value)
                .append(OSPMonitoringUtil.getLineEnd(outputType));
    }
}
