// Replaces outside code: internal.atlaslite.jcce.logging.LogEntryFactory, written from its callers.
package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * Makes log entries.
 */
public final class LogEntryFactory
{
	private LogEntryFactory()
	{
	}

	/** @return a new entry at the level, timed now. */
	public static LogEntry newLogEntry(Level level)
	{
		return new LogEntry(level);
	}

	/** @return a new entry at the level with the given time. */
	public static LogEntry newLogEntry(Level level, long time)
	{
		return new LogEntry(level, time);
	}
}
