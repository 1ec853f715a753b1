// Replaces outside code: the evaluation object of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

import java.math.BigInteger;
import java.util.Collection;

/**
 * An object whose attribute values an expression reads: the source object, or one of the target
 * objects being selected.
 */
public interface EvaluationObject
{
    /** The attribute's values as strings (empty when it has none). */
    Collection<? extends String> getStringValue(String name);

    /** The attribute's values as numbers (empty when it has none). */
    Collection<? extends Long> getNumberValue(String name);

    /** The attribute's values as big integers (empty when it has none). */
    Collection<? extends BigInteger> getBigIntegerValue(String name);
}
