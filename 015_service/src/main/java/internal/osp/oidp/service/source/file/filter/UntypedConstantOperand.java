package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Defines an operand associated with an untyped value which is a constant.
 */
class UntypedConstantOperand
    extends ValueOperand<String>
{
    /** Cached value. */
    private final String m_value;

    /**
     * Constructor.
     * 
     * @param value {@code Value}.
     */
    UntypedConstantOperand(String value)
    {
        super();

        m_value = value;
        return;
    }

    /**
     * Copy constructor.
     * 
     * @param operand {@code Operand}.
     */
    UntypedConstantOperand(UntypedConstantOperand operand)
    {
        super(operand);
        // The value is read through getValue, which ignores its argument and returns the stored
        // constant.
        m_value = operand.getValue(NullSourceAttrValues.INSTANCE);
        return;
    }
    /***************************************************************************
     * OperatorOperand API
     **************************************************************************/

    /**
     * @return Always NULL.
     * @see ValueOperand#getSourceAttrName()
     */
    @Override
    public String getSourceAttrName()
    {
        return null;
    }

    /**
     * Returns the underlying value.
     * 
     * @param attrValues Ignored.
     * @return Underlying value.
     * @see ValueOperand#getValue(SourceAttrValues)
     */
    @Override
    public String getValue(SourceAttrValues attrValues)
    {
        return m_value;
    }

    /**
     * Performs a NOP conversion on the {@code value}.
     * 
     * @return {@code Value}.
     */
    @Override
    public String convertValue(String value)
    {
        return value;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ValueOperand#getValueType()
     */
    @Override
    public Class<? extends String> getValueType()
    {
        return String.class;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ValueOperand#hashCode()
     */
    @Override
    public int hashCode()
    {
        int hash = super.hashCode();

        // getValue ignores its argument, so passing null here is harmless.
        hash = HashCodeUtil.hash(hash, getValue(null));
        return hash;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ValueOperand#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other)
    {
        // The base class checks the attribute name and value type first, so this adds only the
        // constant text.
        if (!super.equals(other)) {
            return false;
        }
        else if (other instanceof UntypedConstantOperand) {
            // Compare internal field values.
            return StringUtil.areReferencesEqual(getValue(null), ((UntypedConstantOperand)other).getValue(null));
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ValueOperand#copyOf()
     */
    @Override
    ValueOperand<String> copyOf()
    {
        return new UntypedConstantOperand(this);
    }
}
