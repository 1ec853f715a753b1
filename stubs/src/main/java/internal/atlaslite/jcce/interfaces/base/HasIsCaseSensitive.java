// Replaces outside code: the library's interface for objects that compare case sensitively or not, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

import internal.atlaslite.jcce.validation.items.AttrDefBoolean;

/**
 * An object whose comparisons may be case sensitive.
 */
public interface HasIsCaseSensitive
{
	/** Definition of the flag attribute, true when absent. */
	AttrDefBoolean ATTR_DEF_CASE_SENSITIVE_DEFAULT_TRUE = new AttrDefBoolean("caseSensitive").defaultValue(true);

	/** @return Whether comparisons are case sensitive. */
	boolean isCaseSensitive();
}
