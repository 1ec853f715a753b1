// Replaces outside code: the library's interned XML namespace prefix value, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An interned namespace prefix; equal prefixes give the same instance. The empty prefix is
 * {@link #DEFAULT}.
 */
public final class NamespacePrefix implements Comparable<NamespacePrefix>
{
	private static final ConcurrentMap<String, NamespacePrefix> s_instances = new ConcurrentHashMap<>();

	/** The empty prefix of the default namespace. */
	public static final NamespacePrefix DEFAULT = get("");

	private final String m_value;

	private NamespacePrefix(String value)
	{
		m_value = value;
	}

	/**
	 * @param value The prefix without colon, null is the default prefix.
	 * @return The shared instance.
	 */
	public static NamespacePrefix get(String value)
	{
		String key = value == null ? "" : value;
		if (key.endsWith(":"))
		{
			key = key.substring(0, key.length() - 1);
		}
		return s_instances.computeIfAbsent(key, NamespacePrefix::new);
	}

	/** @return The prefix text, empty for the default prefix. */
	public String getValue()
	{
		return m_value;
	}

	/** @return Whether this is the empty prefix. */
	public boolean isDefault()
	{
		return m_value.isEmpty();
	}

	@Override
	public int compareTo(NamespacePrefix other)
	{
		return m_value.compareTo(other.m_value);
	}

	@Override
	public String toString()
	{
		return m_value;
	}
}
