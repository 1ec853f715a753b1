package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Base class for logical expression types.
 */
abstract class LogicalExpression
    implements FilterExpression
{
    /** {@code Left hand side}. */
    private final FilterExpression m_lhs;

    /** {@code Right hand side}. */
    private final FilterExpression m_rhs;

    /**
     * Constructor.
     * 
     * @param lhs {@code Left hand side}.
     * @param rhs {@code Right hand side}.
     */
    protected LogicalExpression(FilterExpression lhs,
                                FilterExpression rhs)
    {
        super();

        m_lhs = lhs;
        m_rhs = rhs;
        return;
    }

    /**
     * Copy constructor.
     * 
     * @param impl {@code Implementation}.
     */
    protected LogicalExpression(LogicalExpression impl)
    {
        super();

        // Both sides are copied deeply, so a copied tree shares no expression objects with its
        // source.
        m_lhs = impl.getLhs().copyOf();
        m_rhs = impl.getRhs().copyOf();
        return;
    }

    /**
     * Obtains the {@code left hand side}.
     * 
     * @return {@code Expression}.
     */
    protected FilterExpression getLhs()
    {
        return m_lhs;
    }

    /**
     * Obtains the {@code right hand side}.
     * 
     * @return {@code Expression}.
     */
    protected FilterExpression getRhs()
    {
        return m_rhs;
    }

    /**
     * Obtains the string describing provided implementation's {@code operator}.
     * 
     * @return {@code Operator}.
     */
    protected abstract String getOperatorString();

    /***************************************************************************
     * API
     **************************************************************************/

    /**
     * {@inheritDoc}
     *
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int hash = 0;

        // The operator string goes into the hash, so an AND and an OR over the same sides hash
        // differently.
        hash = HashCodeUtil.hash(hash, getOperatorString());
        hash = HashCodeUtil.hash(hash, getLhs());
        hash = HashCodeUtil.hash(hash, getRhs());
        return hash;
    }

    /**
     * {@inheritDoc}
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object other)
    {
        // Useful for hashes.
        if (this == other) {
            return true;
        }
        // Match types.
        else if (other instanceof LogicalExpression) {
            // Equality requires the same operator and equal sides in the same order, so "a OR b"
            // does not equal "b OR a".
            return StringUtil.areReferencesEqual(getOperatorString(), ((LogicalExpression)other).getOperatorString())
                && ObjectUtil.areReferencesEqual(getLhs(), ((LogicalExpression)other).getLhs())
                && ObjectUtil.areReferencesEqual(getRhs(), ((LogicalExpression)other).getRhs());
        }
        // Mismatch everything else.
        return false;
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
        // No parentheses are written around the sides, so nested logical expressions print without
        // grouping.
        getLhs().buildString(builder, index);
        builder.append(' ').append(getOperatorString()).append(' ');
        getRhs().buildString(builder, index);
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
        // Starts from index 0 with a fresh builder, so each call returns an independent string.
        return buildString(new StringBuilder(), 0).toString();
    }
}
