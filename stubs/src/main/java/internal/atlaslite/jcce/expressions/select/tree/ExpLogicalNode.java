// Replaces outside code: the logical node of an expression library's expression tree, written from its callers.
package internal.atlaslite.jcce.expressions.select.tree;

import internal.atlaslite.jcce.expressions.select.Operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * AND or OR of any number of child nodes.
 */
public class ExpLogicalNode extends ExpOperand
{
    private final Operator m_operator;
    private final List<ExpNode> m_children = new ArrayList<ExpNode>();

    ExpLogicalNode(Operator operator)
    {
        if ((operator != Operator.AND) && (operator != Operator.OR))
        {
            throw new IllegalArgumentException("Operator " + operator + " is not AND or OR");
        }
        m_operator = operator;
    }

    public Operator getOperator()
    {
        return m_operator;
    }

    /** Adds a child after the existing ones. */
    public ExpLogicalNode appendChild(ExpNode child)
    {
        m_children.add(child);
        return this;
    }

    public List<ExpNode> getChildren()
    {
        return Collections.unmodifiableList(m_children);
    }

    @Override
    public ExpLogicalNode copy()
    {
        ExpLogicalNode copy = new ExpLogicalNode(m_operator);
        for (ExpNode child : m_children)
        {
            copy.appendChild(child.copy());
        }
        return copy;
    }

    @Override
    Set<Set<String>> getAttributeNameSets(boolean source)
    {
        if (m_operator == Operator.AND)
        {
            Set<Set<String>> result = none();
            for (ExpNode child : m_children)
            {
                result = combine(result, child.getAttributeNameSets(source));
            }
            return result;
        }
        Set<Set<String>> result = new LinkedHashSet<Set<String>>();
        for (ExpNode child : m_children)
        {
            result.addAll(child.getAttributeNameSets(source));
        }
        return result.isEmpty() ? none() : result;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb)
    {
        boolean first = true;
        for (ExpNode child : m_children)
        {
            if (!first)
            {
                sb.append(' ').append(m_operator.getSymbol()).append(' ');
            }
            first = false;
            if (child instanceof ExpValueOperand)
            {
                child.buildString(sb);
            }
            else
            {
                child.buildString(sb.append('(')).append(')');
            }
        }
        return sb;
    }
}
