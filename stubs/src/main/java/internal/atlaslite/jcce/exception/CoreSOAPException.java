// Replaces outside code: internal.atlaslite.jcce.exception.CoreSOAPException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * Base of the errors of a SOAP exchange.
 */
public class CoreSOAPException extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreSOAPException(LoggableMessage logMessage)
	{
		super(logMessage);
	}

	public CoreSOAPException(LoggableMessage logMessage, Throwable cause)
	{
		super(logMessage, cause);
	}
}
