// Replaces outside code: the library's XML-bound object that keeps child elements it does not interpret, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element whose child elements are kept as they are (copies) and written back unchanged,
 * e.g. WS-Addressing reference parameters.
 */
public abstract class XMLBaseWithSub extends XMLBase
{
	private final Collection<Element> m_subElements = new ArrayList<>();

	protected XMLBaseWithSub(String localName, Namespace namespace)
	{
		super(localName, namespace);
	}

	protected XMLBaseWithSub(Element element)
	{
		super(element);
		for (Element child : XMLUtil.getChildElements(element))
		{
			m_subElements.add((Element) child.cloneNode(true));
		}
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		for (Element sub : m_subElements)
		{
			Node copy = document.importNode(sub, true);
			element.appendChild(copy);
		}
		return element;
	}
}
