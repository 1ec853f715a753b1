// Replaces outside code: the library's XML element holding one text value, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An element whose content is one text value.
 */
public abstract class ConfigSingleValue extends XMLBase
{
	private String m_value;

	protected ConfigSingleValue(String value, String localName, Namespace namespace)
	{
		super(localName, namespace);
		m_value = value;
	}

	protected ConfigSingleValue(ConfigSingleValue other)
	{
		super(other);
		m_value = other.m_value;
	}

	/** Reads the (trimmed) text of the element. */
	protected ConfigSingleValue(Element element)
	{
		super(element);
		String text = XMLUtil.getText(element);
		m_value = text == null ? null : text.trim();
	}

	public String getValue()
	{
		return m_value;
	}

	public void setValue(String value)
	{
		m_value = value;
	}

	/** @return The label of the value in descriptions. */
	protected String getValueLabel()
	{
		return "Value";
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		XMLUtil.setText(element, getValue());
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringBuilder result = super.buildString(sb, indent);
		for (int i = 0; i <= indent; i++)
		{
			result.append("  ");
		}
		return result.append(getValueLabel()).append(": ").append(getValue()).append('\n');
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && Objects.equals(m_value, ((ConfigSingleValue) obj).m_value);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + Objects.hashCode(m_value);
	}
}
