// Replaces outside code: the expression factory callback of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

import java.util.Collection;

/**
 * Receives the parts of an expression from an {@link Emitter}, operands first, and builds its own
 * form of each part.
 */
public interface ExpressionFactory
{
    /** The mapper that the factory applies to target attribute names; none by default. */
    default AttrNameMapper getTargetNameMapper()
    {
        return NullAttrNameMapper.INSTANCE;
    }

    /** A constant operand. */
    Expression newLiteralOperand(String value) throws ExpressionException;

    /**
     * A source attribute operand.
     *
     * @param name The source attribute name.
     * @param values The values the emitter's source values hold for it (may be empty).
     */
    Expression newSrcAttrOperand(String name, Collection<? extends String> values) throws ExpressionException;

    /** A target attribute operand. */
    Expression newDestAttrOperand(String name) throws ExpressionException;

    /** The pattern operand of a partial match. */
    Expression newPartialMatchOperand(ParsedPartialMatchOperand operand) throws ExpressionException;

    /** A NOT or NOT_NULL expression. */
    Expression newUnaryExpression(Operator operator, Expression operand) throws ExpressionException;

    /** A comparison, or an AND or OR of two expressions. */
    Expression newBinaryExpression(Expression left, Operator operator, Expression right) throws ExpressionException;
}
