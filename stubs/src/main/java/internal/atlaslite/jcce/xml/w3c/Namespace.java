// Replaces outside code: the library's XML namespace (URI plus preferred prefix), written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.Objects;

/**
 * An XML namespace: its URI and the prefix used when writing it. Two namespaces are equal when
 * their URIs are equal; the prefix is only a preference for output. Unqualified names also
 * match a namespace registered with {@link XMLBase#addSuppressedNamespace(Namespace)}.
 */
public class Namespace implements Comparable<Namespace>
{
	/** No namespace (unqualified names, e.g. most attributes). */
	public static final Namespace NULL = new Namespace(NamespaceURI.get(""), NamespacePrefix.DEFAULT);

	/** Matches every namespace when looking up elements or attributes. */
	public static final Namespace ANY = new Namespace(NamespaceURI.get("*"), NamespacePrefix.DEFAULT);

	private final NamespaceURI m_uri;

	private final NamespacePrefix m_prefix;

	/**
	 * @param uri The URI.
	 * @param prefix The preferred prefix.
	 */
	public Namespace(NamespaceURI uri, NamespacePrefix prefix)
	{
		m_uri = uri == null ? NamespaceURI.get("") : uri;
		m_prefix = prefix == null ? NamespacePrefix.DEFAULT : prefix;
	}

	/**
	 * @param uri The URI text.
	 * @param prefix The preferred prefix.
	 */
	public Namespace(String uri, String prefix)
	{
		this(NamespaceURI.get(uri), NamespacePrefix.get(prefix));
	}

	/**
	 * @param uri The URI.
	 * @param prefix The preferred prefix.
	 * @return The namespace; NULL for an empty URI.
	 */
	public static Namespace get(NamespaceURI uri, NamespacePrefix prefix)
	{
		if (uri == null || uri.getValue().isEmpty())
		{
			return NULL;
		}
		return new Namespace(uri, prefix);
	}

	/**
	 * @param uri The URI text.
	 * @param prefix The preferred prefix.
	 * @return The namespace; NULL for an empty URI.
	 */
	public static Namespace get(String uri, String prefix)
	{
		return get(NamespaceURI.get(uri), NamespacePrefix.get(prefix));
	}

	/**
	 * @param uri The URI text, may be null.
	 * @return The namespace with no preferred prefix; NULL for an empty URI.
	 */
	public static Namespace get(String uri)
	{
		return get(NamespaceURI.get(uri), NamespacePrefix.DEFAULT);
	}

	public NamespaceURI getURI()
	{
		return m_uri;
	}

	public NamespacePrefix getPrefix()
	{
		return m_prefix;
	}

	/** @return The URI text, null for no namespace (as DOM expects). */
	public String getURIValue()
	{
		return isNull() ? null : m_uri.getValue();
	}

	/** @return Whether this is the empty namespace. */
	public boolean isNull()
	{
		return m_uri.getValue().isEmpty();
	}

	/** @return Whether this matches any namespace. */
	public boolean isAny()
	{
		return this == ANY || "*".equals(m_uri.getValue());
	}

	/**
	 * @param uri A namespace URI from a DOM node (null for none).
	 * @return Whether the URI belongs to this namespace (always for ANY).
	 */
	public boolean matches(String uri)
	{
		if (isAny())
		{
			return true;
		}
		String value = uri == null ? "" : uri;
		return m_uri.getValue().equals(value) || (value.isEmpty() && XMLBase.isSuppressedNamespace(this));
	}

	/**
	 * @param localName The local name.
	 * @return The prefixed name as written in XML, e.g. "samlp:Status".
	 */
	public String constructQName(String localName)
	{
		return m_prefix.isDefault() ? localName : m_prefix.getValue() + ':' + localName;
	}

	@Override
	public int compareTo(Namespace other)
	{
		return m_uri.compareTo(other.m_uri);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Namespace && ((Namespace) obj).m_uri == m_uri;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(m_uri.getValue());
	}

	@Override
	public String toString()
	{
		return m_prefix.isDefault() ? m_uri.getValue() : m_prefix.getValue() + '=' + m_uri.getValue();
	}
}
