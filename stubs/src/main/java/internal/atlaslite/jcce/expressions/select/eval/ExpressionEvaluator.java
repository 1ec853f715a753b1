// Replaces outside code: the expression evaluator of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval;

import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.ParsedPartialMatchOperand;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.eval.convert.BigIntegerConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.expressions.select.eval.convert.NumberConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.TimeOfDayToNumber;
import internal.atlaslite.jcce.expressions.select.tree.ExpLogicalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpOperand;
import internal.atlaslite.jcce.expressions.select.tree.ExpRelationalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpUnaryNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpValueOperand;
import internal.atlaslite.jcce.expressions.select.tree.TreeExpression;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Evaluates a select expression: source attributes are read from a source object and target
 * attributes from each object of a target; {@link #match} gives the target objects for which the
 * expression is true.
 * <p>
 * A comparison is true when any value of its left side compares as asked with any value of its
 * right side. It compares numbers when an attribute operand is a NUMBER (or BIG_INTEGER) in its
 * schema, constants being converted with that attribute's converter, and strings ignoring case
 * otherwise. A partial match compares strings with a pattern of '*' and '?'. NOT_NULL is true
 * when its operand has a value.
 */
public class ExpressionEvaluator
{
    /** A schema in which every attribute is a string. */
    public static final EvaluationSchema DEFAULT_SCHEMA = new AbstractEvaluationSchema()
    {
        @Override
        public ValueType getValueType(String attrName)
        {
            return ValueType.STRING;
        }
    };

    private static final NumberConverter NUMBER_CONVERTER = NumberConverter.CONVERTER;
    private static final BigIntegerConverter BIG_INTEGER_CONVERTER = BigIntegerConverter.BIG_INTEGER_CONVERTER;

    private final SelectExpression m_expression;
    private final ExpNode m_root;
    private final EvaluationSchema m_sourceSchema;
    private final EvaluationSchema m_targetSchema;

    /**
     * @param expression The expression (built by this library's builder, tree factory or XML factory).
     * @param sourceSchema The types of the source attributes.
     * @param targetSchema The types of the target attributes.
     */
    public ExpressionEvaluator(SelectExpression expression, EvaluationSchema sourceSchema, EvaluationSchema targetSchema)
    {
        if (!(expression instanceof TreeExpression))
        {
            throw new IllegalArgumentException("Cannot evaluate expression " + expression);
        }
        m_expression = expression;
        m_root = ((TreeExpression) expression).getRoot();
        m_sourceSchema = (sourceSchema != null) ? sourceSchema : DEFAULT_SCHEMA;
        m_targetSchema = (targetSchema != null) ? targetSchema : DEFAULT_SCHEMA;
    }

    public SelectExpression getExpression()
    {
        return m_expression;
    }

    /**
     * The objects of the target for which the expression is true, in the target's order.
     *
     * @throws MissingValueException when an object cannot supply an attribute.
     * @throws ExpressionEvaluationException when a constant cannot be read as the type it is compared with.
     */
    public <T extends EvaluationObject> Collection<? extends T> match(EvaluationObject source, EvaluationTarget<T> target)
            throws ExpressionEvaluationException
    {
        List<T> result = new ArrayList<T>();
        Collection<? extends T> objects = target.getObjects();
        if (objects != null)
        {
            for (T object : objects)
            {
                if (evaluate(m_root, source, object))
                {
                    result.add(object);
                }
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return m_expression.toString();
    }

    private boolean evaluate(ExpNode node, EvaluationObject source, EvaluationObject target) throws ExpressionEvaluationException
    {
        if (node instanceof ExpLogicalNode)
        {
            ExpLogicalNode logical = (ExpLogicalNode) node;
            boolean and = logical.getOperator() == Operator.AND;
            for (ExpNode child : logical.getChildren())
            {
                if (evaluate(child, source, target) != and)
                {
                    return !and;
                }
            }
            return and;
        }
        if (node instanceof ExpUnaryNode)
        {
            ExpUnaryNode unary = (ExpUnaryNode) node;
            if (unary.getOperator() == Operator.NOT)
            {
                return !evaluate(unary.getOperand(), source, target);
            }
            if (unary.getOperand() instanceof ExpValueOperand)
            {
                return !strings((ExpValueOperand) unary.getOperand(), source, target).isEmpty();
            }
            return evaluate(unary.getOperand(), source, target);
        }
        if (node instanceof ExpRelationalNode)
        {
            return compare((ExpRelationalNode) node, source, target);
        }
        if ((node instanceof ExpValueOperand) && ((ExpValueOperand) node).isConstant())
        {
            return Boolean.parseBoolean(((ExpValueOperand) node).getValue());
        }
        throw new ExpressionEvaluationException("Not a condition: " + node);
    }

    private boolean compare(ExpRelationalNode node, EvaluationObject source, EvaluationObject target) throws ExpressionEvaluationException
    {
        Operator operator = node.getOperator();
        ExpValueOperand left = toValueOperand(node.getLeft());
        ExpValueOperand right = toValueOperand(node.getRight());
        if (operator == Operator.PARTIAL_MATCH)
        {
            // The pattern is the constant side; with two attributes, the right side's values.
            ExpValueOperand patternSide = left.isConstant() && !right.isConstant() ? left : right;
            ExpValueOperand valueSide = (patternSide == left) ? right : left;
            for (String pattern : strings(patternSide, source, target))
            {
                ParsedPartialMatchOperand parsed = new ParsedPartialMatchOperand(pattern);
                for (String value : strings(valueSide, source, target))
                {
                    if (parsed.matches(value))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        EvaluationSchema.ValueType type = typeOf(left, right);
        if (type == EvaluationSchema.ValueType.NUMBER)
        {
            Collection<? extends Long> lv = numbers(left, right, source, target);
            Collection<? extends Long> rv = numbers(right, left, source, target);
            for (Long l : lv)
            {
                for (Long r : rv)
                {
                    if (holds(operator, Long.compare(l, r)))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        if (type == EvaluationSchema.ValueType.BIG_INTEGER)
        {
            Collection<? extends BigInteger> lv = bigIntegers(left, right, source, target);
            Collection<? extends BigInteger> rv = bigIntegers(right, left, source, target);
            for (BigInteger l : lv)
            {
                for (BigInteger r : rv)
                {
                    if (holds(operator, l.compareTo(r)))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        Collection<? extends String> lv = strings(left, source, target);
        Collection<? extends String> rv = strings(right, source, target);
        for (String l : lv)
        {
            for (String r : rv)
            {
                if (holds(operator, l.compareToIgnoreCase(r)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean holds(Operator operator, int comparison)
    {
        switch (operator)
        {
            case EQUAL:
                return comparison == 0;
            case LESS_THAN:
                return comparison < 0;
            case LESS_THAN_OR_EQUAL:
                return comparison <= 0;
            case GREATER_THAN:
                return comparison > 0;
            case GREATER_THAN_OR_EQUAL:
                return comparison >= 0;
            default:
                return false;
        }
    }

    private static ExpValueOperand toValueOperand(ExpOperand operand) throws ExpressionEvaluationException
    {
        if (operand instanceof ExpValueOperand)
        {
            return (ExpValueOperand) operand;
        }
        throw new ExpressionEvaluationException("A comparison needs a constant or attribute operand: " + operand);
    }

    private EvaluationSchema.ValueType typeOf(ExpValueOperand left, ExpValueOperand right)
    {
        EvaluationSchema.ValueType l = typeOf(left);
        EvaluationSchema.ValueType r = typeOf(right);
        if ((l == EvaluationSchema.ValueType.BIG_INTEGER) || (r == EvaluationSchema.ValueType.BIG_INTEGER))
        {
            return EvaluationSchema.ValueType.BIG_INTEGER;
        }
        if ((l == EvaluationSchema.ValueType.NUMBER) || (r == EvaluationSchema.ValueType.NUMBER))
        {
            return EvaluationSchema.ValueType.NUMBER;
        }
        return EvaluationSchema.ValueType.STRING;
    }

    private EvaluationSchema.ValueType typeOf(ExpValueOperand operand)
    {
        if (operand.isConstant())
        {
            return null;
        }
        EvaluationSchema.ValueType type = schemaOf(operand).getValueType(operand.getValue());
        return (type != null) ? type : EvaluationSchema.ValueType.STRING;
    }

    private EvaluationSchema schemaOf(ExpValueOperand operand)
    {
        return operand.isSourceAttr() ? m_sourceSchema : m_targetSchema;
    }

    private static EvaluationObject objectOf(ExpValueOperand operand, EvaluationObject source, EvaluationObject target)
    {
        return operand.isSourceAttr() ? source : target;
    }

    private static <V> Collection<? extends V> checked(Collection<? extends V> values, ExpValueOperand operand) throws MissingValueException
    {
        if (values == null)
        {
            throw new MissingValueException("No value available for " + operand);
        }
        return values;
    }

    private static Collection<? extends String> strings(ExpValueOperand operand, EvaluationObject source, EvaluationObject target)
            throws MissingValueException
    {
        if (operand.isConstant())
        {
            return Collections.singleton(operand.getValue());
        }
        return checked(objectOf(operand, source, target).getStringValue(operand.getValue()), operand);
    }

    private Collection<? extends Long> numbers(ExpValueOperand operand, ExpValueOperand other, EvaluationObject source, EvaluationObject target)
            throws ExpressionEvaluationException
    {
        if (!operand.isConstant())
        {
            EvaluationSchema.ValueType type = typeOf(operand);
            if (type == EvaluationSchema.ValueType.NUMBER)
            {
                return checked(objectOf(operand, source, target).getNumberValue(operand.getValue()), operand);
            }
            // A string attribute compared with a number: read its values as decimal numbers.
            List<Long> values = new ArrayList<Long>();
            for (String value : strings(operand, source, target))
            {
                Long number = NUMBER_CONVERTER.convert(value);
                if (number != null)
                {
                    values.add(number);
                }
            }
            return values;
        }
        Long value = null;
        ValueConverter<Long> converter = other.isConstant() ? null : schemaOf(other).getNumberConverter(other.getValue());
        if (converter != null)
        {
            value = converter.convert(operand.getValue());
        }
        if (value == null)
        {
            value = NUMBER_CONVERTER.convert(operand.getValue());
        }
        if (value == null)
        {
            value = TimeOfDayToNumber.TIME_OF_DAY_TO_NUMBER.convert(operand.getValue());
        }
        if (value == null)
        {
            value = DateTimeToNumber.DATE_TIME_CONVERTER.convert(operand.getValue());
        }
        if (value == null)
        {
            throw new ExpressionEvaluationException("The value '" + operand.getValue() + "' compared with " + other + " is not a number");
        }
        return Collections.singleton(value);
    }

    private Collection<? extends BigInteger> bigIntegers(ExpValueOperand operand, ExpValueOperand other, EvaluationObject source, EvaluationObject target)
            throws ExpressionEvaluationException
    {
        if (!operand.isConstant())
        {
            EvaluationSchema.ValueType type = typeOf(operand);
            if (type == EvaluationSchema.ValueType.BIG_INTEGER)
            {
                return checked(objectOf(operand, source, target).getBigIntegerValue(operand.getValue()), operand);
            }
            if (type == EvaluationSchema.ValueType.NUMBER)
            {
                List<BigInteger> values = new ArrayList<BigInteger>();
                for (Long number : checked(objectOf(operand, source, target).getNumberValue(operand.getValue()), operand))
                {
                    values.add(BigInteger.valueOf(number));
                }
                return values;
            }
            List<BigInteger> values = new ArrayList<BigInteger>();
            for (String value : strings(operand, source, target))
            {
                BigInteger number = BIG_INTEGER_CONVERTER.convert(value);
                if (number != null)
                {
                    values.add(number);
                }
            }
            return values;
        }
        BigInteger value = null;
        ValueConverter<BigInteger> converter = other.isConstant() ? null : schemaOf(other).getBigIntegerConverter(other.getValue());
        if (converter != null)
        {
            value = converter.convert(operand.getValue());
        }
        if (value == null)
        {
            value = BIG_INTEGER_CONVERTER.convert(operand.getValue());
        }
        if (value == null)
        {
            throw new ExpressionEvaluationException("The value '" + operand.getValue() + "' compared with " + other + " is not an integer");
        }
        return Collections.singleton(value);
    }
}
