// Replaces outside code: the library's base class of attribute definitions in a schema, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Deprecation;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;

import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Defines one attribute: its name, whether it is required, whether it is deprecated, its default
 * and the check of its value.
 */
public abstract class AttrDefItem extends ValidationItem
{
	private final String m_name;

	private final Namespace m_namespace;

	private final Required m_required;

	private final Deprecation m_deprecation;

	private final String m_deprecationText;

	private Object m_default;

	protected AttrDefItem(String name, Namespace namespace, Required required, Deprecation deprecation, String deprecationText)
	{
		m_name = name;
		m_namespace = namespace == null ? Namespace.NULL : namespace;
		m_required = required == null ? Required.OPTIONAL : required;
		m_deprecation = deprecation;
		m_deprecationText = deprecationText;
	}

	public String getName()
	{
		return m_name;
	}

	public QName getQName()
	{
		return new QName(m_name, m_namespace);
	}

	public Required getRequired()
	{
		return m_required;
	}

	/** @return The default value, or null when none was given. */
	public Object getDefaultValue()
	{
		return m_default;
	}

	protected void setDefault(Object value)
	{
		m_default = value;
	}

	@Override
	protected void validate(Element element, ValidationMessages messages, Map<String, AttrDefOverride> overrides)
	{
		Attr attr = m_namespace.isNull() ? element.getAttributeNodeNS(null, m_name) : element.getAttributeNodeNS(m_namespace.getURIValue(), m_name);
		AttrDefOverride override = overrides == null ? null : overrides.get(m_name);
		Required required = override != null ? override.getRequired() : m_required;
		if (attr == null)
		{
			if (required == Required.REQUIRED)
			{
				messages.addError("Required attribute '" + m_name + "' is missing.");
			}
			return;
		}
		ValidationEngine.markValidated(attr);
		if (m_deprecation == Deprecation.DEPRECATED)
		{
			messages.addWarning("Attribute '" + m_name + "' is deprecated."
				+ (m_deprecationText == null ? "" : ' ' + m_deprecationText));
		}
		String value = attr.getValue();
		if (value.trim().isEmpty() && required == Required.REQUIRED)
		{
			messages.addError("Required attribute '" + m_name + "' is empty.");
			return;
		}
		String problem = check(value.trim());
		if (problem != null)
		{
			messages.addError("Attribute '" + m_name + "' has invalid value '" + value + "': " + problem);
		}
	}

	/**
	 * @param value The trimmed attribute value.
	 * @return A description of what is wrong, or null when the value is valid.
	 */
	protected abstract String check(String value);

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + '[' + m_name + ']';
	}
}
