package internal.osp.framework.monitoring;

/**
 * Counts requests throttled by the framework, by reason.
 */
public class MonitorOSPThrottle {
    /**
     * All fields are read and written only under the instance lock, so concurrent increments are
     * not lost and getters see current values.
     */
    private long m_throttlePerRequest;
    private long m_throttleAboveRequest;
    private long m_throttledDueToMemory;
    private long m_throttledDueToNonRunningState;
    private long m_throttledDueToMaxThreads;
    /**
     * -1 until a memory throttle is recorded, and again after reset, so "nothing recorded" differs
     * from any percentage passed in.
     */
    private int m_lastFreeMemoryPercent = -1;

    /**
     * Records a request delayed by the per-request throttle.
     */
    public synchronized void throttlePerRequest() {
        m_throttlePerRequest++;
    }

    /**
     * Records a request delayed or rejected because free memory was low.
     *
     * @param freeMemoryPercent free memory percentage at the time
     */
    public synchronized void throttledDueToMemory(int freeMemoryPercent) {
        m_throttledDueToMemory++;
        // Only the latest percentage is kept; each call overwrites the previous one.
        m_lastFreeMemoryPercent = freeMemoryPercent;
    }

    /**
     * Records a request throttled above the per-request throttle.
     */
    public synchronized void throttleAboveRequest() {
        m_throttleAboveRequest++;
    }

    /**
     * Records a request rejected because the system was not running.
     */
    public synchronized void throttledDueToNonRunningState() {
        m_throttledDueToNonRunningState++;
    }

    /**
     * Records a request rejected because all threads were busy.
     */
    public synchronized void throttledDueToMaxThreads() {
        m_throttledDueToMaxThreads++;
    }

    public synchronized long getThrottlePerRequest() {
        return m_throttlePerRequest;
    }

    public synchronized long getThrottleAboveRequest() {
        return m_throttleAboveRequest;
    }

    public synchronized long getThrottledDueToMemoryCount() {
        return m_throttledDueToMemory;
    }

    public synchronized long getThrottledDueToNonRunningStateCount() {
        return m_throttledDueToNonRunningState;
    }

    public synchronized long getThrottledDueToMaxThreadsCount() {
        return m_throttledDueToMaxThreads;
    }

    public synchronized int getLastFreeMemoryPercent() {
        return m_lastFreeMemoryPercent;
    }

    /**
     * Restores the state of a new instance, including the -1 marker. Holding the lock means no
     * increment is applied halfway through the reset.
     */
    public synchronized void reset() {
        m_throttlePerRequest = 0;
        m_throttleAboveRequest = 0;
        m_throttledDueToMemory = 0;
        m_throttledDueToNonRunningState = 0;
        m_throttledDueToMaxThreads = 0;
        m_lastFreeMemoryPercent = -1;
    }
}
