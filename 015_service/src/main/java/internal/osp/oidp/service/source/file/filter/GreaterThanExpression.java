/*
 * Builds "greater than" filters on one file source field, choosing a variant from the field's
 * value type so the value is compared as a boolean, integer, real, date or string. newExpression
 * is the entry point. Each variant converts the value string to its type in its constructor, and
 * GreaterThanImpl supplies the shared search index lookup and operator text. Each variant also
 * defines a per-value retain test and a copy constructor that copyOf uses.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource;
import internal.osp.oidp.service.source.file.FileSource;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.Date;

abstract class GreaterThanExpression implements FilterExpression {
    static FilterExpression newExpression(int fieldIndex, ValueOperand<String> operand,
                                          FileSource source) {
        // If the index has no field definition, or any IllegalArgumentException is raised while a
        // variant is built inside the try block, the result is an EmptyExpression instead of an
        // error.
        CFGFileDataSource.CFGField field = source.getFieldDefinition(fieldIndex);

        try {
            if (field == null)
                throw new IllegalArgumentException();
            switch (field.getValueType()) {
            case BOOLEAN:
                return new BooleanGreaterThan(fieldIndex, operand, source);
            case INTEGER:
                return new IntegerGreaterThan(fieldIndex, operand, source);
            case REAL:
                return new RealGreaterThan(fieldIndex, operand, source);
            case DATE:
                return new DateGreaterThan(fieldIndex, operand, source);
            // Any value type other than the four listed compares as a string.
            default:
                return new StringGreaterThan(fieldIndex, operand, source);
            }
        } catch (IllegalArgumentException e) {
            return new EmptyExpression();
        }
    }

    private static abstract class GreaterThanImpl<T> extends AttrExpression<T> {
        protected GreaterThanImpl(int fieldIndex, ValueOperand<T> operand,
                                    FileSource source) {
            super(fieldIndex, operand, source);
        }

        protected GreaterThanImpl(GreaterThanImpl<T> impl) {
            super(impl);
        }

        @Override
        protected Collection<? extends FileSourceEntry> executeOnIndex(T from) {
            // Asks the field's search index for entries strictly above the typed value, then
            // passes them through processSearchIndexResults.
            return processSearchIndexResults(getSearchIndex().greaterThan(from));
        }

        @Override
        protected String getOperatorString() {
            return ">";
        }
    }

    /**
     * Holds the shared retain test for types that have a natural order.
     */
    private static abstract class GreaterThanCompareTo<T extends Comparable<T>>
            extends GreaterThanImpl<T> {
        protected GreaterThanCompareTo(int fieldIndex, ValueOperand<T> operand,
                                         FileSource source) {
            super(fieldIndex, operand, source);
        }

        protected GreaterThanCompareTo(GreaterThanCompareTo<T> impl) {
            super(impl);
        }

        @Override
        protected boolean retain(T fieldValue, T operand) {
            // Entries with no value never match. For example, an integer field holding 7 is kept
            // against 5 and dropped against 7.
            return fieldValue != null && fieldValue.compareTo(operand) > 0;
        }
    }

    private static class BooleanGreaterThan extends GreaterThanImpl<Boolean> {
        BooleanGreaterThan(int fieldIndex, ValueOperand<String> operand,
                           FileSource source) {
            super(fieldIndex, convertOperand(operand, Boolean.class), source);
        }

        BooleanGreaterThan(BooleanGreaterThan impl) {
            super(impl);
        }

        @Override
        protected boolean retain(Boolean fieldValue, Boolean operand) {
            // Booleans are ranked through booleanToInt because this variant has no compareTo
            // ordering.
            return booleanToInt(fieldValue) > booleanToInt(operand);
        }

        @Override
        public FilterExpression copyOf() {
            return new BooleanGreaterThan(this);
        }
    }

    private static class IntegerGreaterThan extends GreaterThanCompareTo<Long> {
        IntegerGreaterThan(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            super(fieldIndex, convertOperand(operand, Long.class), source);
        }

        IntegerGreaterThan(IntegerGreaterThan impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new IntegerGreaterThan(this);
        }
    }

    private static class RealGreaterThan extends GreaterThanCompareTo<Double> {
        RealGreaterThan(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            super(fieldIndex, convertOperand(operand, Double.class), source);
        }

        RealGreaterThan(RealGreaterThan impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new RealGreaterThan(this);
        }
    }

    private static class DateGreaterThan extends GreaterThanCompareTo<Date> {
        DateGreaterThan(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            super(fieldIndex, convertOperand(operand, Date.class), source);
        }

        DateGreaterThan(DateGreaterThan impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new DateGreaterThan(this);
        }
    }

    private static class StringGreaterThan extends GreaterThanCompareTo<String> {
        StringGreaterThan(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            // The value string is passed on unconverted, since the field's type is already text.
            super(fieldIndex, operand, source);
        }

        StringGreaterThan(StringGreaterThan impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new StringGreaterThan(this);
        }
    }
}
