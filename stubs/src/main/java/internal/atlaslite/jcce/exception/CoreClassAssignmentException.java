// Replaces outside code: internal.atlaslite.jcce.exception.CoreClassAssignmentException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Thrown when a loaded class is not of the expected type.
 */
public class CoreClassAssignmentException extends CoreReflectionException
{
	private static final long serialVersionUID = 1L;

	private final String m_actualClass;
	private final String m_expectedClass;

	public CoreClassAssignmentException(Level level, String actualClass, String expectedClass, Throwable cause)
	{
		super(new LoggableMessage("Class " + actualClass + " is not assignable to " + expectedClass, level), cause);
		m_actualClass = actualClass;
		m_expectedClass = expectedClass;
	}
}
