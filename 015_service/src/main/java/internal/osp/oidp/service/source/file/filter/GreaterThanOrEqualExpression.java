/*
 * Builds "greater than or equal" filters on one file source field. newExpression looks up the
 * field definition and picks a variant for boolean, integer, real or date values, with text as the
 * fallback. Each variant turns the value string into its own type when it is constructed.
 * GreaterThanOrEqualImpl supplies the inclusive search index lookup and the ">=" text. Ordered
 * types share one compareTo-based retain test, while booleans use their own ranking. Each
 * variant's copyOf builds a copy through its copy constructor.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource;
import internal.osp.oidp.service.source.file.FileSource;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.Date;

abstract class GreaterThanOrEqualExpression implements FilterExpression {
    static FilterExpression newExpression(int fieldIndex, ValueOperand<String> operand,
                                          FileSource source) {
        // A missing field definition is turned into an IllegalArgumentException so that it takes
        // the same EmptyExpression path as any IllegalArgumentException raised while a variant is
        // built.
        CFGFileDataSource.CFGField field = source.getFieldDefinition(fieldIndex);

        try {
            if (field == null)
                throw new IllegalArgumentException();
            switch (field.getValueType()) {
            case BOOLEAN:
                return new BooleanGreaterThanOrEqual(fieldIndex, operand, source);
            case INTEGER:
                return new IntegerGreaterThanOrEqual(fieldIndex, operand, source);
            case REAL:
                return new RealGreaterThanOrEqual(fieldIndex, operand, source);
            case DATE:
                return new DateGreaterThanOrEqual(fieldIndex, operand, source);
            // Value types not named above are compared as strings.
            default:
                return new StringGreaterThanOrEqual(fieldIndex, operand, source);
            }
        } catch (IllegalArgumentException e) {
            return new EmptyExpression();
        }
    }

    private static abstract class GreaterThanOrEqualImpl<T> extends AttrExpression<T> {
        protected GreaterThanOrEqualImpl(int fieldIndex, ValueOperand<T> operand,
                                         FileSource source) {
            super(fieldIndex, operand, source);
        }

        protected GreaterThanOrEqualImpl(GreaterThanOrEqualImpl<T> impl) {
            super(impl);
        }

        @Override
        protected Collection<? extends FileSourceEntry> executeOnIndex(T from) {
            // Fetches the entries at or above the typed value from the field's search index,
            // including those equal to it, and post-processes them with processSearchIndexResults.
            return processSearchIndexResults(getSearchIndex().greaterThanOrEqual(from));
        }

        @Override
        protected String getOperatorString() {
            return ">=";
        }
    }

    /**
     * Keeps the shared inclusive retain test for types that have a natural order.
     */
    private static abstract class GreaterThanOrEqualCompareTo<T extends Comparable<T>>
            extends GreaterThanOrEqualImpl<T> {
        protected GreaterThanOrEqualCompareTo(int fieldIndex, ValueOperand<T> operand,
                                          FileSource source) {
            super(fieldIndex, operand, source);
        }

        protected GreaterThanOrEqualCompareTo(GreaterThanOrEqualCompareTo<T> impl) {
            super(impl);
        }

        @Override
        protected boolean retain(T fieldValue, T operand) {
            // A real field holding 2.5 is kept against 2.5 and against 1.0 but dropped against
            // 3.0, and a field with no value never matches.
            return fieldValue != null && fieldValue.compareTo(operand) >= 0;
        }
    }

    private static class BooleanGreaterThanOrEqual extends GreaterThanOrEqualImpl<Boolean> {
        BooleanGreaterThanOrEqual(int fieldIndex, ValueOperand<String> operand,
                                  FileSource source) {
            super(fieldIndex, convertOperand(operand, Boolean.class), source);
        }

        BooleanGreaterThanOrEqual(BooleanGreaterThanOrEqual impl) {
            super(impl);
        }

        @Override
        protected boolean retain(Boolean fieldValue, Boolean operand) {
            // Booleans are compared as the numbers booleanToInt gives them, not through compareTo.
            return booleanToInt(fieldValue) >= booleanToInt(operand);
        }

        @Override
        public FilterExpression copyOf() {
            // The copy is made through the copy constructor, which hands this expression to
            // AttrExpression's copy constructor.
            return new BooleanGreaterThanOrEqual(this);
        }
    }

    private static class IntegerGreaterThanOrEqual extends GreaterThanOrEqualCompareTo<Long> {
        IntegerGreaterThanOrEqual(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            super(fieldIndex, convertOperand(operand, Long.class), source);
        }

        IntegerGreaterThanOrEqual(IntegerGreaterThanOrEqual impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new IntegerGreaterThanOrEqual(this);
        }
    }

    private static class RealGreaterThanOrEqual extends GreaterThanOrEqualCompareTo<Double> {
        RealGreaterThanOrEqual(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            super(fieldIndex, convertOperand(operand, Double.class), source);
        }

        RealGreaterThanOrEqual(RealGreaterThanOrEqual impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new RealGreaterThanOrEqual(this);
        }
    }

    private static class DateGreaterThanOrEqual extends GreaterThanOrEqualCompareTo<Date> {
        DateGreaterThanOrEqual(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            super(fieldIndex, convertOperand(operand, Date.class), source);
        }

        DateGreaterThanOrEqual(DateGreaterThanOrEqual impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new DateGreaterThanOrEqual(this);
        }
    }

    private static class StringGreaterThanOrEqual extends GreaterThanOrEqualCompareTo<String> {
        StringGreaterThanOrEqual(int fieldIndex, ValueOperand<String> operand,
                                 FileSource source) {
            // Text needs no conversion, so the value operand is passed on as it is.
            super(fieldIndex, operand, source);
        }

        StringGreaterThanOrEqual(StringGreaterThanOrEqual impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new StringGreaterThanOrEqual(this);
        }
    }
}
