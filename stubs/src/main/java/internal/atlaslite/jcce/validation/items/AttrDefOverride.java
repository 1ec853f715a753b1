// Replaces outside code: the library's override of the requirement of an inherited attribute definition, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.validation.ValidationMessages;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Changes whether an attribute defined elsewhere in the same schema (e.g. by a base class) is
 * required.
 */
public class AttrDefOverride extends ValidationItem
{
	private final String m_name;

	private final Required m_required;

	public AttrDefOverride(String name, Required required)
	{
		m_name = name;
		m_required = required;
	}

	public String getName()
	{
		return m_name;
	}

	public Required getRequired()
	{
		return m_required;
	}

	/** Overrides act through the definitions they change; they check nothing themselves. */
	@Override
	protected void validate(Element element, ValidationMessages messages, Map<String, AttrDefOverride> overrides)
	{
	}
}
