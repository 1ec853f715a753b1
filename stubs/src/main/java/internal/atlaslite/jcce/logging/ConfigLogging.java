// Replaces outside code: internal.atlaslite.jcce.logging.ConfigLogging, written from its callers.
package internal.atlaslite.jcce.logging;

/**
 * Logging configuration definitions.
 */
public interface ConfigLogging
{
	/** The kinds of driver. */
	enum LoggingType
	{
		/** Writes log entries (console, files). */
		FILE,
		/** Records audit events. */
		AUDIT
	}
}
