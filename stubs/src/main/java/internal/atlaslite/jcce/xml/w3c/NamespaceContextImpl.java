// Replaces outside code: the library's XPath namespace context over a list of namespaces, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Binds the preferred prefixes of the given namespaces for XPath expressions.
 */
public class NamespaceContextImpl implements NamespaceContext
{
	private final Collection<Namespace> m_namespaces = new ArrayList<>();

	public NamespaceContextImpl(Namespace[] namespaces)
	{
		if (namespaces != null)
		{
			Collections.addAll(m_namespaces, namespaces);
		}
	}

	@Override
	public String getNamespaceURI(String prefix)
	{
		if (XMLConstants.XML_NS_PREFIX.equals(prefix))
		{
			return XMLConstants.XML_NS_URI;
		}
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix))
		{
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		for (Namespace ns : m_namespaces)
		{
			if (ns.getPrefix().getValue().equals(prefix))
			{
				return ns.getURI().getValue();
			}
		}
		return XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI)
	{
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI)
	{
		Collection<String> result = new ArrayList<>();
		for (Namespace ns : m_namespaces)
		{
			if (ns.getURI().getValue().equals(namespaceURI))
			{
				result.add(ns.getPrefix().getValue());
			}
		}
		return result.iterator();
	}
}
