// Replaces outside code: the library's path of element names used to pick XML parts in log output, written from its callers.
package internal.atlaslite.jcce.xml.w3c.displayfilters;

import internal.atlaslite.jcce.xml.w3c.QName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A path of element names from an outer element down to an inner one, e.g.
 * Assertion/AttributeStatement/Attribute/AttributeValue. An element matches when it and its
 * ancestors end with the path.
 */
public class XMLDisplayPath
{
	private final List<QName> m_names;

	/**
	 * @param names The names, outermost first.
	 */
	public XMLDisplayPath(Collection<? extends QName> names)
	{
		m_names = new ArrayList<>(names);
	}

	/**
	 * @param element An element.
	 * @return Whether the element's last ancestors (itself included) have the names of this path.
	 */
	public boolean matches(Element element)
	{
		Node node = element;
		for (int i = m_names.size() - 1; i >= 0; i--)
		{
			if (node == null || node.getNodeType() != Node.ELEMENT_NODE || !m_names.get(i).matches(node))
			{
				return false;
			}
			node = node.getParentNode();
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (QName name : m_names)
		{
			sb.append('/').append(name);
		}
		return sb.toString();
	}
}
