// Replaces outside code: the expression error of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

/**
 * An expression cannot be built, compiled or evaluated.
 */
public class ExpressionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ExpressionException(String message)
    {
        super(message);
    }

    public ExpressionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ExpressionException(Throwable cause)
    {
        super(cause);
    }
}
