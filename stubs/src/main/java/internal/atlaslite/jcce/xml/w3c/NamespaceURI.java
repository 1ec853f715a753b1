// Replaces outside code: the library's interned XML namespace URI value, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An interned namespace URI; equal URIs give the same instance.
 */
public final class NamespaceURI implements Comparable<NamespaceURI>
{
	private static final ConcurrentMap<String, NamespaceURI> s_instances = new ConcurrentHashMap<>();

	private final String m_value;

	private NamespaceURI(String value)
	{
		m_value = value;
	}

	/**
	 * @param value The URI, null is taken as the empty (no namespace) URI.
	 * @return The shared instance for the URI.
	 */
	public static NamespaceURI get(String value)
	{
		String key = value == null ? "" : value;
		return s_instances.computeIfAbsent(key, NamespaceURI::new);
	}

	/** @return The URI text, empty for no namespace. */
	public String getValue()
	{
		return m_value;
	}

	@Override
	public int compareTo(NamespaceURI other)
	{
		return m_value.compareTo(other.m_value);
	}

	@Override
	public String toString()
	{
		return m_value;
	}
}
