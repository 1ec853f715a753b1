// Replaces outside code: the empty evaluation object of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;

/**
 * An object without attribute values.
 */
public class EmptyEvaluationObject implements EvaluationObject
{
    @Override
    public Collection<? extends String> getStringValue(String name)
    {
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends Long> getNumberValue(String name)
    {
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends BigInteger> getBigIntegerValue(String name)
    {
        return Collections.emptyList();
    }
}
