// Replaces outside code: the expression parse error of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

/**
 * An expression is not well formed: its tokens, XML or names cannot be read as an expression.
 */
public class ExpressionParseException extends ExpressionException
{
    private static final long serialVersionUID = 1L;

    public ExpressionParseException(String message)
    {
        super(message);
    }

    public ExpressionParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
