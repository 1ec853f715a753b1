// Replaces outside code: the library's qualified XML name (namespace plus local name), written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.Comparator;

import org.w3c.dom.Node;

/**
 * A namespace-qualified name of an element or attribute.
 */
public class QName implements Comparable<QName>
{
	/** Orders names by namespace URI, then local name. */
	public static final Comparator<QName> MATCH_COMPARATOR = new Comparator<QName>()
	{
		@Override
		public int compare(QName o1, QName o2)
		{
			return o1.compareTo(o2);
		}
	};

	private final String m_localName;

	private final Namespace m_namespace;

	/**
	 * @param localName The local name.
	 * @param namespace The namespace, null is no namespace.
	 */
	public QName(String localName, Namespace namespace)
	{
		m_localName = localName;
		m_namespace = namespace == null ? Namespace.NULL : namespace;
	}

	public String getLocalName()
	{
		return m_localName;
	}

	public Namespace getNamespace()
	{
		return m_namespace;
	}

	/**
	 * @param node An element or attribute.
	 * @return Whether the node has this local name and namespace.
	 */
	public boolean matches(Node node)
	{
		if (node == null)
		{
			return false;
		}
		String local = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
		return m_localName.equals(local) && m_namespace.matches(node.getNamespaceURI());
	}

	/**
	 * @param other A name.
	 * @return Whether the local names are equal and the namespaces match (ANY matches all).
	 */
	public boolean matches(QName other)
	{
		return other != null && m_localName.equals(other.m_localName)
			&& (m_namespace.isAny() || other.m_namespace.isAny() || m_namespace.matches(other.m_namespace.getURI().getValue()));
	}

	@Override
	public int compareTo(QName other)
	{
		int result = m_namespace.compareTo(other.m_namespace);
		return result != 0 ? result : m_localName.compareTo(other.m_localName);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof QName && ((QName) obj).m_localName.equals(m_localName)
			&& ((QName) obj).m_namespace.equals(m_namespace);
	}

	@Override
	public int hashCode()
	{
		return m_localName.hashCode() * 31 + m_namespace.hashCode();
	}

	/** @return The qualified name, prefix:localName (the local name alone without a prefix), as XPath name tests use it. */
	@Override
	public String toString()
	{
		String prefix = m_namespace.getPrefix().getValue();
		return prefix == null || prefix.isEmpty() ? m_localName : prefix + ':' + m_localName;
	}
}
