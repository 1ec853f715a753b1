// Replaces outside code: the leaf operand of an expression library's expression tree, written from its callers.
package internal.atlaslite.jcce.expressions.select.tree;

import java.util.Set;

/**
 * A constant, a source attribute or a target attribute.
 */
public class ExpValueOperand extends ExpOperand
{
    /** The kinds of leaf operands. */
    public static enum Kind
    {
        CONSTANT,
        SOURCE_ATTR,
        TARGET_ATTR
    }

    private final Kind m_kind;
    private final String m_value;

    ExpValueOperand(Kind kind, String value)
    {
        m_kind = kind;
        m_value = value;
    }

    public Kind getKind()
    {
        return m_kind;
    }

    /** The constant value, or the attribute name. */
    public String getValue()
    {
        return m_value;
    }

    public boolean isConstant()
    {
        return m_kind == Kind.CONSTANT;
    }

    public boolean isSourceAttr()
    {
        return m_kind == Kind.SOURCE_ATTR;
    }

    public boolean isTargetAttr()
    {
        return m_kind == Kind.TARGET_ATTR;
    }

    @Override
    public ExpValueOperand copy()
    {
        return new ExpValueOperand(m_kind, m_value);
    }

    @Override
    Set<Set<String>> getAttributeNameSets(boolean source)
    {
        Set<Set<String>> result = none();
        if ((source && isSourceAttr()) || (!source && isTargetAttr()))
        {
            result.iterator().next().add(m_value);
        }
        return result;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb)
    {
        switch (m_kind)
        {
            case CONSTANT:
                sb.append('"');
                for (char c : m_value.toCharArray())
                {
                    if ((c == '"') || (c == '\\'))
                    {
                        sb.append('\\');
                    }
                    sb.append(c);
                }
                return sb.append('"');
            case SOURCE_ATTR:
                return sb.append("src.").append(m_value);
            default:
                return sb.append(m_value);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof ExpValueOperand) && (((ExpValueOperand) other).m_kind == m_kind)
                && ((ExpValueOperand) other).m_value.equals(m_value);
    }

    @Override
    public int hashCode()
    {
        return m_kind.hashCode() * 31 + m_value.hashCode();
    }
}
