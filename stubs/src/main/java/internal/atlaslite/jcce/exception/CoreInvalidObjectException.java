// Replaces outside code: internal.atlaslite.jcce.exception.CoreInvalidObjectException, written from its callers.
package internal.atlaslite.jcce.exception;

/**
 * Thrown when an object fails its validation; the message names the object and lists the
 * validation messages.
 */
public class CoreInvalidObjectException extends CoreException
{
	private static final long serialVersionUID = 1L;

	public CoreInvalidObjectException(Object object, Object messages)
	{
		super("Invalid " + ((object == null) ? "object" : object.getClass().getName()) + ": " + messages);
	}
}
