// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.LogLevelHelper, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The level of a driver, read from and written to the "level" attribute. Besides the
 * java.util.logging names and numbers, "DEBUG" (FINER) and "TRACE" (FINEST) are understood.
 */
public class LogLevelHelper extends DriverSettingsHelper
{
	private static final String ATTR_LEVEL = "level";

	private final Level m_defaultLevel;
	private Level m_level;

	public LogLevelHelper(Level defaultLevel)
	{
		m_defaultLevel = (defaultLevel == null) ? Level.WARNING : defaultLevel;
		m_level = m_defaultLevel;
	}

	public LogLevelHelper(LogLevelHelper other)
	{
		m_defaultLevel = other.m_defaultLevel;
		m_level = other.m_level;
	}

	/**
	 * @param element the element with the "level" attribute.
	 * @param defaultLevel used when the attribute is missing or not a level.
	 * @param messages gets a warning for a value that is not a level.
	 */
	public LogLevelHelper(Element element, Level defaultLevel, XMLBase.ConstructionMessages messages)
	{
		this(defaultLevel);
		String value = element.getAttributeNS(null, ATTR_LEVEL);
		if (!value.isEmpty())
		{
			Level level = parse(value);
			if (level != null)
				m_level = level;
			else if (messages != null)
				messages.addConstructionWarning("Unrecognized log level: " + value + ". Default used: " + m_defaultLevel.getName());
		}
	}

	/** @return the level named, or null when the text names none. */
	public static Level parse(String value)
	{
		String v = value.trim().toUpperCase();
		if ("DEBUG".equals(v))
			return Level.FINER;
		if ("TRACE".equals(v))
			return Level.FINEST;
		try
		{
			return Level.parse(v);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public Level getLevel()
	{
		return m_level;
	}

	public void setLevel(Level level)
	{
		m_level = (level == null) ? m_defaultLevel : level;
	}

	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		if (items != null)
			items.add(new AttrDefString(ATTR_LEVEL));
		return items;
	}

	public void populateMonitorData(Map<String, Object> data)
	{
		data.put(ATTR_LEVEL, m_level.getName());
	}

	/** Writes the level as an attribute of the parent element when it is not the default. */
	public Element append(Node parent)
	{
		Element element = (Element) parent;
		if (!m_level.equals(m_defaultLevel))
			element.setAttributeNS(null, ATTR_LEVEL, m_level.getName());
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int depth)
	{
		return line(builder, depth, "Level", m_level.getName());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_level);
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof LogLevelHelper) && m_level.equals(((LogLevelHelper) obj).m_level);
	}

	@Override
	public String toString()
	{
		return m_level.getName();
	}
}
