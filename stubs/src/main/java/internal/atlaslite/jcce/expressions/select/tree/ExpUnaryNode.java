// Replaces outside code: the unary node of an expression library's expression tree, written from its callers.
package internal.atlaslite.jcce.expressions.select.tree;

import internal.atlaslite.jcce.expressions.select.Operator;

import java.util.Set;

/**
 * NOT of an expression, or NOT_NULL (has a value) of an operand.
 */
public class ExpUnaryNode extends ExpOperand
{
    private final Operator m_operator;
    private final ExpOperand m_operand;

    ExpUnaryNode(Operator operator, ExpOperand operand)
    {
        if ((operator != Operator.NOT) && (operator != Operator.NOT_NULL))
        {
            throw new IllegalArgumentException("Operator " + operator + " is not unary");
        }
        m_operator = operator;
        m_operand = operand;
    }

    public Operator getOperator()
    {
        return m_operator;
    }

    public ExpOperand getOperand()
    {
        return m_operand;
    }

    @Override
    public ExpUnaryNode copy()
    {
        return new ExpUnaryNode(m_operator, m_operand.copy());
    }

    @Override
    Set<Set<String>> getAttributeNameSets(boolean source)
    {
        return m_operand.getAttributeNameSets(source);
    }

    @Override
    public StringBuilder buildString(StringBuilder sb)
    {
        sb.append(m_operator.getSymbol()).append(" (");
        return m_operand.buildString(sb).append(')');
    }
}
