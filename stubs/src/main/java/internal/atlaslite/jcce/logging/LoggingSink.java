// Replaces outside code: internal.atlaslite.jcce.logging.LoggingSink, written from its callers.
package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * Receives log entries.
 */
public interface LoggingSink
{
	boolean isLoggable(Level level);

	/** @return true when debug output is wanted. */
	boolean isDebugMode();

	void log(LogEntry entry);
}
