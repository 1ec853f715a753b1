// Replaces outside code: internal.atlaslite.jcce.exception.CoreReflectionException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * Thrown when a class cannot be found, loaded, checked or instantiated by reflection.
 */
public class CoreReflectionException extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreReflectionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CoreReflectionException(Throwable cause)
	{
		super(cause);
	}

	public CoreReflectionException(LoggableMessage logMessage, Throwable cause)
	{
		super(logMessage, cause);
	}
}
