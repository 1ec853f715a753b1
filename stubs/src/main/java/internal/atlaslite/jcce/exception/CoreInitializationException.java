// Replaces outside code: internal.atlaslite.jcce.exception.CoreInitializationException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * Thrown when something cannot be set up or started.
 */
public class CoreInitializationException extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreInitializationException(String message)
	{
		super(message);
	}

	public CoreInitializationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CoreInitializationException(LoggableMessage logMessage)
	{
		super(logMessage);
	}

	public CoreInitializationException(LoggableMessage logMessage, Throwable cause)
	{
		super(logMessage, cause);
	}
}
