package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.util.CollectionUtil;

/**
 * Implementation of {@link FilterOperand} specialization which extracts it's
 * value from a given {@link SourceAttrValues} object by matching on the
 * {@link #getSourceAttrName() source attribute name}. Since it isn't obvious
 * what the actual value's type is, it is returned as a {@link String} value and
 * must be converted or cast immediately (see {@link AttrExpression}).
 */
class UntypedSourceAttrOperand
    extends ValueOperand<String>
{
    /** Source attribute name. */
    private final String m_attrName;

    /**
     * Constructor.
     * 
     * @param name Source attribute name.
     */
    UntypedSourceAttrOperand(String name)
    {
        super();

        m_attrName = name;
        return;
    }

    /**
     * Copy constructor.
     * 
     * @param operand {@code Operand}.
     */
    UntypedSourceAttrOperand(UntypedSourceAttrOperand operand)
    {
        super(operand);
        // Only the attribute name is copied; the operand keeps no other state.
        m_attrName = operand.getSourceAttrName();
        return;
    }

    /***************************************************************************
     * OperatorOperand API
     **************************************************************************/

    /**
     * {@inheritDoc}
     *
     * @see ValueOperand#getSourceAttrName()
     */
    @Override
    public String getSourceAttrName()
    {
        return m_attrName;
    }

    /**
     * Extracts the associated value natively as a {@link String} from the
     * specified {@link SourceAttrValues} based on this. This action delegates to
     * the {@link SourceAttrValues#getValues(String)} method to obtain all values
     * associated with the {@link #getSourceAttrName() source attribute name} and
     * returns the {@link CollectionUtil#getFirst(Iterable) first} one (assumes
     * exact matching semantics).
     *
     * @param attrValues Values to query against.
     *
     * @return Value retrieved from {@code attrValues} or {@code null} if no such
     *         value exists.
     *
     * @see ValueOperand#getValue(SourceAttrValues)
     */
    @Override
    public String getValue(SourceAttrValues attrValues)
    {
        // Only the first value of a multi-valued attribute is compared; other values are ignored.
        return CollectionUtil.getFirst(attrValues.getValues(getSourceAttrName()));
    }

    /**
     * Performs a NOP conversion.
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
     * @see ValueOperand#copyOf()
     */
    @Override
    ValueOperand<String> copyOf()
    {
        return new UntypedSourceAttrOperand(this);
    }
}
