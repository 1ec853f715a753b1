// Replaces outside code: internal.atlaslite.jcce.exception.CoreObjectInstantiationException, written from its callers.
package internal.atlaslite.jcce.exception;

/**
 * Thrown when an instance of a class cannot be created.
 */
public class CoreObjectInstantiationException extends CoreReflectionException
{
	private static final long serialVersionUID = 1L;

	public CoreObjectInstantiationException(Class<?> clazz, Throwable cause)
	{
		super("Unable to instantiate " + ((clazz == null) ? null : clazz.getName()), cause);
	}
}
