// Replaces outside code: internal.atlaslite.jcce.exception.CoreRequestException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * Thrown when a request cannot be served; it names the outcome (invalid input when none is given) and the HTTP status to answer with (derived from the outcome when none is given). Wrapping another outcome exception keeps its outcome and status.
 */
public class CoreRequestException extends CoreExceptionWithOutcome
{
	private static final long serialVersionUID = 1L;

	private final int m_httpStatus;

	public CoreRequestException(String message)
	{
		super(message, XdasOutcome.XDAS_OUT_INVALID_INPUT);
		m_httpStatus = defaultStatus(getReason());
	}

	public CoreRequestException(String message, Throwable cause)
	{
		super(message, XdasOutcome.XDAS_OUT_INVALID_INPUT, cause);
		m_httpStatus = defaultStatus(getReason());
	}

	public CoreRequestException(Throwable cause)
	{
		super((cause instanceof CoreExceptionWithOutcome) ? ((CoreExceptionWithOutcome) cause).getReason() : XdasOutcome.XDAS_OUT_SERVICE_ERROR, cause);
		m_httpStatus = (cause instanceof CoreRequestException) ? ((CoreRequestException) cause).getHttpStatus() : defaultStatus(getReason());
	}

	public CoreRequestException(String message, XdasOutcome reason)
	{
		super(message, reason);
		m_httpStatus = defaultStatus(getReason());
	}

	public CoreRequestException(String message, XdasOutcome reason, Throwable cause)
	{
		super(message, reason, cause);
		m_httpStatus = defaultStatus(getReason());
	}

	public CoreRequestException(LoggableMessage logMessage, XdasOutcome reason)
	{
		super(logMessage, reason);
		m_httpStatus = defaultStatus(getReason());
	}

	public CoreRequestException(String message, XdasOutcome reason, int httpStatus)
	{
		super(message, reason);
		m_httpStatus = httpStatus;
	}

	public CoreRequestException(String message, XdasOutcome reason, int httpStatus, Throwable cause)
	{
		super(message, reason, cause);
		m_httpStatus = httpStatus;
	}

	public CoreRequestException(XdasOutcome reason, int httpStatus, Throwable cause)
	{
		super(reason, cause);
		m_httpStatus = httpStatus;
	}

	public CoreRequestException(LoggableMessage logMessage, XdasOutcome reason, int httpStatus)
	{
		super(logMessage, reason);
		m_httpStatus = httpStatus;
	}

	public CoreRequestException(LocalizableMessage userMessage, XdasOutcome reason, int httpStatus)
	{
		super(userMessage, reason);
		m_httpStatus = httpStatus;
	}

	public CoreRequestException(LocalizableMessage userMessage, LoggableMessage logMessage, XdasOutcome reason, int httpStatus)
	{
		super(userMessage, logMessage, reason);
		m_httpStatus = httpStatus;
	}

	public CoreRequestException(LocalizableMessage userMessage, LoggableMessage logMessage, XdasOutcome reason, int httpStatus, Throwable cause)
	{
		super(userMessage, logMessage, reason, cause);
		m_httpStatus = httpStatus;
	}

	/** @return the HTTP status to answer the request with. */
	public int getHttpStatus()
	{
		return m_httpStatus;
	}

	/** @return the HTTP status that fits the outcome. */
	static int defaultStatus(XdasOutcome outcome)
	{
		if (outcome == null)
			return 500;
		switch (outcome)
		{
			case XDAS_OUT_SERVICE_UNAVAILABLE:
				return 503;
			case XDAS_OUT_SERVICE_ERROR:
			case XDAS_OUT_SERVICE_FAILURE:
			case XDAS_OUT_FAILURE:
				return 500;
			case XDAS_OUT_INVALID_USER_CREDENTIALS:
				return 401;
			case XDAS_OUT_DENIAL:
			case XDAS_OUT_INSUFFICIENT_PRIVILEGE:
			case XDAS_OUT_POLICY_VIOLATION:
			case XDAS_OUT_DISABLED:
			case XDAS_OUT_EXPIRED:
				return 403;
			case XDAS_OUT_ENTITY_NON_EXISTANT:
				return 404;
			case XDAS_OUT_ENTITY_EXISTS:
				return 409;
			default:
				return 400;
		}
	}
}
