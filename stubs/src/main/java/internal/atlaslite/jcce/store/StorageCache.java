// Replaces outside code: the library's store of named strings, written from its callers.
package internal.atlaslite.jcce.store;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;

import java.util.Map;

/**
 * A store of named strings, that describes itself for log records.
 */
public interface StorageCache
	extends HasBuildString, HasLoggableName
{
	/**
	 * @return The name of the event the items are kept for; null for a store that serves no
	 *         particular event.
	 */
	default String getEventName()
	{
		return null;
	}

	/**
	 * @param name Item name.
	 * @return Its value, or null.
	 */
	String getItem(String name);

	/**
	 * @param name Item name.
	 * @param value Its value.
	 */
	void putItem(String name, String value);

	/**
	 * @param name Item name.
	 * @return The value it had, or null.
	 */
	String removeItem(String name);

	/** @return The items. */
	Iterable<Map.Entry<String, String>> items();
}
