package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Base class for associating a {@link FilterOperand} with a given underlying
 * value type.
 *
 * @param <T> Value type.
 */
abstract class ValueOperand<T>
    implements FilterOperand
{
    /***************************************************************************
     * Members
     **************************************************************************/

    /** Empty values. */
    private static final SourceAttrValues NULL_VALUES = new NullSourceAttrValues();

    /***************************************************************************
     * Construction
     **************************************************************************/

    /**
     * Constructor.
     */
    protected ValueOperand()
    {
        super();
        return;
    }

    /**
     * Copy constructor.
     * 
     * @param operand {@code Operand}.
     */
    protected ValueOperand(ValueOperand<T> operand)
    {
        // The argument is unused; subclasses copy their own state.
        super();
        return;
    }

    /***************************************************************************
     * FilterOperand API
     **************************************************************************/

    /**
     * If this is an operand which is queries an untyped attribute value (refers
     * to a source file attribute instead of a constant), returns the {@link
     * String name} of the attribute to query.
     *
     * @return Attribute name, or {@code null} if this is an operand which
     *         operates as a constant value.
     */
    public abstract String getSourceAttrName();

    /**
     * Obtains the expected value type used against this implementation's
     * {@link #getValue(SourceAttrValues)}
     *
     * @return {@code Class}.
     */
    public abstract Class<? extends T> getValueType();

    /**
     * Attempts to convert the specified {@code value} into an appropriate value
     * implementation.
     *
     * @param value Value to convert to supported type.
     *
     * @return {@code Value}.
     *
     * @throws IllegalArgumentException If the {@code value} cannot be converted.
     * @throws ClassCastException If type {@code T} is incompatible with this
     *         method.
     */
    public abstract T convertValue(String value);

    /**
     * Retrieves the filter's operand value from the specified {@link
     * SourceAttrValues}. If this operand does not refer to a constant value but
     * instead refers to a source file attribute then this action returns a valid
     * value retrieved dynamically; otherwise the static value is returned.
     *
     * @param attrValues Values to query agains.
     *
     * @return Operand's value derived from {@code attrValues} or a local static
     *         default if no such value exists.
     */
    public abstract T getValue(SourceAttrValues attrValues);

    /***************************************************************************
     * Reflection
     **************************************************************************/

    /**
     * {@inheritDoc}
     *
     * @see FilterOperand#buildString(StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(final StringBuilder builder,
                                     final int index)
    {
        // A null attribute name means a constant, which prints quoted; otherwise the operand
        // prints as src.<name>.
        String parameterValue = getSourceAttrName();
        if (parameterValue == null) {
            // Constants are read against an empty value set, so nothing outside the operand
            // affects the printed text.
            Object value = getValue(NULL_VALUES);
            if (value != null) {
                parameterValue = value.toString();
            }
            // A null constant prints as "null" inside the quotes.
            builder.append('"').append(parameterValue).append('"');
        }
        else {
            builder.append("src.").append(parameterValue);
        }
        return builder;
    }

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

        // Only the attribute name and value type are hashed; subclasses add their own fields on
        // top.
        hash = HashCodeUtil.hash(hash, getSourceAttrName());
        hash = HashCodeUtil.hash(hash, getValueType());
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
        else if (other instanceof ValueOperand) {
            // Two operands are equal here when they share an attribute name and value type;
            // constant subclasses compare their values as well.
            return StringUtil.areReferencesEqual(getSourceAttrName(), ((ValueOperand)other).getSourceAttrName())
                && ObjectUtil.areReferencesEqual(getValueType(), ((ValueOperand)other).getValueType());
        }
        // Mismatch.
        return false;
    }

    /**
     * Creates a copy of the provided implementation.
     * 
     * @return {@code Operand}.
     */
    abstract ValueOperand<T> copyOf();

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
