// Replaces outside code: the LDAP filter builder for matching expressions of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.matching.ldap;

import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.Emitter;
import internal.atlaslite.jcce.expressions.select.Expression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullAttrNameMapper;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.ParsedPartialMatchOperand;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.tree.ExpLogicalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpRelationalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpUnaryNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpValueOperand;
import internal.atlaslite.jcce.expressions.select.tree.TreeExpression;
import internal.atlaslite.jcce.expressions.select.tree.TreeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Compiles matching expressions for LDAP directories and turns them into LDAP search filters
 * (RFC 4515). Target attributes are directory attributes; source attributes take their values
 * from the source values given to {@link #construct}, which must already be escaped for filters.
 * A comparison with several source values matches any of them; one without values matches
 * nothing. Strict order (&lt;, &gt;) is written as the non-strict comparison without equality, and a
 * partial match as a substring filter ('?' matches like '*').
 */
public class LdapFilterFactory
{
    /** A filter that no entry matches. */
    public static final String FALSE_FILTER = "(!(objectClass=*))";

    private static final LdapFilterFactory INSTANCE = new LdapFilterFactory();

    private LdapFilterFactory()
    {
    }

    public static LdapFilterFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * The expression with its target attribute names mapped to directory names (names that the
     * mapper does not know stay as written).
     */
    public CompiledMatchingExpression compile(MatchingExpression expression, final AttrNameMapper mapper) throws ExpressionException
    {
        TreeFactory<MatchingExpression> mapping = new TreeFactory<MatchingExpression>()
        {
            @Override
            public Expression newDestAttrOperand(String name) throws ExpressionException
            {
                String mapped = (mapper != null) ? mapper.map(name) : null;
                return newTargetAttrOperand((mapped != null) ? mapped : name);
            }
        };
        ExpNode root = (ExpNode) new Emitter(NullSourceAttrValues.INSTANCE, mapping).emit(expression);
        // Check now that every comparison can be written as a filter.
        construct(root, NullSourceAttrValues.INSTANCE, NullAttrNameMapper.INSTANCE);
        return new CompiledLdapFilter(root);
    }

    /**
     * The LDAP filter of the (compiled or plain) expression for the given source values, mapping
     * target attribute names with the mapper.
     */
    public String construct(SelectExpression expression, SourceAttrValues values, AttrNameMapper mapper) throws ExpressionException
    {
        if (!(expression instanceof TreeExpression))
        {
            throw new ExpressionException("Cannot build an LDAP filter from " + expression);
        }
        return construct(((TreeExpression) expression).getRoot(), values, mapper);
    }

    private String construct(ExpNode node, SourceAttrValues values, AttrNameMapper mapper) throws ExpressionException
    {
        if (node instanceof ExpLogicalNode)
        {
            ExpLogicalNode logical = (ExpLogicalNode) node;
            if (logical.getChildren().size() == 1)
            {
                return construct(logical.getChildren().get(0), values, mapper);
            }
            StringBuilder sb = new StringBuilder("(").append((logical.getOperator() == Operator.AND) ? '&' : '|');
            for (ExpNode child : logical.getChildren())
            {
                sb.append(construct(child, values, mapper));
            }
            return sb.append(')').toString();
        }
        if (node instanceof ExpUnaryNode)
        {
            ExpUnaryNode unary = (ExpUnaryNode) node;
            if (unary.getOperator() == Operator.NOT)
            {
                return "(!" + construct(unary.getOperand(), values, mapper) + ")";
            }
            if (!(unary.getOperand() instanceof ExpValueOperand) || !((ExpValueOperand) unary.getOperand()).isTargetAttr())
            {
                throw new ExpressionException("NOTNULL needs a target attribute for an LDAP filter: " + unary);
            }
            return "(" + attrName((ExpValueOperand) unary.getOperand(), mapper) + "=*)";
        }
        if (node instanceof ExpRelationalNode)
        {
            return comparison((ExpRelationalNode) node, values, mapper);
        }
        throw new ExpressionException("Not a condition for an LDAP filter: " + node);
    }

    private String comparison(ExpRelationalNode node, SourceAttrValues values, AttrNameMapper mapper) throws ExpressionException
    {
        Operator operator = node.getOperator();
        if (!(node.getLeft() instanceof ExpValueOperand) || !(node.getRight() instanceof ExpValueOperand))
        {
            throw new ExpressionException("A comparison needs two operands for an LDAP filter: " + node);
        }
        ExpValueOperand attr = (ExpValueOperand) node.getLeft();
        ExpValueOperand value = (ExpValueOperand) node.getRight();
        if (!attr.isTargetAttr())
        {
            attr = (ExpValueOperand) node.getRight();
            value = (ExpValueOperand) node.getLeft();
            operator = operator.swapped();
        }
        if (!attr.isTargetAttr() || value.isTargetAttr())
        {
            throw new ExpressionException("An LDAP filter compares one target attribute with a value: " + node);
        }
        String name = attrName(attr, mapper);
        List<String> terms = new ArrayList<String>();
        if (value.isConstant())
        {
            String assertion = (operator == Operator.PARTIAL_MATCH) ? substrings(value.getValue()) : escape(value.getValue());
            terms.add(term(name, operator, assertion));
        }
        else
        {
            Collection<? extends String> sourceValues = values.getValues(value.getValue());
            if (sourceValues != null)
            {
                for (String v : sourceValues)
                {
                    terms.add(term(name, operator, v));
                }
            }
        }
        if (terms.isEmpty())
        {
            return FALSE_FILTER;
        }
        if (terms.size() == 1)
        {
            return terms.get(0);
        }
        StringBuilder sb = new StringBuilder("(|");
        for (String term : terms)
        {
            sb.append(term);
        }
        return sb.append(')').toString();
    }

    private static String term(String name, Operator operator, String value)
    {
        switch (operator)
        {
            case LESS_THAN:
                return "(&(" + name + "<=" + value + ")(!(" + name + "=" + value + ")))";
            case LESS_THAN_OR_EQUAL:
                return "(" + name + "<=" + value + ")";
            case GREATER_THAN:
                return "(&(" + name + ">=" + value + ")(!(" + name + "=" + value + ")))";
            case GREATER_THAN_OR_EQUAL:
                return "(" + name + ">=" + value + ")";
            default:
                return "(" + name + "=" + value + ")";
        }
    }

    private static String attrName(ExpValueOperand attr, AttrNameMapper mapper)
    {
        String mapped = (mapper != null) ? mapper.map(attr.getValue()) : null;
        return (mapped != null) ? mapped : attr.getValue();
    }

    /** The substring assertion of a partial match pattern. */
    private static String substrings(String pattern)
    {
        StringBuilder sb = new StringBuilder();
        for (ParsedPartialMatchOperand.ArgumentPart part : new ParsedPartialMatchOperand(pattern))
        {
            if (part.isLiteral())
            {
                sb.append(escape(part.getLiteralValue()));
            }
            else if ((sb.length() == 0) || (sb.charAt(sb.length() - 1) != '*'))
            {
                sb.append('*');
            }
        }
        return sb.toString();
    }

    /** The value escaped for an LDAP filter (RFC 4515). */
    public static String escape(String value)
    {
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\\':
                    sb.append("\\5c");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A matching expression compiled for a directory: its target names are directory names. */
    private static class CompiledLdapFilter extends TreeExpression implements CompiledMatchingExpression
    {
        CompiledLdapFilter(ExpNode root)
        {
            super(root);
        }

        @Override
        public CompiledLdapFilter copyOf()
        {
            return new CompiledLdapFilter(getRoot().copy());
        }
    }
}
