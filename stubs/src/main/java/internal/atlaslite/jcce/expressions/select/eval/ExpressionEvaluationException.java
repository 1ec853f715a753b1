// Replaces outside code: the expression evaluation error of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

import internal.atlaslite.jcce.expressions.select.ExpressionException;

/**
 * An expression cannot be evaluated against the given objects.
 */
public class ExpressionEvaluationException extends ExpressionException
{
    private static final long serialVersionUID = 1L;

    public ExpressionEvaluationException(String message)
    {
        super(message);
    }

    public ExpressionEvaluationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
