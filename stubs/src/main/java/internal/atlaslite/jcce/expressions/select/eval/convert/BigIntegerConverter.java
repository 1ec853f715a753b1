// Replaces outside code: the big integer converter of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval.convert;

import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;

import java.math.BigInteger;

/**
 * Reads decimal integers of any size.
 */
public class BigIntegerConverter implements ValueConverter<BigInteger>
{
    public static final BigIntegerConverter BIG_INTEGER_CONVERTER = new BigIntegerConverter();

    @Override
    public BigInteger convert(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            return new BigInteger(value.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
