// Replaces outside code: the library's interface for objects that validate themselves, written from its callers.
package internal.atlaslite.jcce.validation;

import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;

/**
 * An object that checks itself and reports into {@link ValidationMessages}.
 */
public interface HasValidation
{
	/** @return The name this object is shown under in validation messages. */
	String getValidationName();

	/**
	 * Checks this object.
	 *
	 * @param messages Where problems are reported.
	 */
	void validate(ValidationMessages messages);

	/**
	 * Adds the schema items (attribute and element definitions) of this object.
	 *
	 * @param items The collection to add to.
	 * @return The collection (or null when the object has no schema).
	 */
	Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items);
}
