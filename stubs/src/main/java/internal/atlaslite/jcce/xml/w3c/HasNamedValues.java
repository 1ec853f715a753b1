// Replaces outside code: the library's interface for objects that carry named values, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

/**
 * An object with a set of named values.
 */
public interface HasNamedValues
{
	/** @return The named values (never null). */
	ConfigNamedValues getNamedValues();

	/** Adds a named value to the set. */
	default void addNamedValue(ConfigNamedValue namedValue)
	{
		getNamedValues().add(namedValue);
	}

	/** Removes the named value of that name from the set. */
	default void removeNamedValue(String name)
	{
		getNamedValues().remove(name);
	}
}
