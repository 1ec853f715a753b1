// Replaces outside code: internal.atlaslite.jcce.exception.CoreCommunicationException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * Thrown when a remote party cannot be reached or answers wrongly. Its outcome defaults to XDAS_OUT_SERVICE_UNAVAILABLE.
 */
public class CoreCommunicationException extends CoreExceptionWithOutcome
{
	private static final long serialVersionUID = 1L;

	public CoreCommunicationException(String message)
	{
		super(message, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreCommunicationException(String message, Throwable cause)
	{
		super(message, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreCommunicationException(Throwable cause)
	{
		super(XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreCommunicationException(LoggableMessage logMessage)
	{
		super(logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreCommunicationException(LoggableMessage logMessage, Throwable cause)
	{
		super(logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreCommunicationException(LocalizableMessage userMessage)
	{
		super(userMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, String logMessage)
	{
		super(userMessage, logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, Throwable cause)
	{
		super(userMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, String logMessage, Throwable cause)
	{
		super(userMessage, logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, LoggableMessage logMessage)
	{
		super(userMessage, logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, LoggableMessage logMessage, Throwable cause)
	{
		super(userMessage, logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreCommunicationException(String message, XdasOutcome reason)
	{
		super(message, reason);
	}

	public CoreCommunicationException(String message, XdasOutcome reason, Throwable cause)
	{
		super(message, reason, cause);
	}

	public CoreCommunicationException(XdasOutcome reason, Throwable cause)
	{
		super(reason, cause);
	}

	public CoreCommunicationException(LoggableMessage logMessage, XdasOutcome reason)
	{
		super(logMessage, reason);
	}

	public CoreCommunicationException(LoggableMessage logMessage, XdasOutcome reason, Throwable cause)
	{
		super(logMessage, reason, cause);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, XdasOutcome reason)
	{
		super(userMessage, reason);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, XdasOutcome reason, Throwable cause)
	{
		super(userMessage, reason, cause);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, String logMessage, XdasOutcome reason)
	{
		super(userMessage, logMessage, reason);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, String logMessage, XdasOutcome reason, Throwable cause)
	{
		super(userMessage, logMessage, reason, cause);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, LoggableMessage logMessage, XdasOutcome reason)
	{
		super(userMessage, logMessage, reason);
	}

	public CoreCommunicationException(LocalizableMessage userMessage, LoggableMessage logMessage, XdasOutcome reason, Throwable cause)
	{
		super(userMessage, logMessage, reason, cause);
	}
}
