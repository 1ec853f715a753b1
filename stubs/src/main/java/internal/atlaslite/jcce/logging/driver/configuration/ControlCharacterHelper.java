// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.ControlCharacterHelper, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The control character settings of a driver: what is done with control characters, the hex escape format, and the text that replaces line breaks.
 */
public class ControlCharacterHelper extends DriverSettingsHelper
{
	private static final String ATTR_CONTROLCHARACTERACTION = "controlCharacterAction";
	private static final String ATTR_CONTROLCHARACTERHEXFORMAT = "controlCharacterHexFormat";
	private static final String ATTR_LFREPLACEMENT = "lfReplacement";

	private ControlCharacterAction m_controlCharacterAction;
	private String m_controlCharacterActionHexFormat;
	private String m_CRLFReplacement;

	public ControlCharacterHelper()
	{
		m_controlCharacterAction = ControlCharacterAction.HEX;
		m_controlCharacterActionHexFormat = "#%02X";
		m_CRLFReplacement = " ";
	}

	public ControlCharacterHelper(ControlCharacterHelper other)
	{
		m_controlCharacterAction = other.m_controlCharacterAction;
		m_controlCharacterActionHexFormat = other.m_controlCharacterActionHexFormat;
		m_CRLFReplacement = other.m_CRLFReplacement;
	}

	/** Reads the settings from the element's attributes; a missing or bad one keeps its default. */
	public ControlCharacterHelper(Element element)
	{
		this();
		if (element.hasAttributeNS(null, ATTR_CONTROLCHARACTERACTION))
			m_controlCharacterAction = parseEnum(element.getAttributeNS(null, ATTR_CONTROLCHARACTERACTION), m_controlCharacterAction);
		if (element.hasAttributeNS(null, ATTR_CONTROLCHARACTERHEXFORMAT))
			m_controlCharacterActionHexFormat = element.getAttributeNS(null, ATTR_CONTROLCHARACTERHEXFORMAT);
		if (element.hasAttributeNS(null, ATTR_LFREPLACEMENT))
			m_CRLFReplacement = element.getAttributeNS(null, ATTR_LFREPLACEMENT);
	}

	public ControlCharacterAction getControlCharacterAction()
	{
		return m_controlCharacterAction;
	}

	public void setControlCharacterAction(ControlCharacterAction value)
	{
		m_controlCharacterAction = value;
	}

	public String getControlCharacterActionHexFormat()
	{
		return m_controlCharacterActionHexFormat;
	}

	public void setControlCharacterActionHexFormat(String value)
	{
		m_controlCharacterActionHexFormat = value;
	}

	public String getCRLFReplacement()
	{
		return m_CRLFReplacement;
	}

	public void setCRLFReplacement(String value)
	{
		m_CRLFReplacement = value;
	}

	private static ControlCharacterAction parseEnum(String value, ControlCharacterAction defaultValue)
	{
		for (ControlCharacterAction a : ControlCharacterAction.values())
		{
			if (a.name().equalsIgnoreCase(value))
				return a;
		}
		return defaultValue;
	}

	/** Adds the definitions of the helper's attributes. */
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		if (items != null)
		{
			items.add(new AttrDefString(ATTR_CONTROLCHARACTERACTION));
			items.add(new AttrDefString(ATTR_CONTROLCHARACTERHEXFORMAT));
			items.add(new AttrDefString(ATTR_LFREPLACEMENT));
		}
		return items;
	}

	public void populateMonitorData(Map<String, Object> data)
	{
		data.put("controlCharacterAction", m_controlCharacterAction);
		data.put("controlCharacterHexFormat", m_controlCharacterActionHexFormat);
		data.put("lfReplacement", m_CRLFReplacement);
	}

	/** Writes the settings that differ from the defaults as attributes of the parent element. */
	public Element append(Node parent)
	{
		Element element = (Element) parent;
		ControlCharacterHelper defaults = new ControlCharacterHelper();
		if (!Objects.equals(m_controlCharacterAction, defaults.m_controlCharacterAction) && m_controlCharacterAction != null)
			element.setAttributeNS(null, ATTR_CONTROLCHARACTERACTION, m_controlCharacterAction.name());
		if (!Objects.equals(m_controlCharacterActionHexFormat, defaults.m_controlCharacterActionHexFormat) && m_controlCharacterActionHexFormat != null)
			element.setAttributeNS(null, ATTR_CONTROLCHARACTERHEXFORMAT, m_controlCharacterActionHexFormat);
		if (!Objects.equals(m_CRLFReplacement, defaults.m_CRLFReplacement) && m_CRLFReplacement != null)
			element.setAttributeNS(null, ATTR_LFREPLACEMENT, m_CRLFReplacement);
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int depth)
	{
		line(builder, depth, "controlCharacterAction", m_controlCharacterAction);
		line(builder, depth, "controlCharacterHexFormat", m_controlCharacterActionHexFormat);
		return line(builder, depth, "lfReplacement", m_CRLFReplacement);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_controlCharacterAction, m_controlCharacterActionHexFormat, m_CRLFReplacement);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof ControlCharacterHelper))
			return false;
		ControlCharacterHelper other = (ControlCharacterHelper) obj;
		return Objects.equals(m_controlCharacterAction, other.m_controlCharacterAction) && Objects.equals(m_controlCharacterActionHexFormat, other.m_controlCharacterActionHexFormat) && Objects.equals(m_CRLFReplacement, other.m_CRLFReplacement);
	}
}
