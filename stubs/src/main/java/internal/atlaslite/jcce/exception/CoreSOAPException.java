// Replaces outside code: internal.atlaslite.jcce.exception.CoreSOAPException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * Base of the errors of a SOAP exchange.
 */
public class CoreSOAPException extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreSOAPException(String message)
	{
		super(message);
	}

	public CoreSOAPException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CoreSOAPException(Throwable cause)
	{
		super(cause);
	}

	public CoreSOAPException(LoggableMessage logMessage)
	{
		super(logMessage);
	}

	public CoreSOAPException(LoggableMessage logMessage, Throwable cause)
	{
		super(logMessage, cause);
	}

	public CoreSOAPException(LocalizableMessage userMessage)
	{
		super(userMessage);
	}

	public CoreSOAPException(LocalizableMessage userMessage, String logMessage)
	{
		super(userMessage, logMessage);
	}

	public CoreSOAPException(LocalizableMessage userMessage, Throwable cause)
	{
		super(userMessage, cause);
	}

	public CoreSOAPException(LocalizableMessage userMessage, String logMessage, Throwable cause)
	{
		super(userMessage, logMessage, cause);
	}

	public CoreSOAPException(LocalizableMessage userMessage, LoggableMessage logMessage)
	{
		super(userMessage, logMessage);
	}

	public CoreSOAPException(LocalizableMessage userMessage, LoggableMessage logMessage, Throwable cause)
	{
		super(userMessage, logMessage, cause);
	}
}
