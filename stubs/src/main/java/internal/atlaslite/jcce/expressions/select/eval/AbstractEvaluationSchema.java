// Replaces outside code: the base evaluation schema of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

import internal.atlaslite.jcce.expressions.select.eval.convert.BigIntegerConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.NumberConverter;

import java.math.BigInteger;

/**
 * A schema that only needs to give value types: number attributes read decimal numbers and big
 * integer attributes read decimal big integers.
 */
public abstract class AbstractEvaluationSchema implements EvaluationSchema
{
    private static final ValueConverter<Long> NUMBER_CONVERTER = NumberConverter.CONVERTER;
    private static final ValueConverter<BigInteger> BIG_INTEGER_CONVERTER = BigIntegerConverter.BIG_INTEGER_CONVERTER;

    @Override
    public ValueConverter<Long> getNumberConverter(String attrName)
    {
        return (getValueType(attrName) == ValueType.NUMBER) ? NUMBER_CONVERTER : null;
    }

    @Override
    public ValueConverter<BigInteger> getBigIntegerConverter(String attrName)
    {
        return (getValueType(attrName) == ValueType.BIG_INTEGER) ? BIG_INTEGER_CONVERTER : null;
    }
}
