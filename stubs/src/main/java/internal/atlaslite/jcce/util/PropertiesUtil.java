// Replaces outside code: the library's java.util.Properties helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.Properties;

/**
 * Typed reads, copies and merges of properties.
 */
public final class PropertiesUtil
{
	private PropertiesUtil() {
	}

	/** @return The property, or the default when it is missing or the properties are null. */
	public static String getProperty(Properties properties, String name, String defaultValue) {
		String value = properties == null ? null : properties.getProperty(name);
		return value == null ? defaultValue : value;
	}

	/** @return The property read as "true" or "false" (any case), or the default. */
	public static boolean getBooleanProperty(Properties properties, String name, boolean defaultValue) {
		return StringUtil.parseBoolean(getProperty(properties, name, null), defaultValue);
	}

	/** @return The property read as a number, or the default. */
	public static int getIntegerProperty(Properties properties, String name, int defaultValue) {
		return StringUtil.parseInt(getProperty(properties, name, null), defaultValue);
	}

	/** @return A new properties object with all properties, defaults included; empty for null. */
	public static Properties copy(Properties properties) {
		Properties result = new Properties();
		if (properties != null) {
			for (String name : properties.stringPropertyNames()) {
				result.setProperty(name, properties.getProperty(name));
			}
		}
		return result;
	}

	/**
	 * Puts the properties of <code>source</code> into <code>target</code>.
	 *
	 * @param overwrite Whether a property already in the target is replaced.
	 * @return The target.
	 */
	public static Properties mergeProperties(Properties source, Properties target, boolean overwrite) {
		if (source != null && target != null) {
			for (String name : source.stringPropertyNames()) {
				if (overwrite || target.getProperty(name) == null) {
					target.setProperty(name, source.getProperty(name));
				}
			}
		}
		return target;
	}
}
