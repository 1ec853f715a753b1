// Replaces outside code: the date-time converter of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval.convert;

import internal.atlaslite.jcce.expressions.select.eval.DateTimeValueConverter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

/**
 * Reads dates and times as milliseconds since the epoch: a decimal number of milliseconds, an
 * ISO-8601 date-time (with offset or 'Z'; without one it is UTC), an ISO date (midnight UTC) or an
 * LDAP generalized time (yyyyMMddHHmmss[.fff]Z). Writes the number of milliseconds.
 */
public class DateTimeToNumber implements DateTimeValueConverter
{
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static final DateTimeToNumber DATE_TIME_CONVERTER = new DateTimeToNumber();

    private static final DateTimeFormatter GENERALIZED_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss[.SSS][.SS][.S]");

    @Override
    public Long convert(String value)
    {
        if (value == null)
        {
            return null;
        }
        String text = value.trim();
        if (text.isEmpty())
        {
            return null;
        }
        if (text.matches("[-+]?\\d{1,13}"))
        {
            return Long.valueOf(text);
        }
        try
        {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException e)
        {
            // next form
        }
        try
        {
            return Instant.parse(text).toEpochMilli();
        }
        catch (DateTimeParseException e)
        {
            // next form
        }
        try
        {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        catch (DateTimeParseException e)
        {
            // next form
        }
        try
        {
            return LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        catch (DateTimeParseException e)
        {
            // next form
        }
        if (text.endsWith("Z") || text.endsWith("z"))
        {
            try
            {
                return LocalDateTime.parse(text.substring(0, text.length() - 1), GENERALIZED_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
            }
            catch (DateTimeParseException e)
            {
                // not a date-time
            }
        }
        return null;
    }

    @Override
    public boolean isStandardFormat()
    {
        return true;
    }

    @Override
    public boolean isTimeOfDayOnly()
    {
        return false;
    }
}
