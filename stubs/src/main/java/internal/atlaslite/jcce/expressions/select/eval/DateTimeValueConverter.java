// Replaces outside code: the date and time value converter of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

/**
 * Converts date and time strings to milliseconds (since the epoch, or since midnight for times of
 * day) and back.
 */
public interface DateTimeValueConverter extends ValueConverter<Long>
{
    /** Whether the strings are in the standard form of the library's own date-time converters. */
    boolean isStandardFormat();

    /** Whether the values are times of day (milliseconds since midnight) rather than instants. */
    boolean isTimeOfDayOnly();
}
