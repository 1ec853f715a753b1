// Replaces outside code: the library's base class of schema items that check an XML element, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.validation.ValidationMessages;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * One rule of an element's schema: an attribute definition, a child element definition, a
 * content definition or a rule over several attributes. {@link ValidationEngine} applies the
 * items of an object to its element; each item marks the nodes it covered.
 */
public abstract class ValidationItem
{
	/**
	 * Checks the element and marks the nodes this item covers as validated.
	 *
	 * @param element The element.
	 * @param messages Where problems are reported.
	 * @param overrides Requirement overrides by attribute name (from {@link AttrDefOverride}s).
	 */
	protected abstract void validate(Element element, ValidationMessages messages, Map<String, AttrDefOverride> overrides);
}
