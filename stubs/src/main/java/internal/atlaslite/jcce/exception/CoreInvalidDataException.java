// Replaces outside code: internal.atlaslite.jcce.exception.CoreInvalidDataException, written from its callers.
package internal.atlaslite.jcce.exception;

/**
 * Thrown when data read or received is missing or malformed.
 */
public class CoreInvalidDataException extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreInvalidDataException(String message)
	{
		super(message);
	}

	public CoreInvalidDataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
