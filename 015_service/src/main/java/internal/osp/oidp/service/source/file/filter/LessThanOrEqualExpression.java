package internal.osp.oidp.service.source.file.filter;

import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource;
import internal.osp.oidp.service.source.file.FileSource;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.Date;

/**
 * Implements the {@code <=} operator for {@link ValueOperand} types.
 */
abstract class LessThanOrEqualExpression
    implements FilterExpression
{
    /**
     * Constructs an additional type specific {@link FilterExpression filter
     * expression} used to implement an {@code <=} operation from the specified
     * {@code fieldIndex} to the specified {@code operand}.
     * 
     * @param fieldIndex {@code Field index}.
     * @param operand {@code Operand}.
     * @return An appropriate {@code filter expression}.
     */
    static FilterExpression newExpression(int fieldIndex,
                                          ValueOperand<String> operand,
                                          FileSource source)
    {
        // The result is always non-null: any IllegalArgumentException, whether from an unknown
        // field index or from converting the operand in a typed constructor, yields an
        // EmptyExpression instead.
        FilterExpression expression;
        // The field definition decides which typed comparison is built, so the operand text is
        // converted to that field's value type before any entry is examined.
        final CFGFileDataSource.CFGField field = source.getFieldDefinition(fieldIndex);
        try {
            // A null definition is routed through the same catch as a failed conversion, so an
            // unknown field gives an empty result rather than a NullPointerException.
            if (field == null) {
                throw new IllegalArgumentException();
            }
            switch (field.getValueType()) {
            case BOOLEAN:
                expression = new BooleanLessThanOrEqual(fieldIndex, operand, source);
                break;
            case INTEGER:
                expression = new IntegerLessThanOrEqual(fieldIndex, operand, source);
                break;
            case REAL:
                expression = new RealLessThanOrEqual(fieldIndex, operand, source);
                break;
            case DATE:
                expression = new DateLessThanOrEqual(fieldIndex, operand, source);
                break;
            // Any value type without its own case compares as a plain string, using the operand
            // text unconverted.
            default:
                expression = new StringLessThanOrEqual(fieldIndex, operand, source);
                break;
            }
        }
        catch (final IllegalArgumentException e) {
            // Always return empty.
            expression = new EmptyExpression();
        }
        return expression;
    }

    /**
     * Specialized variant of {@link AttrExpression} used to implement an {@code
     * <=} operation on a given {@link ValueOperand}.
     * 
     * @param <T> {@code Operand type}.
     */
    private static abstract class LessThanOrEqualImpl<T>
        extends AttrExpression<T>
    {
        /**
         * Constructor.
         * 
         * @param index {@code Field index}.
         * @param operand {@code Operand}.
         */
        protected LessThanOrEqualImpl(int index,
                                      ValueOperand<T> operand,
                                      FileSource source)
        {
            super(index, operand, source);
            return;
        }

        /**
         * Copy constructor.
         * 
         * @param impl {@code Implementation}.
         */
        protected LessThanOrEqualImpl(LessThanOrEqualImpl<T> impl)
        {
            super(impl);
            return;
        }

        /**
         * {@inheritDoc}
         * 
         * @see AttrExpression#executeOnIndex(java.lang.Object)
         */
        @Override
        protected Collection<? extends FileSourceEntry> executeOnIndex(final T value)
        {
            // The index lookup is given the already converted operand, so an INTEGER field is
            // searched with a Long and not with the original text.
            return processSearchIndexResults(getSearchIndex().lessThanOrEqual(value));
        }

        /**
         * {@inheritDoc}
         * 
         * @see AttrExpression#getOperatorString()
         */
        @Override
        protected String getOperatorString()
        {
            return "<=";
        }
    }

    /**
     * Helper for implementing the {@code <=} operation for objects implementing
     * {@link Comparable}.
     * 
     * @param <T> Operand type.
     */
    private static abstract class LessThanOrEqualCompareTo<T extends Comparable<T>>
        extends LessThanOrEqualImpl<T>
    {
        /**
         * Constructor.
         * 
         * @param index {@code Field index}.
         * @param operand {@code Operand}.
         */
        protected LessThanOrEqualCompareTo(int index,
                                           ValueOperand<T> operand,
                                           FileSource source)
        {
            super(index, operand, source);
            return;
        }

        /**
         * Copy constructor.
         * 
         * @param impl {@code Implementation}.
         */
        protected LessThanOrEqualCompareTo(LessThanOrEqualCompareTo<T> impl)
        {
            super(impl);
            return;
        }

        /**
         * {@inheritDoc}
         * 
         * @see AttrExpression#retain(java.lang.Object,
         *      java.lang.Object)
         */
        @Override
        protected boolean retain(final T value,
                                 final T operand)
        {
            // Entries without a value are never retained, and a null value is never passed to
            // compareTo.
            return (value != null)
                && (value.compareTo(operand) <= 0);
        }
    }

    /**
     * Implements the {@code <=} operator for boolean values.
     */
    private static class BooleanLessThanOrEqual
        extends LessThanOrEqualImpl<Boolean>
    {
        /**
         * Constructor.
         * 
         * @param index {@code Field index}.
         * @param operand {@code Operand}.
         */
        BooleanLessThanOrEqual(int index,
                               ValueOperand<String> operand,
                               FileSource source)
        {
            // Conversion failures surface here as IllegalArgumentException, which newExpression
            // turns into an empty expression.
            super(index, convertOperand(operand, Boolean.class), source);
            return;
        }

        /**
         * Copy constructor.
         * 
         * @param impl {@code Implementation}.
         */
        BooleanLessThanOrEqual(BooleanLessThanOrEqual impl)
        {
            super(impl);
            return;
        }

        /**
         * {@inheritDoc}
         * 
         * @see LessThanOrEqualImpl#retain(java.lang.Object,
         *      java.lang.Object)
         */
        @Override
        protected boolean retain(final Boolean value,
                                 final Boolean operand)
        {
            // Compares after mapping each boolean to an int, so with false mapping below true, "<=
            // true" keeps both values and "<= false" keeps only false; null handling rests on
            // booleanToInt.
            return (booleanToInt(value)
                <= booleanToInt(operand));
        }

        /**
         * {@inheritDoc}
         * 
         * @see FilterExpression#copyOf()
         */
        @Override
        public FilterExpression copyOf()
        {
            return new BooleanLessThanOrEqual(this);
        }
    }

    /**
     * Implements the {@code <=} operator for integer values.
     */
    private static class IntegerLessThanOrEqual
        extends LessThanOrEqualCompareTo<Long>
    {
        /**
         * Constructor.
         * 
         * @param index {@code Field index}.
         * @param operand {@code Operand}.
         */
        IntegerLessThanOrEqual(int index,
                               ValueOperand<String> operand,
                               FileSource source)
        {
            // INTEGER fields are held as Long, so the full 64-bit range compares without overflow.
            super(index, convertOperand(operand, Long.class), source);
            return;
        }

        /**
         * Copy constructor.
         * 
         * @param impl {@code Implementation}.
         */
        IntegerLessThanOrEqual(IntegerLessThanOrEqual impl)
        {
            super(impl);
            return;
        }

        /**
         * {@inheritDoc}
         * 
         * @see FilterExpression#copyOf()
         */
        @Override
        public FilterExpression copyOf()
        {
            return new IntegerLessThanOrEqual(this);
        }
    }

    /**
     * Implements the {@code <=} operator for floating point values.
     */
    private static class RealLessThanOrEqual
        extends LessThanOrEqualCompareTo<Double>
    {
        /**
         * Constructor.
         * 
         * @param index {@code Field index}.
         * @param operand {@code Operand}.
         */
        RealLessThanOrEqual(int index,
                            ValueOperand<String> operand,
                            FileSource source)
        {
            super(index, convertOperand(operand, Double.class), source);
            return;
        }

        /**
         * Copy constructor.
         * 
         * @param impl {@code Implementation}.
         */
        RealLessThanOrEqual(RealLessThanOrEqual impl)
        {
            super(impl);
            return;
        }

        /**
         * {@inheritDoc}
         * 
         * @see FilterExpression#copyOf()
         */
        @Override
        public FilterExpression copyOf()
        {
            return new RealLessThanOrEqual(this);
        }
    }

    /**
     * Implements the {@code <=} operator for date values.
     */
    private static class DateLessThanOrEqual
        extends LessThanOrEqualCompareTo<Date>
    {
        /**
         * Constructor.
         * 
         * @param index {@code Field index}.
         * @param operand {@code Operand}.
         */
        DateLessThanOrEqual(int index,
                            ValueOperand<String> operand,
                            FileSource source)
        {
            // Dates compare chronologically through Date.compareTo once the operand text is
            // converted.
            super(index, convertOperand(operand, Date.class), source);
            return;
        }

        /**
         * Copy constructor.
         * 
         * @param impl {@code Implementation}.
         */
        DateLessThanOrEqual(DateLessThanOrEqual impl)
        {
            super(impl);
            return;
        }

        /**
         * {@inheritDoc}
         * 
         * @see FilterExpression#copyOf()
         */
        @Override
        public FilterExpression copyOf()
        {
            return new DateLessThanOrEqual(this);
        }
    }

    /**
     * Implements the {@code <=} operator for string values.
     */
    private static class StringLessThanOrEqual
        extends LessThanOrEqualCompareTo<String>
    {
        /**
         * Constructor.
         * 
         * @param index {@code Field index}.
         * @param operand {@code Operand}.
         */
        StringLessThanOrEqual(int index,
                              ValueOperand<String> operand,
                              FileSource source)
        {
            // No conversion is applied; the comparison is String.compareTo, so "10" sorts before
            // "9".
            super(index, operand, source);
            return;
        }

        /**
         * Copy constructor.
         * 
         * @param impl {@code Implementation}.
         */
        StringLessThanOrEqual(StringLessThanOrEqual impl)
        {
            super(impl);
            return;
        }

        /**
         * {@inheritDoc}
         * 
         * @see FilterExpression#copyOf()
         */
        @Override
        public FilterExpression copyOf()
        {
            return new StringLessThanOrEqual(this);
        }
    }
}
