/*
 * Negates another filter expression: execute runs the wrapped operand over the same candidate
 * entries and returns the candidates it did not match. Copies recurse through the operand's
 * copyOf, while hashing and equality depend only on the operand plus a fixed NOT marker.
 * buildString wraps the operand's own text as NOT ( ... ), and toString starts that build at index
 * 0.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements a compound {@code NOT} expression against an operand of type
 * {@link FilterExpression}.
 */
class NotExpression
    implements FilterExpression
{
    /** Underlying expression. */
    private final FilterExpression m_operand;

    /**
     * Constructor.
     * 
     * @param operand Underlying expression.
     */
    NotExpression(FilterExpression operand)
    {
        super();

        // The operand is stored as given; only the copy constructor below duplicates it.
        m_operand = operand;
        return;
    }

    /**
     * Copy constructor.
     * 
     * @param expression {@code Expression}.
     */
    NotExpression(final NotExpression expression)
    {
        super();

        // Copying through copyOf means the new expression holds its own operand rather than
        // sharing the original's instance.
        m_operand = expression.getOperand().copyOf();
        return;
    }

    /**
     * Obtains the {@code operand}.
     * 
     * @return {@code Operand}.
     */
    protected FilterExpression getOperand()
    {
        return m_operand;
    }

    /***************************************************************************
     * API
     **************************************************************************/

    /**
     * {@inheritDoc}
     * 
     * @see FilterExpression#execute(SourceAttrValues,
     *      Collection, int)
     */
    @Override
    public Collection<? extends FileSourceEntry> execute(SourceAttrValues attrValues,
                                                         Collection<? extends FileSourceEntry> entries,
                                                         int numEntries)
    {
        // The operand receives the same attribute values, candidate entries and entry count that
        // this expression was given.
        final Collection<? extends FileSourceEntry> op = getOperand().execute(attrValues, entries, numEntries);
        // The complement is taken against the candidates, not the whole source: with candidates
        // {a, b, c} and an operand result of {b}, the result is {a, c}. Because a HashSet is used,
        // candidate order is not kept and duplicate candidates collapse to one.
        final Set<FileSourceEntry> complement = new HashSet<>(entries);
        complement.removeAll(op);
        return complement;
    }

    /**
     * {@inheritDoc}
     * 
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int hash = 0;

        // The fixed NOT marker mixes in something beyond the operand, so this hash is not simply
        // the operand's hash.
        hash = HashCodeUtil.hash(hash, "NOT");
        hash = HashCodeUtil.hash(hash, getOperand());
        return hash;
    }

    /**
     * {@inheritDoc}
     * 
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object other)
    {
        // Quick check.
        if (this == other) {
            return true;
        }
        else if (other instanceof NotExpression) {
            // Only the operand is compared, because the operator is the same for every
            // NotExpression.
            return ObjectUtil.areReferencesEqual(getOperand(), ((NotExpression)other).getOperand());
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see FilterExpression#copyOf()
     */
    @Override
    public FilterExpression copyOf()
    {
        return new NotExpression(this);
    }

    /***************************************************************************
     * Reflection
     **************************************************************************/

    /**
     * {@inheritDoc}
     *
     * @see FilterExpression#buildString(StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(final StringBuilder builder,
                                     final int index)
    {
        // The parentheses keep a compound operand grouped, so an OR operand prints as NOT (a OR b)
        // rather than NOT a OR b.
        builder.append("NOT ").append('(');
        getOperand().buildString(builder, index);
        builder.append(')');
        return builder;
    }

    /**
     * {@inheritDoc}
     *
     * @see Object#toString()
     */
    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
}
