// Replaces outside code: the library's rule that at least one of several attributes is present, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.validation.ValidationMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.StringJoiner;

import org.w3c.dom.Element;

/**
 * At least one of the listed attributes must be present and not empty.
 */
public class RuleOneOrMoreAttribute extends ValidationItem
{
	private final Collection<AttrDefItem> m_attributes;

	public RuleOneOrMoreAttribute(Collection<? extends AttrDefItem> attributes)
	{
		m_attributes = new ArrayList<>(attributes);
	}

	@Override
	protected void validate(Element element, ValidationMessages messages, Map<String, AttrDefOverride> overrides)
	{
		StringJoiner names = new StringJoiner(", ");
		for (AttrDefItem attribute : m_attributes)
		{
			String value = element.getAttributeNS(null, attribute.getName());
			if (value != null && !value.trim().isEmpty())
			{
				return;
			}
			names.add(attribute.getName());
		}
		messages.addError("At least one of the attributes " + names + " is required.");
	}
}
