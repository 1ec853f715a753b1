// Replaces outside code: the library's enabled state of a configuration object, written from its callers.
package internal.atlaslite.jcce.configuration;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.markup.Markupable;

/**
 * The enabled flag of an object. The object counts as enabled when the flag is set and it
 * carries no {@link DisableItem}.
 *
 * @param <T> The owner type.
 */
public class HasIsEnabledImpl<T extends Markupable> implements HasIsEnabled, HasBuildString
{
	private final T m_owner;

	private boolean m_enabled;

	/**
	 * @param owner The object whose state this is.
	 * @param enabled The initial flag.
	 */
	public HasIsEnabledImpl(T owner, boolean enabled)
	{
		m_owner = owner;
		m_enabled = enabled;
	}

	/**
	 * @param owner The object whose state this is.
	 * @param source The state to copy (its flag, not its owner's markup).
	 */
	public HasIsEnabledImpl(T owner, HasIsEnabledImpl<?> source)
	{
		this(owner, source == null || source.m_enabled);
	}

	protected T getOwner()
	{
		return m_owner;
	}

	@Override
	public boolean isEnabled()
	{
		return m_enabled && (m_owner == null || m_owner.getMarkupItem(DisableItem.class) == null);
	}

	/** @param enabled The flag. */
	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
	}

	/** @return The flag as configured, ignoring markup. */
	protected boolean isEnabledSetting()
	{
		return m_enabled;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int depth)
	{
		for (int i = 0; i < depth; i++)
		{
			sb.append("  ");
		}
		sb.append("Enabled: ").append(isEnabled());
		if (m_enabled && !isEnabled())
		{
			sb.append(" (disabled by markup)");
		}
		return sb.append('\n');
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof HasIsEnabledImpl && ((HasIsEnabledImpl<?>) obj).m_enabled == m_enabled;
	}

	@Override
	public int hashCode()
	{
		return Boolean.hashCode(m_enabled);
	}
}
