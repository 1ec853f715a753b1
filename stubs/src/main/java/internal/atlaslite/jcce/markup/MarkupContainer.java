// Replaces outside code: the library's store of markup items of one object, written from its callers.
package internal.atlaslite.jcce.markup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The markup items of one object, by key in insertion order. Lookups return null when nothing
 * matches.
 */
public class MarkupContainer
{
	private final Map<String, MarkupItem> m_items = new LinkedHashMap<>();

	public MarkupContainer()
	{
	}

	/**
	 * A copy holding the same items.
	 *
	 * @param other The source.
	 */
	public MarkupContainer(MarkupContainer other)
	{
		synchronized (other)
		{
			m_items.putAll(other.m_items);
		}
	}

	/**
	 * Adds an item, replacing one with the same key.
	 *
	 * @param item The item.
	 * @param owner The object the item marks.
	 */
	public synchronized void addMarkupItem(MarkupItem item, Markupable owner)
	{
		item.addOwner(owner);
		m_items.put(item.getKey(), item);
	}

	public synchronized Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> type)
	{
		return getMarkupItems(type, null, false);
	}

	public synchronized Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> type, MarkupGroup group)
	{
		return getMarkupItems(type, group, true);
	}

	private Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> type, MarkupGroup group, boolean byGroup)
	{
		Collection<MarkupItem> result = new ArrayList<>();
		for (MarkupItem item : m_items.values())
		{
			if (type.isInstance(item) && (!byGroup || Objects.equals(group, item.getGroup())))
			{
				result.add(item);
			}
		}
		return result.isEmpty() ? null : result;
	}

	public synchronized MarkupItem getMarkupItem(Class<? extends MarkupItem> type)
	{
		Collection<? extends MarkupItem> items = getMarkupItems(type, null, false);
		return items == null ? null : items.iterator().next();
	}

	public synchronized MarkupItem getMarkupItem(Class<? extends MarkupItem> type, MarkupGroup group)
	{
		Collection<? extends MarkupItem> items = getMarkupItems(type, group, true);
		return items == null ? null : items.iterator().next();
	}

	public synchronized MarkupItem getMarkupItem(String key)
	{
		return m_items.get(key);
	}

	public synchronized void removeMarkupItems(Class<? extends MarkupItem> type)
	{
		for (Iterator<MarkupItem> it = m_items.values().iterator(); it.hasNext();)
		{
			if (type.isInstance(it.next()))
			{
				it.remove();
			}
		}
	}

	public synchronized void removeMarkupItem(String key)
	{
		m_items.remove(key);
	}

}
