// Replaces outside code: the time-of-day converter of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval.convert;

import internal.atlaslite.jcce.expressions.select.eval.DateTimeValueConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads times of day as milliseconds since midnight: HH:mm, HH:mm:ss or HH:mm:ss.SSS (24 hour
 * clock), or a decimal number of milliseconds. Writes the number of milliseconds.
 */
public class TimeOfDayToNumber implements DateTimeValueConverter
{
    public static final TimeOfDayToNumber TIME_OF_DAY_TO_NUMBER = new TimeOfDayToNumber();

    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3}))?)?");

    @Override
    public Long convert(String value)
    {
        if (value == null)
        {
            return null;
        }
        String text = value.trim();
        if (text.matches("\\d{1,8}"))
        {
            return Long.valueOf(text);
        }
        Matcher m = TIME.matcher(text);
        if (!m.matches())
        {
            return null;
        }
        int hours = Integer.parseInt(m.group(1));
        int minutes = Integer.parseInt(m.group(2));
        int seconds = (m.group(3) != null) ? Integer.parseInt(m.group(3)) : 0;
        int millis = 0;
        if (m.group(4) != null)
        {
            String fraction = (m.group(4) + "00").substring(0, 3);
            millis = Integer.parseInt(fraction);
        }
        if ((hours > 23) || (minutes > 59) || (seconds > 59))
        {
            return null;
        }
        return ((hours * 60L + minutes) * 60L + seconds) * 1000L + millis;
    }

    @Override
    public boolean isStandardFormat()
    {
        return true;
    }

    @Override
    public boolean isTimeOfDayOnly()
    {
        return true;
    }
}
