// Replaces outside code: internal.atlaslite.jcce.exception.CoreSOAPRequestSendException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Thrown when a SOAP request cannot be sent.
 */
public class CoreSOAPRequestSendException extends CoreSOAPException
{
	private static final long serialVersionUID = 1L;

	public CoreSOAPRequestSendException(String message, Level level, Throwable cause)
	{
		super(new LoggableMessage(message + ((cause == null) ? "" : ": " + cause), level), cause);
	}
}
