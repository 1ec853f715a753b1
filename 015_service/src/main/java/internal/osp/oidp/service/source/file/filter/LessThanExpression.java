/*
 * Builds "less than" filters on one file source field. The field's value type, read from its
 * definition, picks a boolean, integer, real, date or string variant, and each variant converts
 * the value string into that type when it is constructed. LessThanImpl supplies the strict search
 * index lookup and the "<" text. Ordered types share one compareTo-based retain test, and booleans
 * use their own ranking. copyOf in each variant rebuilds the expression through its copy
 * constructor.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource;
import internal.osp.oidp.service.source.file.FileSource;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.Date;

abstract class LessThanExpression implements FilterExpression {
    static FilterExpression newExpression(int fieldIndex, ValueOperand<String> operand,
                                          FileSource source) {
        // A null definition is raised as IllegalArgumentException so it meets the catch below,
        // which also takes any IllegalArgumentException from building a variant and returns an
        // EmptyExpression.
        CFGFileDataSource.CFGField field = source.getFieldDefinition(fieldIndex);

        try {
            if (field == null)
                throw new IllegalArgumentException();
            switch (field.getValueType()) {
            case BOOLEAN:
                return new BooleanLessThan(fieldIndex, operand, source);
            case INTEGER:
                return new IntegerLessThan(fieldIndex, operand, source);
            case REAL:
                return new RealLessThan(fieldIndex, operand, source);
            case DATE:
                return new DateLessThan(fieldIndex, operand, source);
            // Every value type other than the four listed is compared as text.
            default:
                return new StringLessThan(fieldIndex, operand, source);
            }
        } catch (IllegalArgumentException e) {
            return new EmptyExpression();
        }
    }

    private static abstract class LessThanImpl<T> extends AttrExpression<T> {
        protected LessThanImpl(int fieldIndex, ValueOperand<T> operand,
                               FileSource source) {
            super(fieldIndex, operand, source);
        }

        protected LessThanImpl(LessThanImpl<T> impl) {
            super(impl);
        }

        @Override
        protected Collection<? extends FileSourceEntry> executeOnIndex(T to) {
            // Looks up entries strictly below the typed value in the field's search index and
            // passes them through processSearchIndexResults.
            return processSearchIndexResults(getSearchIndex().lessThan(to));
        }

        @Override
        protected String getOperatorString() {
            return "<";
        }
    }

    private static abstract class LessThanCompareTo<T extends Comparable<T>>
            extends LessThanImpl<T> {
        protected LessThanCompareTo(int fieldIndex, ValueOperand<T> operand,
                                    FileSource source) {
            super(fieldIndex, operand, source);
        }

        protected LessThanCompareTo(LessThanCompareTo<T> impl) {
            super(impl);
        }

        @Override
        protected boolean retain(T fieldValue, T operand) {
            // A string field holding "apple" is kept against "banana" but dropped against "apple",
            // and a field with no value is never kept.
            return fieldValue != null && fieldValue.compareTo(operand) < 0;
        }
    }

    private static class BooleanLessThan extends LessThanImpl<Boolean> {
        BooleanLessThan(int fieldIndex, ValueOperand<String> operand,
                        FileSource source) {
            super(fieldIndex, convertOperand(operand, Boolean.class), source);
        }

        BooleanLessThan(BooleanLessThan impl) {
            super(impl);
        }

        @Override
        protected boolean retain(Boolean fieldValue, Boolean operand) {
            // Booleans are ordered through booleanToInt rather than through compareTo.
            return booleanToInt(fieldValue) < booleanToInt(operand);
        }

        @Override
        public FilterExpression copyOf() {
            return new BooleanLessThan(this);
        }
    }

    private static class IntegerLessThan extends LessThanCompareTo<Long> {
        IntegerLessThan(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            super(fieldIndex, convertOperand(operand, Long.class), source);
        }

        IntegerLessThan(IntegerLessThan impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new IntegerLessThan(this);
        }
    }

    private static class RealLessThan extends LessThanCompareTo<Double> {
        RealLessThan(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            super(fieldIndex, convertOperand(operand, Double.class), source);
        }

        RealLessThan(RealLessThan impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new RealLessThan(this);
        }
    }

    private static class DateLessThan extends LessThanCompareTo<Date> {
        DateLessThan(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            super(fieldIndex, convertOperand(operand, Date.class), source);
        }

        DateLessThan(DateLessThan impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new DateLessThan(this);
        }
    }

    private static class StringLessThan extends LessThanCompareTo<String> {
        StringLessThan(int fieldIndex, ValueOperand<String> operand, FileSource source) {
            // String fields take the value string as it is, with no conversion step.
            super(fieldIndex, operand, source);
        }

        StringLessThan(StringLessThan impl) {
            super(impl);
        }

        @Override
        public FilterExpression copyOf() {
            return new StringLessThan(this);
        }
    }
}
