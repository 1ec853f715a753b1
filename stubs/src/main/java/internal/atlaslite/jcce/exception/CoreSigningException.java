// Replaces outside code: internal.atlaslite.jcce.exception.CoreSigningException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Thrown when something cannot be signed.
 */
public class CoreSigningException extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreSigningException(String message, Level level)
	{
		super(new LoggableMessage(message, level));
	}

	public CoreSigningException(Object signable, String message)
	{
		super(message + ((signable == null) ? "" : " (" + signable.getClass().getName() + ")"));
	}

	public CoreSigningException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
