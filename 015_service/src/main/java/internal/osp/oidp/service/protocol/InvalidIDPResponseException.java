/*
 * Defines an exception type for protocol errors that adds no state or behavior of its own. Each
 * constructor passes its arguments unchanged, in the same order, to the ProtocolErrorException
 * constructor with the matching parameters. Message handling, log level and cause chaining
 * therefore all come from that superclass.
 */
package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * An error converting an IdP discovery response 
 * to an abstract profile that lists the available IdPs.
 * 
 *
 */
public class InvalidIDPResponseException 
	extends ProtocolErrorException
{
	/**
	 * Carries only a loggable message; no user-facing localizable message is supplied.
	 */
	public InvalidIDPResponseException( LoggableMessage message )
	{
		super( message );
	}

	public InvalidIDPResponseException(
		LoggableMessage message,
		Throwable cause )
	{
		super( message, cause );
	}

	/**
	 * Takes the user-facing localizable message and the loggable message as separate arguments.
	 */
	public InvalidIDPResponseException( LocalizableMessage usrMessage, LoggableMessage logMessage )
	{
		super( usrMessage, logMessage );
	}

	public InvalidIDPResponseException( LocalizableMessage usrMessage, 
		LoggableMessage logMessage, Throwable cause)
	{
		super( usrMessage, logMessage, cause );
	}

	public InvalidIDPResponseException(String message)
	{
		super(message);
	}

	/**
	 * The usrMessage argument and the plain message are both passed to the superclass.
	 */
	public InvalidIDPResponseException( LocalizableMessage usrMessage, String message)
	{
		super( usrMessage, message );
	}

	/**
	 * The Level is passed through with the plain message; this class neither checks nor defaults
	 * it.
	 */
	public InvalidIDPResponseException(String message, Level type)
	{
		super(message, type);
	}

	public InvalidIDPResponseException( LocalizableMessage usrMessage, 
		String message, Level type)
	{
		super( usrMessage, message, type );
	}

	/**
	 * Passes the underlying failure to the superclass as the cause.
	 */
	public InvalidIDPResponseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InvalidIDPResponseException( LocalizableMessage usrMessage, 
		String message, Throwable cause)
	{
		super(usrMessage, message, cause);
	}

	public InvalidIDPResponseException(String message, Level type, Throwable cause)
	{
		super(message, type, cause);
	}

	public InvalidIDPResponseException( LocalizableMessage usrMessage, 
		String message, Level type, Throwable cause)
	{
		super( usrMessage, message, type, cause );
	}
}
