// Replaces outside code: internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder, written from its callers.
package internal.atlaslite.jcce.i18n.resources.localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

/**
 * Builds a {@link LoggableMessage}; the level defaults to SEVERE.
 */
public class LoggableMessageBuilder
{
	private final String m_message;
	private final boolean m_noOrigin;
	private Level m_level = Level.SEVERE;
	private final Collection<String> m_excluded = new ArrayList<String>();

	public LoggableMessageBuilder(String message)
	{
		this(message, false);
	}

	/**
	 * @param message the text.
	 * @param expected true for an expected condition: the message then carries no code origin.
	 */
	public LoggableMessageBuilder(String message, boolean expected)
	{
		m_message = message;
		m_noOrigin = expected;
	}

	public LoggableMessageBuilder level(Level level)
	{
		m_level = level;
		return this;
	}

	/** Classes whose frames are skipped when finding where the message was made. */
	public LoggableMessageBuilder excludeClasses(Collection<? extends String> classNames)
	{
		if (classNames != null)
			m_excluded.addAll(classNames);
		return this;
	}

	public LoggableMessage build()
	{
		return new LoggableMessage(m_message, m_level, m_excluded, !m_noOrigin);
	}
}
