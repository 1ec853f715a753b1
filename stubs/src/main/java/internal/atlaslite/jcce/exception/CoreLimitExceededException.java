// Replaces outside code: internal.atlaslite.jcce.exception.CoreLimitExceededException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * Thrown when a configured limit would be exceeded. Its outcome defaults to XDAS_OUT_SERVICE_UNAVAILABLE.
 */
public class CoreLimitExceededException extends CoreExceptionWithOutcome
{
	private static final long serialVersionUID = 1L;

	public CoreLimitExceededException(String message)
	{
		super(message, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreLimitExceededException(String message, Throwable cause)
	{
		super(message, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreLimitExceededException(Throwable cause)
	{
		super(XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreLimitExceededException(LoggableMessage logMessage)
	{
		super(logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreLimitExceededException(LoggableMessage logMessage, Throwable cause)
	{
		super(logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage)
	{
		super(userMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, String logMessage)
	{
		super(userMessage, logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, Throwable cause)
	{
		super(userMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, String logMessage, Throwable cause)
	{
		super(userMessage, logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, LoggableMessage logMessage)
	{
		super(userMessage, logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, LoggableMessage logMessage, Throwable cause)
	{
		super(userMessage, logMessage, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, cause);
	}

	public CoreLimitExceededException(String message, XdasOutcome reason)
	{
		super(message, reason);
	}

	public CoreLimitExceededException(String message, XdasOutcome reason, Throwable cause)
	{
		super(message, reason, cause);
	}

	public CoreLimitExceededException(XdasOutcome reason, Throwable cause)
	{
		super(reason, cause);
	}

	public CoreLimitExceededException(LoggableMessage logMessage, XdasOutcome reason)
	{
		super(logMessage, reason);
	}

	public CoreLimitExceededException(LoggableMessage logMessage, XdasOutcome reason, Throwable cause)
	{
		super(logMessage, reason, cause);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, XdasOutcome reason)
	{
		super(userMessage, reason);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, XdasOutcome reason, Throwable cause)
	{
		super(userMessage, reason, cause);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, String logMessage, XdasOutcome reason)
	{
		super(userMessage, logMessage, reason);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, String logMessage, XdasOutcome reason, Throwable cause)
	{
		super(userMessage, logMessage, reason, cause);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, LoggableMessage logMessage, XdasOutcome reason)
	{
		super(userMessage, logMessage, reason);
	}

	public CoreLimitExceededException(LocalizableMessage userMessage, LoggableMessage logMessage, XdasOutcome reason, Throwable cause)
	{
		super(userMessage, logMessage, reason, cause);
	}
}
