/*
 * Compiles a parsed matching expression into a tree of filter expressions that run against a file
 * source. Each target attribute in that tree is addressed by a numeric field index. compile hands
 * the fragment to an Emitter, which builds each node by calling back into EmitterHandler: literals
 * and source attributes become untyped operands, target attributes are mapped and parsed into
 * field indexes, and each comparison picks a typed expression from the field's definition. The
 * handler and its inner TargetAttrOperand share the FileSource given to newInstance, and bad
 * operands or operators come back as ExpressionException.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.Emitter;
import internal.atlaslite.jcce.expressions.select.Expression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionFactory;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.ParsedPartialMatchOperand;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.file.FileSource;

import java.util.Collection;

public abstract class FileSourceFilterFactory {
    /**
     * This is the only way to get a factory, since the private constructor leaves FactoryImpl as
     * the sole subclass.
     */
    public static FileSourceFilterFactory newInstance(FileSource source) {
        return new FactoryImpl(source);
    }

    public abstract CompiledFileSourceFilter compile(MatchingExpression fragment,
                                                     AttrNameMapper nameMapper)
            throws ExpressionException;

    private final FileSource m_source;

    private FileSourceFilterFactory(FileSource source) {
        m_source = source;
    }

    protected FileSource getSource() {
        return m_source;
    }

    private static class FactoryImpl extends FileSourceFilterFactory {
        FactoryImpl(FileSource source) {
            super(source);
        }

        @Override
        public CompiledFileSourceFilter compile(MatchingExpression fragment,
                                                AttrNameMapper nameMapper)
                throws ExpressionException {
            // A new handler is made for each call, binding the source to this call's name mapper,
            // so compiles that use different mappers share no handler state.
            EmitterHandler handler = new EmitterHandler(getSource(), nameMapper);
            Emitter emitter = new Emitter(new NullSourceAttrValues(), handler);
            // The Emitter builds every node through the handler, and the root it returns must be a
            // FilterExpression for the cast below; a fragment whose top node is a bare operand
            // fails that cast with ClassCastException.
            Expression expr = emitter.emit(fragment);
            return new CompiledFileSourceFilter(fragment, (FilterExpression) expr, nameMapper);
        }
    }

    /**
     * Builds filter expressions in which the mapped target attribute names are
     * field indexes of the file source.
     */
    private static class EmitterHandler implements ExpressionFactory {
        private final FileSource m_source;
        private final AttrNameMapper m_targetNameMapper;

        EmitterHandler(FileSource source, AttrNameMapper targetNameMapper) {
            m_source = source;
            m_targetNameMapper = targetNameMapper;
        }

        protected FileSource getSource() {
            return m_source;
        }

        @Override
        public AttrNameMapper getTargetNameMapper() {
            return m_targetNameMapper;
        }

        @Override
        public Expression newLiteralOperand(String literal) throws ExpressionException {
            return new UntypedConstantOperand(literal);
        }

        @Override
        public Expression newSrcAttrOperand(String name, Collection<? extends String> aliases)
                throws ExpressionException {
            // The aliases are not used; the operand carries only the name.
            return new UntypedSourceAttrOperand(name);
        }

        @Override
        public Expression newDestAttrOperand(String name) throws ExpressionException {
            // The mapped name must be a field index in text form, so an attribute mapped to "2"
            // becomes field index 2. A name that does not parse, or an index with no field
            // definition, makes TargetAttrOperand throw ExpressionException.
            name = getTargetNameMapper().map(name);
            return new TargetAttrOperand(name);
        }

        @Override
        public Expression newPartialMatchOperand(ParsedPartialMatchOperand operand)
                throws ExpressionException {
            return new PartialMatchExpression.LikeOperand(operand);
        }

        @Override
        public Expression newUnaryExpression(Operator operator, Expression operand)
                throws ExpressionException {
            // Only NOT and NOT_NULL are handled; any other unary operator falls through to an
            // IllegalArgumentException rather than an ExpressionException.
            switch (operator) {
            case NOT:
                return new NotExpression(toFilterExpression(operator, operand));
            case NOT_NULL:
                // NOT_NULL needs its operand to be a target attribute, because the expression it
                // builds works on a field index.
                int fieldIndex = getFieldIndex(operand);
                if (fieldIndex == -1)
                    throw new ExpressionException("Missing target attribute name for " + operator);
                return new NotNullExpression(fieldIndex, getSource());
            }
            throw new IllegalArgumentException("Bad operator");
        }

        @Override
        public Expression newBinaryExpression(Expression leftOperand, Operator operator,
                                              Expression rightOperand)
                throws ExpressionException {
            // AND and OR join two filters that are already built; every other operator is treated
            // as a comparison between one field and one value.
            switch (operator) {
            case AND:
                return new AndExpression(toFilterExpression(operator, leftOperand),
                                         toFilterExpression(operator, rightOperand));
            case OR:
                return new OrExpression(toFilterExpression(operator, leftOperand),
                                        toFilterExpression(operator, rightOperand));
            }

            ValueOperand<String> rightValueOperand;

            // A comparison needs a target attribute on at least one side, and the other side
            // supplies the value.
            int fieldIndex = getFieldIndex(leftOperand);
            if (fieldIndex == -1) {
                // The target attribute is on the right instead of the left
                fieldIndex = getFieldIndex(rightOperand);
                if (fieldIndex == -1)
                    throw new ExpressionException("Missing attribute name for " + operator);
                // Swapping the sides keeps the meaning by mirroring the operator. For example, "5
                // < attr" becomes "attr > 5": LESS_THAN turns into GREATER_THAN, the field comes
                // from the right and the value from the left.
                operator = invertBinary(operator);
                rightValueOperand = toValueOperand(operator, leftOperand);
            } else {
                rightValueOperand = toValueOperand(operator, rightOperand);
            }

            // Each comparison factory picks a typed variant from the field's definition, and that
            // variant converts the value string to the field's type.
            switch (operator) {
            case EQUAL:
                return EqualExpression.newExpression(fieldIndex, rightValueOperand, getSource());
            case LESS_THAN:
                return LessThanExpression.newExpression(fieldIndex, rightValueOperand, getSource());
            case LESS_THAN_OR_EQUAL:
                return LessThanOrEqualExpression.newExpression(fieldIndex, rightValueOperand,
                                                               getSource());
            case GREATER_THAN:
                return GreaterThanExpression.newExpression(fieldIndex, rightValueOperand,
                                                           getSource());
            case GREATER_THAN_OR_EQUAL:
                return GreaterThanOrEqualExpression.newExpression(fieldIndex, rightValueOperand,
                                                                  getSource());
            // The value must be the LikeOperand that newPartialMatchOperand builds; any other
            // value operand fails the cast and is reported as an invalid operand.
            case PARTIAL_MATCH:
                try {
                    return new PartialMatchExpression(fieldIndex,
                                                      (PartialMatchExpression.LikeOperand) rightValueOperand,
                                                      getSource());
                } catch (ClassCastException e) {
                    throw new ExpressionException("Invalid operand for " + operator);
                }
            }

            // This is reached for operators that have no comparison case; when the sides were
            // swapped, the message names the mirrored operator.
            throw new ExpressionException("Invalid operator " + operator);
        }

        /**
         * Returns the operator that keeps a comparison true when its two operands trade places.
         * Symmetric operators come back unchanged, and any operator not listed throws.
         */
        private Operator invertBinary(Operator operator) throws ExpressionException {
            switch (operator) {
            case EQUAL:
            case PARTIAL_MATCH: // Not toggleable
                return operator;
            case AND:
                return Operator.OR;
            case OR:
                return Operator.AND;
            case GREATER_THAN:
                return Operator.LESS_THAN;
            case GREATER_THAN_OR_EQUAL:
                return Operator.LESS_THAN_OR_EQUAL;
            case LESS_THAN:
                return Operator.GREATER_THAN;
            case LESS_THAN_OR_EQUAL:
                return Operator.GREATER_THAN_OR_EQUAL;
            default:
                throw new ExpressionException(operator + "operator not implemented");
            }
        }

        /**
         * Returns -1 for an operand that is not a target attribute; callers test for it to find
         * which side holds the field.
         */
        private int getFieldIndex(Expression operandExpression) {
            if (operandExpression instanceof TargetAttrOperand) {
                TargetAttrOperand operand = (TargetAttrOperand) operandExpression;
                return operand.getFieldIndex();
            }
            return -1;
        }

        /**
         * The cast checks only that the operand is a ValueOperand, because its String type
         * argument is erased at run time.
         */
        private ValueOperand<String> toValueOperand(Operator operator, Expression operand)
                throws ExpressionException {
            try {
                return (ValueOperand<String>) operand;
            } catch (ClassCastException e) {
                throw new ExpressionException("Invalid operand for " + operator + ": " + operand);
            }
        }

        /**
         * A failed cast becomes an ExpressionException that names the operator and the offending
         * operand, so a literal placed directly under AND is reported as a parse error.
         */
        private FilterExpression toFilterExpression(Operator operator, Expression operand)
                throws ExpressionException {
            try {
                return (FilterExpression) operand;
            } catch (ClassCastException e) {
                throw new ExpressionException("Invalid operand for " + operator + ": " + operand);
            }
        }

        /**
         * As an inner class, this operand reads the enclosing handler's file source through
         * getSource, and it checks its index once, when it is built.
         */
        private class TargetAttrOperand implements FilterOperand {
            private final int m_fieldIndex;

            TargetAttrOperand(String targetName) throws ExpressionException {
                try {
                    int index = Integer.parseInt(targetName);
                    // A number that parses but has no field definition in the source is rejected
                    // here, before any expression can use it.
                    if (getSource().getFieldDefinition(index) == null)
                        throw new ExpressionException("Invalid field index " + index);

                    m_fieldIndex = index;
                } catch (NumberFormatException e) {
                    // A NumberFormatException from parsing is wrapped, so callers see only
                    // ExpressionException.
                    throw new ExpressionException("Invalid target attribute name " + targetName, e);
                }
            }

            public int getFieldIndex() {
                return m_fieldIndex;
            }

            @Override
            public StringBuilder buildString(StringBuilder sb, int indentLevel) {
                // Writes the simple class name, then the field index one indent level deeper.
                StringUtil.toStringSimpleClass(sb, this, indentLevel);
                StringUtil.toString(sb, "Field index", getFieldIndex(), indentLevel + 1);
                return sb;
            }

            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder();
                buildString(sb, 0);
                return sb.toString();
            }
        }
    }
}
