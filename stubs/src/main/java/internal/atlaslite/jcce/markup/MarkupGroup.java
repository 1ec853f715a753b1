// Replaces outside code: the library's named group of markup items, written from its callers.
package internal.atlaslite.jcce.markup;

import java.util.Objects;

/**
 * A named group that markup items may belong to, so that the items of one concern can be
 * looked up apart from the others.
 */
public final class MarkupGroup
{
	private final String m_name;

	/** @param name The group name. */
	public MarkupGroup(String name)
	{
		m_name = Objects.requireNonNull(name);
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MarkupGroup && ((MarkupGroup) obj).m_name.equals(m_name);
	}

	@Override
	public int hashCode()
	{
		return m_name.hashCode();
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
