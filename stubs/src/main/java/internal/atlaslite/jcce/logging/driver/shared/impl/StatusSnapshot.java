// Replaces outside code: internal.atlaslite.jcce.logging.driver.shared.impl.StatusSnapshot, written from its callers.
package internal.atlaslite.jcce.logging.driver.shared.impl;

import java.util.Date;
import java.util.Map;

/**
 * The delivery status of a driver at one moment.
 */
public class StatusSnapshot
{
	private final long m_sentCount;
	private final long m_sentOctets;
	private final long m_failureCount;
	private final long m_droppedCount;
	private final int m_queued;
	private final long m_lastSuccessTime;
	private final long m_lastFailureTime;
	private final String m_lastFailure;

	public StatusSnapshot(long sentCount, long sentOctets, long failureCount, long droppedCount, int queued, long lastSuccessTime,
			long lastFailureTime, String lastFailure)
	{
		m_sentCount = sentCount;
		m_sentOctets = sentOctets;
		m_failureCount = failureCount;
		m_droppedCount = droppedCount;
		m_queued = queued;
		m_lastSuccessTime = lastSuccessTime;
		m_lastFailureTime = lastFailureTime;
		m_lastFailure = lastFailure;
	}

	public long getSentCount()
	{
		return m_sentCount;
	}

	public long getSentOctets()
	{
		return m_sentOctets;
	}

	public long getFailureCount()
	{
		return m_failureCount;
	}

	public long getDroppedCount()
	{
		return m_droppedCount;
	}

	public int getQueued()
	{
		return m_queued;
	}

	/** @return the time of the last successful send, 0 when none. */
	public long getLastSuccessTime()
	{
		return m_lastSuccessTime;
	}

	/** @return the time of the last failed send, 0 when none. */
	public long getLastFailureTime()
	{
		return m_lastFailureTime;
	}

	public String getLastFailure()
	{
		return m_lastFailure;
	}

	/** Adds the status to monitoring data. */
	public void populate(Map<String, Object> data)
	{
		data.put("Sent", m_sentCount);
		data.put("Sent octets", m_sentOctets);
		data.put("Failures", m_failureCount);
		data.put("Dropped", m_droppedCount);
		data.put("Queued", m_queued);
		if (m_lastSuccessTime > 0)
			data.put("Last success", new Date(m_lastSuccessTime).toString());
		if (m_lastFailureTime > 0)
		{
			data.put("Last failure", new Date(m_lastFailureTime).toString());
			data.put("Last failure reason", m_lastFailure);
		}
	}
}
