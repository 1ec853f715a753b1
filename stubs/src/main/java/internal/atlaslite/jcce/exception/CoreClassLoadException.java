// Replaces outside code: internal.atlaslite.jcce.exception.CoreClassLoadException, written from its callers.
package internal.atlaslite.jcce.exception;

/**
 * Thrown when a named class cannot be loaded.
 */
public class CoreClassLoadException extends CoreReflectionException
{
	private static final long serialVersionUID = 1L;

	public CoreClassLoadException(String className, Throwable cause)
	{
		super("Unable to load class " + className, cause);
	}
}
