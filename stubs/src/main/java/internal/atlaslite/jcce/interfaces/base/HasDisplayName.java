// Replaces outside code: the library's interface for objects with a display name, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.validation.items.AttrDefOverride;

/**
 * An object with a display name.
 */
public interface HasDisplayName
{
	/** Override that makes the display name attribute optional. */
	AttrDefOverride ATTR_DEF_OVERRIDE_DISPLAY_NAME_AS_OPTIONAL = new AttrDefOverride("displayName", Required.OPTIONAL);

	/** @return The display name. */
	String getDisplayName();
}
