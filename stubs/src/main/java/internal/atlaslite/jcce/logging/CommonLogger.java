// Replaces outside code: internal.atlaslite.jcce.logging.CommonLogger, written from its callers.
package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * A logger for text messages. Only {@link #isLoggable(Level)}, {@link #isDebugMode()} and
 * {@link #log(Level, String)} must be written; the level shortcuts are derived from them
 * (trace is FINEST, debug is FINER).
 */
public interface CommonLogger
{
	boolean isLoggable(Level level);

	/** @return true when debug output is wanted. */
	boolean isDebugMode();

	void log(Level level, String message);

	/** Logs the message followed by the throwable's stack trace. */
	default void log(Level level, String message, Throwable t)
	{
		if (isLoggable(level))
			log(level, LoggingBase.buildMessage(message, t));
	}

	/** Logs the message with the time elapsed between the two times (milliseconds). */
	default void log(Level level, String message, long from, long to)
	{
		if (isLoggable(level))
			log(level, message + " (elapsed " + (to - from) + " ms)");
	}

	default boolean isLoggableAll()
	{
		return isLoggable(Level.ALL);
	}

	default boolean isLoggableTrace()
	{
		return isLoggable(Level.FINEST);
	}

	default boolean isLoggableFinest()
	{
		return isLoggable(Level.FINEST);
	}

	default boolean isLoggableDebug()
	{
		return isLoggable(Level.FINER);
	}

	default boolean isLoggableFiner()
	{
		return isLoggable(Level.FINER);
	}

	default boolean isLoggableFine()
	{
		return isLoggable(Level.FINE);
	}

	default boolean isLoggableConfig()
	{
		return isLoggable(Level.CONFIG);
	}

	default boolean isLoggableInfo()
	{
		return isLoggable(Level.INFO);
	}

	default boolean isLoggableWarning()
	{
		return isLoggable(Level.WARNING);
	}

	default boolean isLoggableSevere()
	{
		return isLoggable(Level.SEVERE);
	}

	default void logAll(String s)
	{
		log(Level.ALL, s);
	}

	default void logAll(String s, Throwable t)
	{
		log(Level.ALL, s, t);
	}

	default void logTrace(String s)
	{
		log(Level.FINEST, s);
	}

	default void logTrace(String s, Throwable t)
	{
		log(Level.FINEST, s, t);
	}

	default void logFinest(String s)
	{
		log(Level.FINEST, s);
	}

	default void logFinest(String s, Throwable t)
	{
		log(Level.FINEST, s, t);
	}

	/** Logs at FINEST with the code location the message comes from (class, method and line). */
	default void logFinest(String s, String className, String methodName, String line)
	{
		if (isLoggable(Level.FINEST))
			log(Level.FINEST, s + " [" + className + '.' + methodName + ':' + line + ']');
	}

	default void logDebug(String s)
	{
		log(Level.FINER, s);
	}

	default void logDebug(String s, Throwable t)
	{
		log(Level.FINER, s, t);
	}

	default void logFiner(String s)
	{
		log(Level.FINER, s);
	}

	default void logFiner(String s, Throwable t)
	{
		log(Level.FINER, s, t);
	}

	default void logFine(String s)
	{
		log(Level.FINE, s);
	}

	default void logFine(String s, Throwable t)
	{
		log(Level.FINE, s, t);
	}

	default void logConfig(String s)
	{
		log(Level.CONFIG, s);
	}

	default void logConfig(String s, Throwable t)
	{
		log(Level.CONFIG, s, t);
	}

	default void logInfo(String s)
	{
		log(Level.INFO, s);
	}

	default void logInfo(String s, Throwable t)
	{
		log(Level.INFO, s, t);
	}

	default void logWarning(String s)
	{
		log(Level.WARNING, s);
	}

	default void logWarning(String s, Throwable t)
	{
		log(Level.WARNING, s, t);
	}

	default void logSevere(String s)
	{
		log(Level.SEVERE, s);
	}

	default void logSevere(String s, Throwable t)
	{
		log(Level.SEVERE, s, t);
	}
}
