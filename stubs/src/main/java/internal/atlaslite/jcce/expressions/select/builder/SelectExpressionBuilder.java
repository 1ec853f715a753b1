// Replaces outside code: the select expression builder of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.builder;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.Emitter;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.tree.ExpLogicalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpOperand;
import internal.atlaslite.jcce.expressions.select.tree.TreeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an expression from its tokens written in order, as in
 * <code>target("cn").equal().source("name").and().lparen() ... rparen()</code>. NOT binds
 * tighter than AND, which binds tighter than OR. {@link #toExpression()} parses the tokens written
 * so far; more tokens may be added afterwards.
 *
 * @param <T> the kind of expression built
 */
public class SelectExpressionBuilder<T extends SelectExpression>
{
    private static final Object LPAREN = "(";
    private static final Object RPAREN = ")";

    private final TreeFactory<T> m_factory;
    private final List<Object> m_tokens = new ArrayList<Object>();

    private SelectExpressionBuilder(TreeFactory<T> factory)
    {
        m_factory = factory;
    }

    /** A builder of matching expressions. */
    public static SelectExpressionBuilder<MatchingExpression> newMatchingInstance()
    {
        return new SelectExpressionBuilder<MatchingExpression>(TreeFactory.newMatchingInstance());
    }

    /** A source attribute operand. */
    public SelectExpressionBuilder<T> source(String name)
    {
        return add(m_factory.newSourceAttrOperand(name));
    }

    /** A target attribute operand. */
    public SelectExpressionBuilder<T> target(String name)
    {
        return add(m_factory.newTargetAttrOperand(name));
    }

    /** A constant operand. */
    public SelectExpressionBuilder<T> value(String value)
    {
        return add(m_factory.newConstantOperand(value));
    }

    /** A whole expression, taken as one parenthesized term. */
    public SelectExpressionBuilder<T> expression(SelectExpression expression)
    {
        return add(expression.copyOf());
    }

    public SelectExpressionBuilder<T> equal()
    {
        return add(Operator.EQUAL);
    }

    public SelectExpressionBuilder<T> lessThan()
    {
        return add(Operator.LESS_THAN);
    }

    public SelectExpressionBuilder<T> lessThanOrEqual()
    {
        return add(Operator.LESS_THAN_OR_EQUAL);
    }

    public SelectExpressionBuilder<T> greaterThan()
    {
        return add(Operator.GREATER_THAN);
    }

    public SelectExpressionBuilder<T> greaterThanOrEqual()
    {
        return add(Operator.GREATER_THAN_OR_EQUAL);
    }

    /** Partial match: the constant that follows (or precedes) is a pattern with '*' and '?'. */
    public SelectExpressionBuilder<T> like()
    {
        return add(Operator.PARTIAL_MATCH);
    }

    /** The operand that follows has a value. */
    public SelectExpressionBuilder<T> notNull()
    {
        return add(Operator.NOT_NULL);
    }

    public SelectExpressionBuilder<T> not()
    {
        return add(Operator.NOT);
    }

    public SelectExpressionBuilder<T> and()
    {
        return add(Operator.AND);
    }

    public SelectExpressionBuilder<T> or()
    {
        return add(Operator.OR);
    }

    public SelectExpressionBuilder<T> lparen()
    {
        return add(LPAREN);
    }

    public SelectExpressionBuilder<T> rparen()
    {
        return add(RPAREN);
    }

    /** Drops every token written so far. */
    public SelectExpressionBuilder<T> reset()
    {
        m_tokens.clear();
        return this;
    }

    /** The expression of the tokens written so far. */
    public T toExpression() throws ExpressionParseException
    {
        Parser parser = new Parser();
        ExpOperand root = parser.parseOr();
        if (parser.m_pos < m_tokens.size())
        {
            throw new ExpressionParseException("Unexpected '" + m_tokens.get(parser.m_pos) + "' at token " + (parser.m_pos + 1));
        }
        return m_factory.fromTree(root);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Object token : m_tokens)
        {
            if (sb.length() > 0)
            {
                sb.append(' ');
            }
            sb.append((token instanceof Operator) ? ((Operator) token).getSymbol() : token);
        }
        return sb.toString();
    }

    private SelectExpressionBuilder<T> add(Object token)
    {
        m_tokens.add(token);
        return this;
    }

    /** Recursive descent over the tokens. */
    private class Parser
    {
        private int m_pos;

        private Object peek()
        {
            return (m_pos < m_tokens.size()) ? m_tokens.get(m_pos) : null;
        }

        private Object next() throws ExpressionParseException
        {
            if (m_pos >= m_tokens.size())
            {
                throw new ExpressionParseException("Incomplete expression: " + SelectExpressionBuilder.this);
            }
            return m_tokens.get(m_pos++);
        }

        ExpOperand parseOr() throws ExpressionParseException
        {
            return parseLogical(Operator.OR);
        }

        private ExpOperand parseLogical(Operator operator) throws ExpressionParseException
        {
            ExpOperand first = (operator == Operator.OR) ? parseLogical(Operator.AND) : parseUnary();
            if (peek() != operator)
            {
                return first;
            }
            ExpLogicalNode node = m_factory.newLogicalNode(operator);
            node.appendChild(first);
            while (peek() == operator)
            {
                ++m_pos;
                node.appendChild((operator == Operator.OR) ? parseLogical(Operator.AND) : parseUnary());
            }
            return node;
        }

        private ExpOperand parseUnary() throws ExpressionParseException
        {
            Object token = peek();
            if (token == Operator.NOT)
            {
                ++m_pos;
                return (ExpOperand) m_factory.newUnaryOperandNode(Operator.NOT, parseUnary());
            }
            if (token == Operator.NOT_NULL)
            {
                ++m_pos;
                return (ExpOperand) m_factory.newUnaryOperandNode(Operator.NOT_NULL, parseOperand());
            }
            if (token == LPAREN)
            {
                ++m_pos;
                ExpOperand inner = parseOr();
                if (next() != RPAREN)
                {
                    throw new ExpressionParseException("Missing ')' in " + SelectExpressionBuilder.this);
                }
                return inner;
            }
            if (token instanceof SelectExpression)
            {
                ++m_pos;
                return toNode((SelectExpression) token);
            }
            ExpOperand left = parseOperand();
            Object operator = next();
            if (!(operator instanceof Operator) || !((Operator) operator).isRelational())
            {
                throw new ExpressionParseException("Expected a comparison after " + left + " in " + SelectExpressionBuilder.this);
            }
            return (ExpOperand) m_factory.newRelationalNode(left, (Operator) operator, parseOperand());
        }

        private ExpOperand parseOperand() throws ExpressionParseException
        {
            Object token = next();
            if (!(token instanceof ExpOperand))
            {
                throw new ExpressionParseException("Expected an operand instead of '" + token + "' in " + SelectExpressionBuilder.this);
            }
            return ((ExpOperand) token).copy();
        }

        private ExpOperand toNode(SelectExpression expression) throws ExpressionParseException
        {
            try
            {
                ExpNode node = (ExpNode) new Emitter(NullSourceAttrValues.INSTANCE, m_factory).emit(expression);
                return (ExpOperand) node;
            }
            catch (ExpressionException | ClassCastException e)
            {
                throw new ExpressionParseException("Cannot include expression " + expression, e);
            }
        }
    }
}
