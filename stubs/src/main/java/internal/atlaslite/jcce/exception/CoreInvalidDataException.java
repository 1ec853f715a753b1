// Replaces outside code: internal.atlaslite.jcce.exception.CoreInvalidDataException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * Thrown when data read or received is missing or malformed.
 */
public class CoreInvalidDataException extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreInvalidDataException(String message)
	{
		super(message);
	}

	public CoreInvalidDataException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CoreInvalidDataException(Throwable cause)
	{
		super(cause);
	}

	public CoreInvalidDataException(LoggableMessage logMessage)
	{
		super(logMessage);
	}

	public CoreInvalidDataException(LoggableMessage logMessage, Throwable cause)
	{
		super(logMessage, cause);
	}

	public CoreInvalidDataException(LocalizableMessage userMessage)
	{
		super(userMessage);
	}

	public CoreInvalidDataException(LocalizableMessage userMessage, String logMessage)
	{
		super(userMessage, logMessage);
	}

	public CoreInvalidDataException(LocalizableMessage userMessage, Throwable cause)
	{
		super(userMessage, cause);
	}

	public CoreInvalidDataException(LocalizableMessage userMessage, String logMessage, Throwable cause)
	{
		super(userMessage, logMessage, cause);
	}

	public CoreInvalidDataException(LocalizableMessage userMessage, LoggableMessage logMessage)
	{
		super(userMessage, logMessage);
	}

	public CoreInvalidDataException(LocalizableMessage userMessage, LoggableMessage logMessage, Throwable cause)
	{
		super(userMessage, logMessage, cause);
	}
}
