// Replaces outside code: the expression marker of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

/**
 * Any part of an expression: an operand, a comparison or a logical combination. The nodes that an
 * {@link ExpressionFactory} builds while an {@link Emitter} walks an expression are of this type.
 */
public interface Expression
{
}
