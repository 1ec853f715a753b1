// Replaces outside code: the library's XML element holding child objects identified by id, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasIsDirty;

import java.util.Collection;
import java.util.Objects;

import org.w3c.dom.Element;

/**
 * A {@link ConfigXmlCollection} of objects with ids; it tracks whether it was changed since it
 * was read or created.
 *
 * @param <T> The child type; its id is the one {@link XMLBase#getId()} gives (children that
 *     implement HasId give theirs).
 */
public abstract class ConfigXmlIdCollection<T extends XMLBase> extends ConfigXmlCollection<T> implements HasIsDirty
{
	private boolean m_dirty;

	protected ConfigXmlIdCollection(String localName, Namespace namespace)
	{
		super(localName, namespace);
		m_dirty = false;
	}

	protected ConfigXmlIdCollection(Collection<? extends T> values, String localName, Namespace namespace)
	{
		super(values, localName, namespace);
		m_dirty = false;
	}

	protected ConfigXmlIdCollection(ConfigXmlIdCollection<? extends T> other)
	{
		super(other);
		m_dirty = false;
	}

	protected ConfigXmlIdCollection(Element element)
	{
		super(element);
	}

	/** @return The first child with the id, or null. */
	public synchronized T getValueById(String id)
	{
		for (T value : values())
		{
			if (Objects.equals(id, value.getId()))
			{
				return value;
			}
		}
		return null;
	}

	/** @return Whether a child with the id was there and is removed. */
	public synchronized boolean removeValueById(String id)
	{
		T value = getValueById(id);
		if (value != null)
		{
			removeValue(value);
		}
		return value != null;
	}

	@Override
	protected void changed()
	{
		m_dirty = true;
	}

	/** Marks the collection as changed. */
	public void setDirty()
	{
		m_dirty = true;
	}

	/** Marks the collection (not its children) as unchanged. */
	public void resetDirty()
	{
		m_dirty = false;
	}

	/** @return Whether the collection or one of its children was changed. */
	@Override
	public synchronized boolean isDirty()
	{
		if (m_dirty)
		{
			return true;
		}
		for (T value : values())
		{
			if (value instanceof HasIsDirty && ((HasIsDirty) value).isDirty())
			{
				return true;
			}
		}
		return false;
	}
}
