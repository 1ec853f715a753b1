// Replaces outside code: the library's registry of XML display filters, written from its callers.
package internal.atlaslite.jcce.xml.w3c.displayfilters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered display filters, by name.
 */
public final class XMLDisplayFilterInstances
{
	private static final XMLDisplayFilterInstances INSTANCE = new XMLDisplayFilterInstances();

	private final Map<String, XMLDisplayFilterText> m_filters = new ConcurrentHashMap<>();

	private XMLDisplayFilterInstances()
	{
	}

	public static XMLDisplayFilterInstances getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Registers a filter (again registering one of the same name replaces it).
	 *
	 * @param filter The filter.
	 */
	public void register(XMLDisplayFilterText filter)
	{
		m_filters.put(filter.getName(), filter);
	}

	/** @return The names of all registered filters. */
	public String[] getAllFilters()
	{
		return m_filters.keySet().toArray(new String[0]);
	}

	/**
	 * @param names Filter names, may be null.
	 * @return The registered filters with those names.
	 */
	public Collection<XMLDisplayFilterText> getFilters(String[] names)
	{
		Collection<XMLDisplayFilterText> result = new ArrayList<>();
		if (names != null)
		{
			for (String name : names)
			{
				XMLDisplayFilterText filter = name == null ? null : m_filters.get(name);
				if (filter != null)
				{
					result.add(filter);
				}
			}
		}
		return result;
	}
}
