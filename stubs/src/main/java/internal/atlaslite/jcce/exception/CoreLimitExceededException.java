// Replaces outside code: internal.atlaslite.jcce.exception.CoreLimitExceededException, written from its callers.
package internal.atlaslite.jcce.exception;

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
}
