// Replaces outside code: the library's interface for objects that carry markup items, written from its callers.
package internal.atlaslite.jcce.markup;

import java.util.Collection;

/**
 * An object that can be marked up with {@link MarkupItem}s (disabled, dirty and the like)
 * without changing its configuration.
 */
public interface Markupable
{
	/** Adds an item (replacing one with the same key); this object becomes one of its owners. */
	void addMarkupItem(MarkupItem item);

	/** @return The items of the type, or null for none. */
	Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> type);

	/** @return The items of the type in the group, or null for none. */
	Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> type, MarkupGroup group);

	/** @return The first item of the type, or null. */
	MarkupItem getMarkupItem(Class<? extends MarkupItem> type);

	/** @return The first item of the type in the group, or null. */
	MarkupItem getMarkupItem(Class<? extends MarkupItem> type, MarkupGroup group);

	/** @return The item with the key, or null. */
	MarkupItem getMarkupItem(String key);

	/** Removes all items of the type. */
	void removeMarkupItems(Class<? extends MarkupItem> type);

	/** Removes the item with the key. */
	void removeMarkupItem(String key);
}
