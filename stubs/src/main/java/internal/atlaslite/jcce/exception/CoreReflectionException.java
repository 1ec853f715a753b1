// Replaces outside code: internal.atlaslite.jcce.exception.CoreReflectionException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * Thrown when a class cannot be found, loaded, checked or instantiated by reflection.
 */
public class CoreReflectionException extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreReflectionException(String message)
	{
		super(message);
	}

	public CoreReflectionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CoreReflectionException(Throwable cause)
	{
		super(cause);
	}

	public CoreReflectionException(LoggableMessage logMessage)
	{
		super(logMessage);
	}

	public CoreReflectionException(LoggableMessage logMessage, Throwable cause)
	{
		super(logMessage, cause);
	}

	public CoreReflectionException(LocalizableMessage userMessage)
	{
		super(userMessage);
	}

	public CoreReflectionException(LocalizableMessage userMessage, String logMessage)
	{
		super(userMessage, logMessage);
	}

	public CoreReflectionException(LocalizableMessage userMessage, Throwable cause)
	{
		super(userMessage, cause);
	}

	public CoreReflectionException(LocalizableMessage userMessage, String logMessage, Throwable cause)
	{
		super(userMessage, logMessage, cause);
	}

	public CoreReflectionException(LocalizableMessage userMessage, LoggableMessage logMessage)
	{
		super(userMessage, logMessage);
	}

	public CoreReflectionException(LocalizableMessage userMessage, LoggableMessage logMessage, Throwable cause)
	{
		super(userMessage, logMessage, cause);
	}
}
