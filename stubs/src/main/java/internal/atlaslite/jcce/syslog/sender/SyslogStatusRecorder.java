// Replaces outside code: internal.atlaslite.jcce.syslog.sender.SyslogStatusRecorder, written from its callers.
package internal.atlaslite.jcce.syslog.sender;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.driver.shared.impl.StatusRecorder;
import internal.atlaslite.jcce.logging.driver.shared.impl.StatusSnapshot;

import java.util.logging.Level;

/**
 * Counts the messages a syslog driver sent (with their octets), its failures and the messages it
 * dropped; every failure is logged through the given logger (which may throttle repeats).
 */
public class SyslogStatusRecorder implements StatusRecorder<Integer, StatusSnapshot>
{
	private final CommonLogger m_logger;
	private long m_sent;
	private long m_sentOctets;
	private long m_failures;
	private long m_dropped;
	private int m_queued;
	private long m_lastSuccess;
	private long m_lastFailure;
	private String m_lastFailureReason;

	public SyslogStatusRecorder(CommonLogger logger)
	{
		m_logger = logger;
	}

	@Override
	public synchronized void recordSent(Integer octets)
	{
		m_sent++;
		m_sentOctets += (octets == null) ? 0 : octets.intValue();
		m_lastSuccess = System.currentTimeMillis();
	}

	@Override
	public void recordFailure(Throwable cause)
	{
		synchronized (this)
		{
			m_failures++;
			m_lastFailure = System.currentTimeMillis();
			m_lastFailureReason = String.valueOf(cause);
		}
		m_logger.log(Level.WARNING, "Syslog delivery failed: " + cause, cause);
	}

	@Override
	public synchronized void recordDropped(int count)
	{
		m_dropped += count;
	}

	@Override
	public synchronized void recordQueued(int count)
	{
		m_queued = count;
	}

	@Override
	public synchronized StatusSnapshot getStatus()
	{
		return new StatusSnapshot(m_sent, m_sentOctets, m_failures, m_dropped, m_queued, m_lastSuccess, m_lastFailure, m_lastFailureReason);
	}

	@Override
	public synchronized void reset()
	{
		m_sent = 0;
		m_sentOctets = 0;
		m_failures = 0;
		m_dropped = 0;
		m_lastSuccess = 0;
		m_lastFailure = 0;
		m_lastFailureReason = null;
	}
}
