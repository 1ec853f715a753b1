// Replaces outside code: the evaluation target of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

import java.util.Collection;

/**
 * The objects an {@link ExpressionEvaluator} selects from.
 *
 * @param <T> the type of the objects
 */
public interface EvaluationTarget<T extends EvaluationObject>
{
    Collection<? extends T> getObjects();
}
