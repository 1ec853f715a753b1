// Replaces outside code: internal.atlaslite.jcce.exception.CoreCommunicationException, written from its callers.
package internal.atlaslite.jcce.exception;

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
}
