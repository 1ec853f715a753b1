// Replaces outside code: the evaluation schema of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

import java.math.BigInteger;

/**
 * Tells an expression evaluator the value type of each attribute and how to turn its string
 * values into numbers.
 */
public interface EvaluationSchema
{
    /** The kinds of values an attribute holds. */
    public static enum ValueType
    {
        STRING,
        NUMBER,
        BIG_INTEGER
    }

    /** The value type of the attribute (never null for a known schema; STRING by default). */
    ValueType getValueType(String attrName);

    /** The converter of the attribute's string values to numbers, or null when it has none. */
    ValueConverter<Long> getNumberConverter(String attrName);

    /** The converter of the attribute's string values to big integers, or null when it has none. */
    ValueConverter<BigInteger> getBigIntegerConverter(String attrName);
}
