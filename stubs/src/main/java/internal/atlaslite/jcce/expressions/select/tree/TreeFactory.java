// Replaces outside code: the expression tree factory of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.tree;

import internal.atlaslite.jcce.expressions.select.Expression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionFactory;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.ParsedPartialMatchOperand;
import internal.atlaslite.jcce.expressions.select.SelectExpression;

import java.util.Collection;

/**
 * Builds expression trees and turns them into expressions. As an {@link ExpressionFactory} it
 * builds a tree from what an emitter walks, which copies an expression.
 *
 * @param <T> the kind of expression built from a tree
 */
public class TreeFactory<T extends SelectExpression> implements ExpressionFactory
{
    protected TreeFactory()
    {
    }

    /** A factory of matching expressions. */
    public static TreeFactory<MatchingExpression> newMatchingInstance()
    {
        return new TreeFactory<MatchingExpression>();
    }

    /** The expression whose tree has the given root. */
    @SuppressWarnings("unchecked")
    public T fromTree(ExpNode root)
    {
        return (T) new TreeExpression(root);
    }

    public ExpOperand newConstantOperand(String value)
    {
        return new ExpValueOperand(ExpValueOperand.Kind.CONSTANT, (value != null) ? value : "");
    }

    public ExpOperand newSourceAttrOperand(String name)
    {
        return new ExpValueOperand(ExpValueOperand.Kind.SOURCE_ATTR, name);
    }

    public ExpOperand newTargetAttrOperand(String name)
    {
        return new ExpValueOperand(ExpValueOperand.Kind.TARGET_ATTR, name);
    }

    /** An empty AND or OR node; add its children with {@link ExpLogicalNode#appendChild(ExpNode)}. */
    public ExpLogicalNode newLogicalNode(Operator operator)
    {
        return new ExpLogicalNode(operator);
    }

    /** NOT or NOT_NULL of the operand. */
    public ExpNode newUnaryOperandNode(Operator operator, ExpOperand operand)
    {
        return new ExpUnaryNode(operator, operand);
    }

    /** The comparison of two operands. */
    public ExpNode newRelationalNode(ExpOperand left, Operator operator, ExpOperand right)
    {
        return new ExpRelationalNode(left, operator, right);
    }

    @Override
    public Expression newLiteralOperand(String value) throws ExpressionException
    {
        return newConstantOperand(value);
    }

    @Override
    public Expression newSrcAttrOperand(String name, Collection<? extends String> values) throws ExpressionException
    {
        return newSourceAttrOperand(name);
    }

    @Override
    public Expression newDestAttrOperand(String name) throws ExpressionException
    {
        return newTargetAttrOperand(name);
    }

    @Override
    public Expression newPartialMatchOperand(ParsedPartialMatchOperand operand) throws ExpressionException
    {
        return newConstantOperand(operand.toString());
    }

    @Override
    public Expression newUnaryExpression(Operator operator, Expression operand) throws ExpressionException
    {
        return newUnaryOperandNode(operator, toOperand(operand));
    }

    @Override
    public Expression newBinaryExpression(Expression left, Operator operator, Expression right) throws ExpressionException
    {
        if (operator.isRelational())
        {
            return newRelationalNode(toOperand(left), operator, toOperand(right));
        }
        if ((operator != Operator.AND) && (operator != Operator.OR))
        {
            throw new ExpressionException("Operator " + operator + " does not join two expressions");
        }
        ExpLogicalNode node = newLogicalNode(operator);
        append(node, left);
        append(node, right);
        return node;
    }

    /** Adds the child, merging a child of the same operator into the node. */
    private static void append(ExpLogicalNode node, Expression child) throws ExpressionException
    {
        if ((child instanceof ExpLogicalNode) && (((ExpLogicalNode) child).getOperator() == node.getOperator()))
        {
            for (ExpNode grandChild : ((ExpLogicalNode) child).getChildren())
            {
                node.appendChild(grandChild);
            }
        }
        else
        {
            node.appendChild(toOperand(child));
        }
    }

    private static ExpOperand toOperand(Expression expression) throws ExpressionException
    {
        if (expression instanceof ExpOperand)
        {
            return (ExpOperand) expression;
        }
        throw new ExpressionException("Not a part of an expression tree: " + expression);
    }
}
