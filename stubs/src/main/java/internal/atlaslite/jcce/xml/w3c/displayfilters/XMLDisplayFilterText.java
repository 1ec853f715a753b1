// Replaces outside code: the library's filter that hides the text of chosen elements in XML log output, written from its callers.
package internal.atlaslite.jcce.xml.w3c.displayfilters;

import org.w3c.dom.Element;

/**
 * Hides the text of the elements at a path when XML is rendered for logs (e.g. passwords or
 * attribute values).
 */
public class XMLDisplayFilterText
{
	private final XMLDisplayPath m_path;

	/**
	 * @param path The elements whose text is hidden.
	 */
	public XMLDisplayFilterText(XMLDisplayPath path)
	{
		m_path = path;
	}

	/** @return The name the filter is registered under (its path). */
	public String getName()
	{
		return m_path.toString();
	}

	/**
	 * @param element An element.
	 * @return Whether its text is to be hidden.
	 */
	public boolean matches(Element element)
	{
		return m_path.matches(element);
	}
}
