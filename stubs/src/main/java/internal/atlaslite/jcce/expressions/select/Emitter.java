// Replaces outside code: the expression emitter of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

import internal.atlaslite.jcce.expressions.select.tree.ExpLogicalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpRelationalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpUnaryNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpValueOperand;
import internal.atlaslite.jcce.expressions.select.tree.TreeExpression;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Walks an expression and hands its parts to an {@link ExpressionFactory}, operands before the
 * operator that joins them, so that the factory builds its own form of the expression. AND and OR
 * of more than two parts are emitted as a left-nested chain of binary expressions. The constant
 * side of a partial match is emitted as a parsed pattern.
 */
public class Emitter
{
    private final SourceAttrValues m_values;
    private final ExpressionFactory m_factory;

    /**
     * @param values The source values handed to the factory with each source attribute operand.
     * @param factory The factory that builds the parts.
     */
    public Emitter(SourceAttrValues values, ExpressionFactory factory)
    {
        m_values = (values != null) ? values : NullSourceAttrValues.INSTANCE;
        m_factory = factory;
    }

    /** The factory's form of the whole expression. */
    public Expression emit(SelectExpression expression) throws ExpressionException
    {
        if (!(expression instanceof TreeExpression))
        {
            throw new ExpressionException("Cannot emit expression of type " + ((expression != null) ? expression.getClass().getName() : "null"));
        }
        return emit(((TreeExpression) expression).getRoot());
    }

    /** The factory's form of the tree below the node. */
    public Expression emit(ExpNode node) throws ExpressionException
    {
        if (node instanceof ExpValueOperand)
        {
            ExpValueOperand operand = (ExpValueOperand) node;
            switch (operand.getKind())
            {
                case CONSTANT:
                    return m_factory.newLiteralOperand(operand.getValue());
                case SOURCE_ATTR:
                    Collection<? extends String> values = m_values.getValues(operand.getValue());
                    return m_factory.newSrcAttrOperand(operand.getValue(), (values != null) ? values : Collections.<String>emptyList());
                default:
                    return m_factory.newDestAttrOperand(operand.getValue());
            }
        }
        if (node instanceof ExpRelationalNode)
        {
            ExpRelationalNode relational = (ExpRelationalNode) node;
            Operator operator = relational.getOperator();
            Expression left = emitOperand(relational.getLeft(), operator);
            Expression right = emitOperand(relational.getRight(), operator);
            return m_factory.newBinaryExpression(left, operator, right);
        }
        if (node instanceof ExpUnaryNode)
        {
            ExpUnaryNode unary = (ExpUnaryNode) node;
            return m_factory.newUnaryExpression(unary.getOperator(), emit(unary.getOperand()));
        }
        if (node instanceof ExpLogicalNode)
        {
            ExpLogicalNode logical = (ExpLogicalNode) node;
            List<ExpNode> children = logical.getChildren();
            if (children.isEmpty())
            {
                throw new ExpressionException("Empty " + logical.getOperator() + " expression");
            }
            Expression result = emit(children.get(0));
            for (int i = 1; i < children.size(); ++i)
            {
                result = m_factory.newBinaryExpression(result, logical.getOperator(), emit(children.get(i)));
            }
            return result;
        }
        throw new ExpressionException("Unknown expression node " + node);
    }

    private Expression emitOperand(ExpNode operand, Operator operator) throws ExpressionException
    {
        if ((operator == Operator.PARTIAL_MATCH) && (operand instanceof ExpValueOperand) && ((ExpValueOperand) operand).isConstant())
        {
            return m_factory.newPartialMatchOperand(new ParsedPartialMatchOperand(((ExpValueOperand) operand).getValue()));
        }
        return emit(operand);
    }
}
