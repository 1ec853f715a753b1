/*
 * Builds equality comparisons between an entry field and an operand. The value type in the field's
 * definition picks a typed subclass, which converts the string operand to that type. Each subclass
 * inherits its evaluation from AttrExpression and supplies the equality test for both the index
 * path and the scan path. When a comparison cannot be built, an EmptyExpression that matches
 * nothing is returned instead of an exception.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource;
import internal.osp.oidp.service.source.file.FileSource;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.Date;

/**
 * Implementation of an equal expression for source attributes.  Equality here
 * relies on the equals() implementation of the value type.  This may not
 * be the desired behavior for some data types and some implementations may need
 * to be overridden with different implementations that are more suitable than
 * just calling equals().
 */
abstract class EqualExpression
    implements FilterExpression
{
    static FilterExpression newExpression(int fieldIndex,
                                          ValueOperand<String> operand,
                                          FileSource source)
    {
        // A null result for an unknown field index is thrown into the catch below, so it ends as
        // an EmptyExpression.
        CFGFileDataSource.CFGField field = source.getFieldDefinition(fieldIndex);
        try {
            if (field == null) {
                throw new IllegalArgumentException();
            }
            // Every value type other than the four listed, including string, falls to StringEqual.
            switch (field.getValueType()) {
                case BOOLEAN:
                    return new BooleanEqual(fieldIndex, operand, source);
                case INTEGER:
                    return new IntegerEqual(fieldIndex, operand, source);
                case REAL:
                    return new RealEqual(fieldIndex, operand, source);
                case DATE:
                    return new DateEqual(fieldIndex, operand, source);
                default:
                    return new StringEqual(fieldIndex, operand, source);
            }
        }
        catch (IllegalArgumentException e) {
            return new EmptyExpression();
        }
        
    }
    
    private static abstract class EqualImpl<T>
        extends AttrExpression<T>
    {
        protected EqualImpl(int fieldIndex, ValueOperand<T> operand, FileSource source)
        {
            super(fieldIndex, operand, source);
        }

        protected EqualImpl(EqualImpl<T> src)
        {
            super(src);
        }

        @Override
        protected Collection<? extends FileSourceEntry> executeOnIndex(T value)
        {
            // The index's hits go through processSearchIndexResults, which copies them into a new
            // set that execute may narrow with retainAll.
            return processSearchIndexResults(getSearchIndex().equal(value));
        }

        @Override
        protected boolean retain(T entryValue,
                                 T searchValue)
        {
            // A null entry value never matches, so entries with a missing or unparseable field
            // drop out. Equality follows the value type's equals: as reals, "1.0" and "1.00" both
            // parse to 1.0 and match, while StringEqual treats them as different.
            return (entryValue != null) && entryValue.equals(searchValue);
        }
    
        protected String getOperatorString()
        {
            return "==";
        }
    }
    
    private static class BooleanEqual
        extends EqualImpl<Boolean>
    {
        BooleanEqual(int fieldIndex, ValueOperand<String> value, FileSource source)
        {
            // The string operand is turned into a Boolean constant or a Boolean attribute reader
            // before the parent stores it.
            super(fieldIndex, AttrExpression.convertOperand(value, Boolean.class), source);
        }

        BooleanEqual(BooleanEqual src)
        {
            super(src);
        }

        public FilterExpression copyOf()
        {
            return new BooleanEqual(this);
        }

    }
    
    private static class IntegerEqual
        extends EqualImpl<Long>
    {
        IntegerEqual(int fieldIndex, ValueOperand<String> value, FileSource source)
        {
            // "42" becomes 42L here, and a non-numeric constant becomes null, which matches
            // nothing at execute time.
            super(fieldIndex, AttrExpression.convertOperand(value, Long.class), source);
        }

        IntegerEqual(IntegerEqual src)
        {
            super(src);
        }

        public FilterExpression copyOf()
        {
            return new IntegerEqual(this);
        }

    }
    
    private static class RealEqual
        extends EqualImpl<Double>
    {
        RealEqual(int fieldIndex, ValueOperand<String> value, FileSource source)
        {
            super(fieldIndex, AttrExpression.convertOperand(value, Double.class), source);
        }

        RealEqual(RealEqual src)
        {
            super(src);
        }

        public FilterExpression copyOf()
        {
            return new RealEqual(this);
        }

    }
    
    private static class DateEqual
        extends EqualImpl<Date>
    {
        DateEqual(int fieldIndex, ValueOperand<String> value, FileSource source)
        {
            // Date text is parsed at construction for constants, or on each execute for attribute
            // operands.
            super(fieldIndex, AttrExpression.convertOperand(value, Date.class), source);
        }

        DateEqual(DateEqual src)
        {
            super(src);
        }

        public FilterExpression copyOf()
        {
            return new DateEqual(this);
        }

    }
    
    private static class StringEqual
        extends EqualImpl<String>
    {
        StringEqual(int fieldIndex, ValueOperand<String> value, FileSource source)
        {
            // The operand is already typed for strings, so it is stored without conversion.
            super(fieldIndex, value, source);
        }

        StringEqual(StringEqual src)
        {
            super(src);
        }

        /**
         * Copies through the copy constructor, which gives the new expression its own operand and
         * search index copies.
         */
        public FilterExpression copyOf()
        {
            return new StringEqual(this);
        }
    }
}
