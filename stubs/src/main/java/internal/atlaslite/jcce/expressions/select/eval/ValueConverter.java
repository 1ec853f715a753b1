// Replaces outside code: the value converter of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

/**
 * Converts the string form of an attribute value to a typed value and back.
 *
 * @param <T> the typed value
 */
public interface ValueConverter<T>
{
    /** The typed value of the string, or null when the string is not in a form this converter reads. */
    T convert(String value);

    /** The string form of the typed value, or null when the value is null or cannot be written. */
    default String convertToString(T value)
    {
        return (value == null) ? null : value.toString();
    }
}
