// Replaces outside code: internal.atlaslite.jcce.exception.CoreSOAPResponseInvalidException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Thrown when a SOAP response is not a valid SOAP message.
 */
public class CoreSOAPResponseInvalidException extends CoreSOAPException
{
	private static final long serialVersionUID = 1L;

	public CoreSOAPResponseInvalidException(Level level, Throwable cause)
	{
		super(new LoggableMessage("Invalid SOAP response: " + cause, level), cause);
	}
}
