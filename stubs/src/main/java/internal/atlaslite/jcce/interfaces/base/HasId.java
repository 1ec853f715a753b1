// Replaces outside code: the library's interface for objects with an identifier, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.validation.items.AttrDefOverride;

/**
 * An object with an identifier.
 */
public interface HasId
{
	/** Override that makes the id attribute optional. */
	AttrDefOverride ATTR_DEF_OVERRIDE_ID_AS_OPTIONAL = new AttrDefOverride("id", Required.OPTIONAL);

	/** @return The identifier. */
	String getId();
}
