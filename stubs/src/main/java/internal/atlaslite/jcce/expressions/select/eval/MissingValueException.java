// Replaces outside code: the missing value error of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

/**
 * An object cannot supply an attribute that the expression reads (it answers null rather than
 * an empty collection of values).
 */
public class MissingValueException extends ExpressionEvaluationException
{
    private static final long serialVersionUID = 1L;

    public MissingValueException(String message)
    {
        super(message);
    }
}
