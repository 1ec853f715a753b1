// Replaces outside code: the library's base exception for XML processing, written from its callers.
package internal.atlaslite.jcce.xml.exception;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * A failure while reading, writing or checking XML. It carries the log level its message
 * deserves.
 */
public class XmlException extends CoreException
{
	private static final long serialVersionUID = 1L;

	private final Level m_level;

	public XmlException(String message)
	{
		super(message);
		m_level = Level.SEVERE;
	}

	public XmlException(String message, Throwable cause)
	{
		super(message, cause);
		m_level = Level.SEVERE;
	}

	public XmlException(Throwable cause)
	{
		super(cause);
		m_level = Level.SEVERE;
	}

	public XmlException(LoggableMessage message, Throwable cause)
	{
		super(message, cause);
		m_level = message.getLevel() == null ? Level.SEVERE : message.getLevel();
	}

	public XmlException(Level level, String message, Throwable cause)
	{
		this(new LoggableMessage(message, level == null ? Level.SEVERE : level), cause);
	}

	/** @return The log level of this failure. */
	public Level getLevel()
	{
		return m_level;
	}
}
