// Replaces outside code: internal.atlaslite.jcce.exception.CoreSOAPResponseUnavailableException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Thrown when no SOAP response could be read.
 */
public class CoreSOAPResponseUnavailableException extends CoreSOAPException
{
	private static final long serialVersionUID = 1L;

	public CoreSOAPResponseUnavailableException(Level level, Throwable cause)
	{
		super(new LoggableMessage("SOAP response unavailable: " + cause, level), cause);
	}
}
