// Replaces outside code: internal.atlaslite.jcce.logging.ThrottledCommonLogger, written from its callers.
package internal.atlaslite.jcce.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * A logger that passes messages on to another, but logs a message with a throwable of a
 * registered kind at most once per its interval; the number of messages held back is added to
 * the next one let through.
 */
public class ThrottledCommonLogger implements CommonLogger
{
	private final CommonLogger m_logger;
	private final Map<Class<? extends Throwable>, Long> m_frequencies = new HashMap<Class<? extends Throwable>, Long>();
	private final Map<Class<? extends Throwable>, long[]> m_state = new HashMap<Class<? extends Throwable>, long[]>();

	public ThrottledCommonLogger(CommonLogger logger)
	{
		m_logger = (logger == null) ? NullCommonLogger.INSTANCE : logger;
	}

	/**
	 * @param type a throwable class; its subclasses are throttled too, unless registered themselves.
	 * @param intervalMillis the least time between two logged messages for it.
	 */
	public synchronized void registerFrequency(Class<? extends Throwable> type, Long intervalMillis)
	{
		m_frequencies.put(type, intervalMillis);
	}

	@Override
	public boolean isLoggable(Level level)
	{
		return m_logger.isLoggable(level);
	}

	@Override
	public boolean isDebugMode()
	{
		return m_logger.isDebugMode();
	}

	@Override
	public void log(Level level, String message)
	{
		m_logger.log(level, message);
	}

	@Override
	public void log(Level level, String message, Throwable t)
	{
		if (!m_logger.isLoggable(level))
			return;
		Class<? extends Throwable> key = findKey(t);
		if (key != null)
		{
			long suppressed;
			synchronized (this)
			{
				long now = System.currentTimeMillis();
				long[] state = m_state.get(key);
				if (state == null)
					m_state.put(key, state = new long[] { Long.MIN_VALUE, 0 });
				if (state[0] != Long.MIN_VALUE && now - state[0] < m_frequencies.get(key).longValue())
				{
					state[1]++;
					return;
				}
				suppressed = state[1];
				state[0] = now;
				state[1] = 0;
			}
			if (suppressed > 0)
				message = message + " (" + suppressed + " similar messages suppressed)";
		}
		m_logger.log(level, message, t);
	}

	private synchronized Class<? extends Throwable> findKey(Throwable t)
	{
		if (t == null)
			return null;
		for (Class<?> c = t.getClass(); c != null && Throwable.class.isAssignableFrom(c); c = c.getSuperclass())
		{
			if (m_frequencies.containsKey(c))
			{
				@SuppressWarnings("unchecked")
				Class<? extends Throwable> k = (Class<? extends Throwable>) c;
				return k;
			}
		}
		return null;
	}
}
