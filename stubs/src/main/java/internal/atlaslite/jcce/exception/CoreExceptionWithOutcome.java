// Replaces outside code: internal.atlaslite.jcce.exception.CoreExceptionWithOutcome, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * An exception that names the XDAS outcome of the failed operation (failure when none is given; a wrapped outcome exception's outcome is kept).
 */
public class CoreExceptionWithOutcome extends CoreException
{
	private static final long serialVersionUID = 1L;

	private final XdasOutcome m_reason;

	public CoreExceptionWithOutcome(String message)
	{
		super(message);
		m_reason = XdasOutcome.XDAS_OUT_FAILURE;
	}

	public CoreExceptionWithOutcome(String message, Throwable cause)
	{
		super(message, cause);
		m_reason = (cause instanceof CoreExceptionWithOutcome) ? ((CoreExceptionWithOutcome) cause).getReason() : XdasOutcome.XDAS_OUT_FAILURE;
	}

	public CoreExceptionWithOutcome(String message, XdasOutcome reason)
	{
		super(message);
		m_reason = reason;
	}

	public CoreExceptionWithOutcome(String message, XdasOutcome reason, Throwable cause)
	{
		super(message, cause);
		m_reason = reason;
	}

	public CoreExceptionWithOutcome(XdasOutcome reason, Throwable cause)
	{
		super(cause);
		m_reason = reason;
	}

	public CoreExceptionWithOutcome(LoggableMessage logMessage, XdasOutcome reason)
	{
		super(logMessage);
		m_reason = reason;
	}

	public CoreExceptionWithOutcome(LoggableMessage logMessage, XdasOutcome reason, Throwable cause)
	{
		super(logMessage, cause);
		m_reason = reason;
	}

	public CoreExceptionWithOutcome(LocalizableMessage userMessage, XdasOutcome reason)
	{
		super(userMessage);
		m_reason = reason;
	}

	public CoreExceptionWithOutcome(LocalizableMessage userMessage, LoggableMessage logMessage, XdasOutcome reason)
	{
		super(userMessage, logMessage);
		m_reason = reason;
	}

	public CoreExceptionWithOutcome(LocalizableMessage userMessage, LoggableMessage logMessage, XdasOutcome reason, Throwable cause)
	{
		super(userMessage, logMessage, cause);
		m_reason = reason;
	}

	/** @return the XDAS outcome the failure maps to. */
	public XdasOutcome getReason()
	{
		return m_reason;
	}
}
