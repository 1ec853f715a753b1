// Replaces outside code: the comparison node of an expression library's expression tree, written from its callers.
package internal.atlaslite.jcce.expressions.select.tree;

import internal.atlaslite.jcce.expressions.select.Operator;

import java.util.Set;

/**
 * A comparison of two operands: equality, order or partial match.
 */
public class ExpRelationalNode extends ExpOperand
{
    private final ExpOperand m_left;
    private final Operator m_operator;
    private final ExpOperand m_right;

    ExpRelationalNode(ExpOperand left, Operator operator, ExpOperand right)
    {
        if (!operator.isRelational())
        {
            throw new IllegalArgumentException("Operator " + operator + " does not compare two operands");
        }
        m_left = left;
        m_operator = operator;
        m_right = right;
    }

    public ExpOperand getLeft()
    {
        return m_left;
    }

    public Operator getOperator()
    {
        return m_operator;
    }

    public ExpOperand getRight()
    {
        return m_right;
    }

    @Override
    public ExpRelationalNode copy()
    {
        return new ExpRelationalNode(m_left.copy(), m_operator, m_right.copy());
    }

    @Override
    Set<Set<String>> getAttributeNameSets(boolean source)
    {
        return combine(m_left.getAttributeNameSets(source), m_right.getAttributeNameSets(source));
    }

    @Override
    public StringBuilder buildString(StringBuilder sb)
    {
        m_left.buildString(sb).append(' ').append(m_operator.getSymbol()).append(' ');
        return m_right.buildString(sb);
    }
}
