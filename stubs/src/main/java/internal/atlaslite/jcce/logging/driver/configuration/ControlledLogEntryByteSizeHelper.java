// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.ControlledLogEntryByteSizeHelper, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The most bytes one log entry may take when sent.
 */
public class ControlledLogEntryByteSizeHelper extends DriverSettingsHelper
{
	private static final String ATTR_MAXLOGENTRYDATASIZEBYTES = "maxLogEntryDataSizeBytes";

	private int m_maxLogEntryDataSizeBytes;

	/** Default limit, in bytes. */
	public static final int DEFAULT_MAX_BYTES = 8192;

	public ControlledLogEntryByteSizeHelper()
	{
		m_maxLogEntryDataSizeBytes = DEFAULT_MAX_BYTES;
	}

	public ControlledLogEntryByteSizeHelper(ControlledLogEntryByteSizeHelper other)
	{
		m_maxLogEntryDataSizeBytes = other.m_maxLogEntryDataSizeBytes;
	}

	/** Reads the settings from the element's attributes; a missing or bad one keeps its default. */
	public ControlledLogEntryByteSizeHelper(Element element)
	{
		this();
		if (element.hasAttributeNS(null, ATTR_MAXLOGENTRYDATASIZEBYTES))
			m_maxLogEntryDataSizeBytes = parseInt(element.getAttributeNS(null, ATTR_MAXLOGENTRYDATASIZEBYTES), m_maxLogEntryDataSizeBytes);
	}

	public int getMaxLogEntryDataSizeBytes()
	{
		return m_maxLogEntryDataSizeBytes;
	}

	public void setMaxLogEntryDataSizeBytes(int value)
	{
		m_maxLogEntryDataSizeBytes = value;
	}

	private static int parseInt(String value, int defaultValue)
	{
		try
		{
			int i = Integer.parseInt(value.trim());
			return (i > 0) ? i : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/** Adds the definitions of the helper's attributes. */
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		if (items != null)
		{
			items.add(new AttrDefString(ATTR_MAXLOGENTRYDATASIZEBYTES));
		}
		return items;
	}

	public void populateMonitorData(Map<String, Object> data)
	{
		data.put("maxLogEntryDataSizeBytes", m_maxLogEntryDataSizeBytes);
	}

	/** Writes the settings that differ from the defaults as attributes of the parent element. */
	public Element append(Node parent)
	{
		Element element = (Element) parent;
		ControlledLogEntryByteSizeHelper defaults = new ControlledLogEntryByteSizeHelper();
		if (!Objects.equals(m_maxLogEntryDataSizeBytes, defaults.m_maxLogEntryDataSizeBytes))
			element.setAttributeNS(null, ATTR_MAXLOGENTRYDATASIZEBYTES, Integer.toString(m_maxLogEntryDataSizeBytes));
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int depth)
	{
		return line(builder, depth, "maxLogEntryDataSizeBytes", m_maxLogEntryDataSizeBytes);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_maxLogEntryDataSizeBytes);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof ControlledLogEntryByteSizeHelper))
			return false;
		ControlledLogEntryByteSizeHelper other = (ControlledLogEntryByteSizeHelper) obj;
		return Objects.equals(m_maxLogEntryDataSizeBytes, other.m_maxLogEntryDataSizeBytes);
	}
}
