// Replaces outside code: the library's base class of markup items attached to configuration objects, written from its callers.
package internal.atlaslite.jcce.markup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A mark attached to one or more {@link Markupable} objects, e.g. "disabled" or "dirty". Items
 * are kept by key; the default key is the class name, so an object holds at most one item of
 * each such class.
 */
public abstract class MarkupItem
{
	private final String m_key;

	private final MarkupGroup m_group;

	private final Collection<Markupable> m_owners = new ArrayList<>();

	protected MarkupItem()
	{
		this(null, null);
	}

	/**
	 * @param key The key, null for the class name.
	 */
	protected MarkupItem(String key)
	{
		this(key, null);
	}

	/**
	 * @param key The key, null for the class name.
	 * @param group The group, may be null.
	 */
	protected MarkupItem(String key, MarkupGroup group)
	{
		m_key = key;
		m_group = group;
	}

	/** @return The key the item is kept under. */
	public String getKey()
	{
		return m_key != null ? m_key : getClass().getName();
	}

	/** @return The group, or null. */
	public MarkupGroup getGroup()
	{
		return m_group;
	}

	/** @return The objects this item was added to. */
	public synchronized Collection<Markupable> getOwners()
	{
		return Collections.unmodifiableCollection(new ArrayList<>(m_owners));
	}

	synchronized void addOwner(Markupable owner)
	{
		if (owner != null && !m_owners.contains(owner))
		{
			m_owners.add(owner);
		}
	}

	@Override
	public String toString()
	{
		return getKey() + (m_group == null ? "" : " (" + m_group + ')');
	}
}
