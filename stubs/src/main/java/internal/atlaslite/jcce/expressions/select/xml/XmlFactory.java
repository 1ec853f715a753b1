// Replaces outside code: the XML form of select expressions of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.xml;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.tree.ExpLogicalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpOperand;
import internal.atlaslite.jcce.expressions.select.tree.ExpRelationalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpUnaryNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpValueOperand;
import internal.atlaslite.jcce.expressions.select.tree.TreeExpression;
import internal.atlaslite.jcce.expressions.select.tree.TreeFactory;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes select expressions as XML. An element that holds an expression has one child
 * <code>Expression</code> with one condition:
 * <ul>
 * <li><code>And</code>, <code>Or</code>: two or more conditions;</li>
 * <li><code>Not</code>: one condition;</li>
 * <li><code>NotNull</code>: one operand;</li>
 * <li><code>Equal</code>, <code>LessThan</code>, <code>LessThanOrEqual</code>,
 * <code>GreaterThan</code>, <code>GreaterThanOrEqual</code>, <code>PartialMatch</code>: two
 * operands.</li>
 * </ul>
 * Operands are <code>&lt;Source name="..."/&gt;</code> (an attribute of the requester),
 * <code>&lt;Target name="..."/&gt;</code> (an attribute of the selected object) and
 * <code>&lt;Value&gt;text&lt;/Value&gt;</code> (a constant; for PartialMatch a pattern with '*'
 * and '?'). All elements are in the namespace of the factory.
 */
public class XmlFactory
{
    public static final String TAG_EXPRESSION = "Expression";
    private static final String TAG_SOURCE = "Source";
    private static final String TAG_TARGET = "Target";
    private static final String TAG_VALUE = "Value";
    private static final String ATTR_NAME = "name";

    private static final Operator[] OPERATORS = {
        Operator.AND, Operator.OR, Operator.NOT, Operator.NOT_NULL, Operator.EQUAL, Operator.LESS_THAN,
        Operator.LESS_THAN_OR_EQUAL, Operator.GREATER_THAN, Operator.GREATER_THAN_OR_EQUAL, Operator.PARTIAL_MATCH };
    private static final String[] OPERATOR_TAGS = {
        "And", "Or", "Not", "NotNull", "Equal", "LessThan",
        "LessThanOrEqual", "GreaterThan", "GreaterThanOrEqual", "PartialMatch" };

    private final Namespace m_namespace;
    private final TreeFactory<MatchingExpression> m_factory = TreeFactory.newMatchingInstance();

    private XmlFactory(Namespace namespace)
    {
        m_namespace = namespace;
    }

    /** A factory of expressions whose elements are in the namespace. */
    public static XmlFactory newGeneralInstance(Namespace namespace)
    {
        return new XmlFactory(namespace);
    }

    /**
     * The expression held by the element's <code>Expression</code> child, or null when it has none.
     */
    public SelectExpression fromXml(Element parent) throws ExpressionParseException
    {
        Element expression = XMLUtil.getChildElementNS(parent, m_namespace, TAG_EXPRESSION);
        if (expression == null)
        {
            return null;
        }
        List<Element> children = listOf(XMLUtil.getChildElements(expression));
        if (children.size() != 1)
        {
            throw new ExpressionParseException("An " + TAG_EXPRESSION + " element must hold exactly one condition");
        }
        return m_factory.fromTree(readNode(children.get(0)));
    }

    /** The <code>Expression</code> element of the expression (not attached to the document). */
    public Element toXml(Document document, SelectExpression expression) throws ExpressionException
    {
        if (!(expression instanceof TreeExpression))
        {
            throw new ExpressionException("Cannot write expression " + expression + " as XML");
        }
        Element element = XMLUtil.createElementNS(document, m_namespace, TAG_EXPRESSION);
        writeNode(element, ((TreeExpression) expression).getRoot());
        return element;
    }

    /** Adds the rule for the <code>Expression</code> child (at most one). */
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
    {
        items.add(new ElementDefStaticChild(TAG_EXPRESSION, m_namespace, Cardinality.ZEROORONE));
        return items;
    }

    /**
     * Reports the parts of the expression that cannot be evaluated: comparisons without an
     * attribute, partial matches without a pattern, NOT_NULL of a constant.
     */
    public void validate(ValidationMessages messages, SelectExpression expression)
    {
        if (!(expression instanceof TreeExpression))
        {
            messages.addError("Unsupported expression: " + expression);
            return;
        }
        validate(messages, ((TreeExpression) expression).getRoot());
    }

    private void validate(ValidationMessages messages, ExpNode node)
    {
        if (node instanceof ExpLogicalNode)
        {
            ExpLogicalNode logical = (ExpLogicalNode) node;
            if (logical.getChildren().size() < 2)
            {
                messages.addWarning("Expression " + logical.getOperator() + " with fewer than two conditions: " + logical);
            }
            for (ExpNode child : logical.getChildren())
            {
                validate(messages, child);
            }
        }
        else if (node instanceof ExpUnaryNode)
        {
            ExpUnaryNode unary = (ExpUnaryNode) node;
            if ((unary.getOperator() == Operator.NOT_NULL)
                    && (!(unary.getOperand() instanceof ExpValueOperand) || ((ExpValueOperand) unary.getOperand()).isConstant()))
            {
                messages.addError("NOTNULL needs an attribute: " + unary);
            }
            else if (unary.getOperator() == Operator.NOT)
            {
                validate(messages, unary.getOperand());
            }
        }
        else if (node instanceof ExpRelationalNode)
        {
            ExpRelationalNode relational = (ExpRelationalNode) node;
            if (!(relational.getLeft() instanceof ExpValueOperand) || !(relational.getRight() instanceof ExpValueOperand))
            {
                messages.addError("A comparison must compare two operands: " + relational);
            }
            else if (((ExpValueOperand) relational.getLeft()).isConstant() && ((ExpValueOperand) relational.getRight()).isConstant())
            {
                messages.addError("A comparison needs an attribute: " + relational);
            }
        }
        else
        {
            messages.addError("Not a condition: " + node);
        }
    }

    private ExpOperand readNode(Element element) throws ExpressionParseException
    {
        String tag = element.getLocalName();
        if (TAG_SOURCE.equals(tag) || TAG_TARGET.equals(tag))
        {
            String name = element.getAttribute(ATTR_NAME);
            if (name.isEmpty())
            {
                throw new ExpressionParseException("Missing attribute name in " + tag);
            }
            return TAG_SOURCE.equals(tag) ? m_factory.newSourceAttrOperand(name) : m_factory.newTargetAttrOperand(name);
        }
        if (TAG_VALUE.equals(tag))
        {
            return m_factory.newConstantOperand(element.getTextContent());
        }
        Operator operator = null;
        for (int i = 0; i < OPERATOR_TAGS.length; ++i)
        {
            if (OPERATOR_TAGS[i].equals(tag))
            {
                operator = OPERATORS[i];
            }
        }
        if (operator == null)
        {
            throw new ExpressionParseException("Unknown expression element " + tag);
        }
        List<Element> children = listOf(XMLUtil.getChildElements(element));
        switch (operator)
        {
            case AND:
            case OR:
                if (children.isEmpty())
                {
                    throw new ExpressionParseException(tag + " must hold conditions");
                }
                ExpLogicalNode node = m_factory.newLogicalNode(operator);
                for (Element child : children)
                {
                    node.appendChild(readNode(child));
                }
                return node;
            case NOT:
            case NOT_NULL:
                if (children.size() != 1)
                {
                    throw new ExpressionParseException(tag + " must hold exactly one element");
                }
                return (ExpOperand) m_factory.newUnaryOperandNode(operator, readNode(children.get(0)));
            default:
                if (children.size() != 2)
                {
                    throw new ExpressionParseException(tag + " must hold exactly two operands");
                }
                return (ExpOperand) m_factory.newRelationalNode(readNode(children.get(0)), operator, readNode(children.get(1)));
        }
    }

    private void writeNode(Element parent, ExpNode node) throws ExpressionException
    {
        if (node instanceof ExpValueOperand)
        {
            ExpValueOperand operand = (ExpValueOperand) node;
            if (operand.isConstant())
            {
                XMLUtil.appendChildNS(parent, m_namespace, TAG_VALUE).setTextContent(operand.getValue());
            }
            else
            {
                XMLUtil.appendChildNS(parent, m_namespace, operand.isSourceAttr() ? TAG_SOURCE : TAG_TARGET).setAttribute(ATTR_NAME, operand.getValue());
            }
        }
        else if (node instanceof ExpLogicalNode)
        {
            Element element = XMLUtil.appendChildNS(parent, m_namespace, tagOf(((ExpLogicalNode) node).getOperator()));
            for (ExpNode child : ((ExpLogicalNode) node).getChildren())
            {
                writeNode(element, child);
            }
        }
        else if (node instanceof ExpUnaryNode)
        {
            Element element = XMLUtil.appendChildNS(parent, m_namespace, tagOf(((ExpUnaryNode) node).getOperator()));
            writeNode(element, ((ExpUnaryNode) node).getOperand());
        }
        else if (node instanceof ExpRelationalNode)
        {
            ExpRelationalNode relational = (ExpRelationalNode) node;
            Element element = XMLUtil.appendChildNS(parent, m_namespace, tagOf(relational.getOperator()));
            writeNode(element, relational.getLeft());
            writeNode(element, relational.getRight());
        }
        else
        {
            throw new ExpressionException("Cannot write expression part " + node);
        }
    }

    private static String tagOf(Operator operator)
    {
        for (int i = 0; i < OPERATORS.length; ++i)
        {
            if (OPERATORS[i] == operator)
            {
                return OPERATOR_TAGS[i];
            }
        }
        throw new IllegalArgumentException("No element for operator " + operator);
    }

    private static List<Element> listOf(Collection<Element> elements)
    {
        return new ArrayList<Element>(elements);
    }
}
