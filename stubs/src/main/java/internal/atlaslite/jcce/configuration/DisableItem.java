// Replaces outside code: the library's markup item that disables a configuration object, written from its callers.
package internal.atlaslite.jcce.configuration;

import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.markup.MarkupItem;
import internal.atlaslite.jcce.markup.Markupable;

/**
 * Marks an object as disabled (e.g. after validation errors); objects with this item report
 * that they are not enabled.
 */
public class DisableItem extends MarkupItem
{
	private final Markupable m_disabled;

	/**
	 * @param disabled The object that is disabled.
	 */
	public DisableItem(Markupable disabled)
	{
		m_disabled = disabled;
	}

	@Override
	public String toString()
	{
		return "Disabled: " + (m_disabled instanceof HasLoggableName ? ((HasLoggableName) m_disabled).getLoggableName() : String.valueOf(m_disabled));
	}
}
