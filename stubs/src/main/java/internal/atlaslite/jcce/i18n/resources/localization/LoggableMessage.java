// Replaces outside code: internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage, written from its callers.
package internal.atlaslite.jcce.i18n.resources.localization;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

/**
 * A message for the log: its text, its level, when and where it was made, and a correlation id
 * that ties what the user is shown to the log line.
 */
public class LoggableMessage
{
	private final String m_message;
	private final Level m_level;
	private final long m_time;
	private final String m_correlationId;
	private final String m_origin;

	public LoggableMessage(String message, Level level)
	{
		this(message, level, Collections.<String> emptyList(), true);
	}

	LoggableMessage(String message, Level level, Collection<? extends String> excludedClasses, boolean withOrigin)
	{
		this(message, level, System.currentTimeMillis(), newCorrelationId(), withOrigin ? findOrigin(excludedClasses) : null);
	}

	/**
	 * Rebuilds a message with all its parts, e.g. when read back from XML.
	 */
	public LoggableMessage(String message, Level level, long time, String correlationId, String origin)
	{
		m_message = message;
		m_level = (level == null) ? Level.SEVERE : level;
		m_time = time;
		m_correlationId = correlationId;
		m_origin = origin;
	}

	public String getMessage()
	{
		return m_message;
	}

	public Level getLevel()
	{
		return m_level;
	}

	public long getTime()
	{
		return m_time;
	}

	public String getCorrelationId()
	{
		return m_correlationId;
	}

	/** @return class.method:line of the code that made the message, or null. */
	public String getOrigin()
	{
		return m_origin;
	}

	/** @return true when the message's level is at least the given one. */
	public boolean isLoggable(Level minimum)
	{
		return (minimum == null) || (m_level.intValue() >= minimum.intValue());
	}

	@Override
	public String toString()
	{
		return "[" + m_correlationId + "] " + m_message + ((m_origin == null) ? "" : " (" + m_origin + ")");
	}

	private static String newCorrelationId()
	{
		return Long.toHexString(ThreadLocalRandom.current().nextLong() & 0xffffffffffL | 0x10000000000L).substring(1);
	}

	private static String findOrigin(Collection<? extends String> excludedClasses)
	{
		for (StackTraceElement e : new Throwable().getStackTrace())
		{
			String cls = e.getClassName();
			if (cls.startsWith("internal.atlaslite.jcce.") || cls.startsWith("java.") || excludedClasses.contains(cls))
				continue;
			return cls + '.' + e.getMethodName() + ':' + e.getLineNumber();
		}
		return null;
	}
}
