// Replaces outside code: the library's interface for objects that may be disabled, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

import internal.atlaslite.jcce.validation.items.AttrDefBoolean;

/**
 * An object that may be enabled or disabled.
 */
public interface HasIsEnabled
{
	/** Definition of the flag attribute, true when absent. */
	AttrDefBoolean ATTR_DEF_ENABLED_DEFAULT_TRUE = new AttrDefBoolean("enabled").defaultValue(true);

	/** @return Whether the object is enabled. */
	boolean isEnabled();
}
