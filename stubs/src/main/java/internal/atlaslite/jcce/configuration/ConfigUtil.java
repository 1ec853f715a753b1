// Replaces outside code: the library's helpers for enabling and disabling configuration objects, written from its callers.
package internal.atlaslite.jcce.configuration;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.ValidationMessages;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Static helpers over enabled state.
 */
public final class ConfigUtil
{
	private ConfigUtil()
	{
	}

	/**
	 * Disables an object (adds a {@link DisableItem}) when the messages of its validation context
	 * hold errors.
	 *
	 * @param item The object.
	 * @param messages The messages of the object's validation context.
	 * @return Whether the object was disabled.
	 */
	public static boolean disableIfError(Markupable item, ValidationMessages messages)
	{
		if (item != null && messages != null && messages.anyErrors())
		{
			if (item.getMarkupItem(DisableItem.class) == null)
			{
				item.addMarkupItem(new DisableItem(item));
			}
			return true;
		}
		return false;
	}

	/**
	 * @param items The objects, may be null.
	 * @return The enabled ones, in order.
	 */
	public static <T extends HasIsEnabled> Collection<T> getEnabledInstances(Collection<? extends T> items)
	{
		Collection<T> result = new ArrayList<>();
		if (items != null)
		{
			for (T item : items)
			{
				if (item != null && item.isEnabled())
				{
					result.add(item);
				}
			}
		}
		return result;
	}
}
