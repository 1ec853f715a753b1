/*
 * Counts outgoing-socket events in one shared instance, with every update and read synchronized on
 * it. Socket creations per remote host and port (with or without a local address), exception
 * classes and timeouts all go into one sorted map whose keys are a prefix plus a detail. Creation
 * durations feed a separate running count, total, minimum and maximum. getNamedValues copies the
 * map, and the static selectors split such a copy back into per-prefix maps with the prefix
 * stripped. formatForMonitoring writes the duration figures as data points, and reset clears both
 * kinds of state.
 */
package internal.osp.framework.monitoring;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

/**
 * Statistics of outgoing sockets: sockets created per remote host,
 * exceptions and timeouts, and socket creation times.
 */
public final class MonitorSockets {
    private static final String PREFIX_SOCKET_CREATED = "socketCreated.";
    private static final String PREFIX_SOCKET_CREATED_LOCAL = "socketCreatedWithLocal.";
    private static final String PREFIX_EXCEPTION = "exception.";
    private static final String PREFIX_TIMEOUT = "timeout.";

    private static final MonitorSockets INSTANCE = new MonitorSockets();

    private final Map<String, Long> m_counts = new TreeMap<>();
    private long m_createCount;
    private long m_createTotal;
    /**
     * -1 means no duration has been recorded yet; the first addCreateSocket call replaces it.
     */
    private long m_createMin = -1;
    private long m_createMax = -1;

    private MonitorSockets() {
    }

    public static MonitorSockets getInstance() {
        return INSTANCE;
    }

    /**
     * A key seen for the first time starts at 1; later calls add one to the stored count.
     */
    private synchronized void inc(String key) {
        Long count = m_counts.get(key);
        m_counts.put(key, count == null ? 1L : count + 1L);
    }

    private static String hostKey(String host, int port) {
        return host + ':' + port;
    }

    public void incSocketCreated(String host, int port) {
        inc(PREFIX_SOCKET_CREATED + hostKey(host, port));
    }

    public void incSocketCreated(InetAddress host, int port) {
        // A null address is counted under the host text "null" rather than failing.
        incSocketCreated(host == null ? "null" : host.getHostAddress(), port);
    }

    public void incSocketCreatedWithLocal(String host, int port) {
        inc(PREFIX_SOCKET_CREATED_LOCAL + hostKey(host, port));
    }

    public void incSocketCreatedWithLocal(InetAddress host, int port) {
        incSocketCreatedWithLocal(host == null ? "null" : host.getHostAddress(), port);
    }

    /**
     * Records an exception creating a socket.
     *
     * @param exception exception; ignored when <code>null</code>
     */
    public void incException(IOException exception) {
        if (exception != null) {
            inc(PREFIX_EXCEPTION + exception.getClass().getName());
        }
    }

    /**
     * Records the timeout used for a socket.
     *
     * @param timeout timeout in milliseconds
     */
    public void incTimeout(int timeout) {
        inc(PREFIX_TIMEOUT + timeout);
    }

    /**
     * Records how long creating a socket took.
     *
     * @param host     remote host
     * @param port     remote port
     * @param duration duration in milliseconds
     */
    public synchronized void addCreateSocket(String host, int port, long duration) {
        m_createCount++;
        m_createTotal += duration;
        // Trace: durations 5 then 3 give minimum 5, then 3; the maximum goes from max(-1, 5) = 5
        // and stays 5.
        m_createMin = m_createMin < 0 ? duration : Math.min(m_createMin, duration);
        m_createMax = Math.max(m_createMax, duration);
    }

    public void addCreateSocket(InetAddress host, int port, long duration) {
        addCreateSocket(host == null ? "null" : host.getHostAddress(), port, duration);
    }

    /**
     * Returns all counters by name.
     *
     * @return counters
     */
    public synchronized Map<String, Object> getNamedValues() {
        // Returns a copy, so callers can read or filter it without holding this instance's lock.
        return new TreeMap<String, Object>(m_counts);
    }

    public static Map<String, Long> getSocketCreatedNamedValues(Map<String, Object> namedValues) {
        return select(namedValues, PREFIX_SOCKET_CREATED);
    }

    public static Map<String, Long> getExceptionNamedValues(Map<String, Object> namedValues) {
        return select(namedValues, PREFIX_EXCEPTION);
    }

    public static Map<String, Long> getTimeoutNamedValues(Map<String, Object> namedValues) {
        return select(namedValues, PREFIX_TIMEOUT);
    }

    private static Map<String, Long> select(Map<String, Object> namedValues, String prefix) {
        Map<String, Long> result = new TreeMap<>();
        for (Map.Entry<String, Object> entry : namedValues.entrySet()) {
            // Entries whose value is not a Long are skipped, so only counters reach the result.
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof Long) {
                result.put(entry.getKey().substring(prefix.length()), (Long) entry.getValue());
            }
        }
        return result;
    }

    /**
     * Returns the socket creation times as monitoring data points.
     *
     * @param prefix     prefix of the data point names
     * @param outputType output type
     * @return formatted data points
     */
    public synchronized String formatForMonitoring(String prefix, MediaType outputType) {
        StringBuilder sb = new StringBuilder();
        String sep = OSPMonitoringUtil.getSeparator(outputType);
        String end = OSPMonitoringUtil.getLineEnd(outputType);
        sb.append(prefix).append("CreateCount").append(sep).append(m_createCount).append(end);
        // Math.max turns the -1 "no sample" marker into 0 in the output.
        sb.append(prefix).append("CreateMin").append(sep).append(Math.max(0, m_createMin)).append(end);
        sb.append(prefix).append("CreateMax").append(sep).append(Math.max(0, m_createMax)).append(end);
        // Integer division: a total of 10 over 3 sockets gives 3; with no sockets the mean is 0
        // instead of dividing by zero.
        sb.append(prefix).append("CreateMean").append(sep)
                .append(m_createCount == 0 ? 0 : m_createTotal / m_createCount).append(end);
        return sb.toString();
    }

    /**
     * Restores the same empty state as a new instance, including the -1 markers.
     */
    public synchronized void reset() {
        m_counts.clear();
        m_createCount = 0;
        m_createTotal = 0;
        m_createMin = -1;
        m_createMax = -1;
    }
}
