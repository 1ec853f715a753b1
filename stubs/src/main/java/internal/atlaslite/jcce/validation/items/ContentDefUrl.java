// Replaces outside code: the library's definition of element text that must be a URL, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.validation.ValidationMessages;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The text content of the element must be an absolute URL.
 */
public class ContentDefUrl extends ValidationItem
{
	private final Required m_required;

	public ContentDefUrl(Required required)
	{
		m_required = required;
	}

	@Override
	protected void validate(Element element, ValidationMessages messages, Map<String, AttrDefOverride> overrides)
	{
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				ValidationEngine.markValidated(child);
			}
		}
		String text = element.getTextContent() == null ? "" : element.getTextContent().trim();
		if (text.isEmpty())
		{
			if (m_required == Required.REQUIRED)
			{
				messages.addError("Element '" + element.getLocalName() + "' requires a URL as content.");
			}
			return;
		}
		String problem = AttrDefUrl.checkUrl(text);
		if (problem != null)
		{
			messages.addError("Element '" + element.getLocalName() + "' has invalid URL '" + text + "': " + problem);
		}
	}
}
