// Replaces outside code: the number converter of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval.convert;

import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;

/**
 * Reads decimal long values.
 */
public class NumberConverter implements ValueConverter<Long>
{
    public static final NumberConverter CONVERTER = new NumberConverter();

    @Override
    public Long convert(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            return Long.valueOf(value.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
