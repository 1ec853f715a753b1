// Replaces outside code: internal.atlaslite.jcce.exception.CoreExceptionLoggable, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Base of exceptions that always carry a message for the log.
 */
public class CoreExceptionLoggable extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreExceptionLoggable(String message)
	{
		super(message);
	}

	public CoreExceptionLoggable(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CoreExceptionLoggable(LoggableMessage logMessage)
	{
		super(logMessage);
	}

	public CoreExceptionLoggable(LoggableMessage logMessage, Throwable cause)
	{
		super(logMessage, cause);
	}

	public CoreExceptionLoggable(LocalizableMessage userMessage, String logMessage, Throwable cause)
	{
		super(userMessage, logMessage, cause);
	}

	public CoreExceptionLoggable(LocalizableMessage userMessage, LoggableMessage logMessage)
	{
		super(userMessage, logMessage);
	}

	public CoreExceptionLoggable(LocalizableMessage userMessage, LoggableMessage logMessage, Throwable cause)
	{
		super(userMessage, logMessage, cause);
	}

	public CoreExceptionLoggable(String logMessage, Level level)
	{
		super(new LoggableMessage(logMessage, level));
	}

	public CoreExceptionLoggable(String logMessage, Level level, Throwable cause)
	{
		super(new LoggableMessage(logMessage, level), cause);
	}

	public CoreExceptionLoggable(LocalizableMessage userMessage, String logMessage, Level level)
	{
		super(userMessage, new LoggableMessage(logMessage, level));
	}

	public CoreExceptionLoggable(LocalizableMessage userMessage, String logMessage, Level level, Throwable cause)
	{
		super(userMessage, new LoggableMessage(logMessage, level), cause);
	}
}
