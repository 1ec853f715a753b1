// Replaces outside code: the base shared by the library's helpers for the settings of a driver, written from their callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.xml.w3c.CanAppend;

/**
 * Settings of a driver kept in attributes of its element, described one "name: value" line each.
 */
abstract class DriverSettingsHelper implements CanAppend, HasBuildString
{
	/** Appends a "name: value" line indented by one tab a level. */
	static StringBuilder line(StringBuilder builder, int depth, String name, Object value)
	{
		for (int i = 0; i < depth; i++)
			builder.append('\t');
		return builder.append(name).append(": ").append(value).append('\n');
	}

	@Override
	public String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
