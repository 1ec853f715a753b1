/*
 * Holds the configuration of a principal validator whose runtime class is named by getJavaClass.
 * Beyond the inherited state, it has an optional expression and optional user and log message
 * children, and no attributes of its own. Instances are built from an id and display name, copied
 * from another instance, or parsed from an element by the static factory. Any SelectExpression is
 * kept, not only matching ones. Parse errors become construction messages, while a failure to
 * write the expression throws XmlCreationException.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.framework.configuration.schema.base.CFGOLogMessage;
import internal.osp.framework.configuration.schema.base.CFGOUserMessage;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;PrincipalValidator&gt;.
 */
public class CFGPrincipalValidator
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "PrincipalValidator";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.PrincipalValidator";


    /**
     * Empty, so getValidationItems contributes nothing beyond the inherited items. A new attribute
     * would need its definition added here.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection();

    /**
     * An anonymous factory bound to TAG_NAME. It is the only path from outside to the private
     * element constructor.
     */
    private static final XMLBaseFactory<CFGPrincipalValidator> FACTORY = new CFGFactoryBase<CFGPrincipalValidator>(TAG_NAME)
    {
        @Override
        public CFGPrincipalValidator newInstance(Element element)
        {
            return new CFGPrincipalValidator(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGPrincipalValidator> getFactory()
    {
        return FACTORY;
    }

    /**
     * Any SelectExpression may be stored here. It is null when parsing failed or nothing was set.
     */
    private SelectExpression m_expression;
    private CFGOUserMessage m_userMessage;
    private CFGOLogMessage m_logMessage;

    public CFGPrincipalValidator(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGPrincipalValidator(CFGPrincipalValidator that)
    {
        super(that);
        // The expression is duplicated with copyOf, and each message goes through its copy
        // constructor. Null fields stay null in the copy.
        m_expression = (null != that.m_expression) ? that.m_expression.copyOf() : null;
        m_userMessage = (null != that.m_userMessage) ? new CFGOUserMessage(that.m_userMessage) : null;
        m_logMessage = (null != that.m_logMessage) ? new CFGOLogMessage(that.m_logMessage) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGPrincipalValidator(Element element)
    {
        super(element, Collections.emptyList());
        try
        {
            // The parser is given this element itself. On a parse failure the field stays null and
            // the error is kept as a construction message, so the message children are still read.
            m_expression = XmlFactory.newGeneralInstance(getNamespace()).fromXml(element);
        }
        catch (ExpressionParseException exception)
        {
            getConstructionMessages().addConstructionMessage(exception);
        }
        // Each message child is read through its own factory. validate, createElement and the
        // getEnabled methods treat a null result as absent.
        m_userMessage = newInstance(element, CFGOUserMessage.getFactory());
        m_logMessage = newInstance(element, CFGOLogMessage.getFactory());
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the expression the principal must satisfy (the &lt;Expression&gt; child).
     */
    public SelectExpression getExpression()
    {
        return m_expression;
    }

    /**
     * Sets the expression setting.
     */
    public void setExpression(SelectExpression value)
    {
        m_expression = value;
    }

    /**
     * Retrieves the user message setting.
     */
    public CFGOUserMessage getUserMessage()
    {
        return m_userMessage;
    }

    /**
     * Sets the user message setting.
     */
    public void setUserMessage(CFGOUserMessage value)
    {
        m_userMessage = value;
    }

    /**
     * Retrieves the log message setting.
     */
    public CFGOLogMessage getLogMessage()
    {
        return m_logMessage;
    }

    /**
     * Sets the log message setting.
     */
    public void setLogMessage(CFGOLogMessage value)
    {
        m_logMessage = value;
    }

    public CFGOUserMessage getEnabledUserMessage()
    {
        // Returns the user message only when it exists and isEnabled is true. A caller gets null
        // both for a missing message and for a disabled one, so it cannot tell those cases apart.
        return (null != getUserMessage() && getUserMessage().isEnabled()) ? getUserMessage() : null;
    }

    public CFGOLogMessage getEnabledLogMessage()
    {
        // The same rule as getEnabledUserMessage: a missing or disabled log message both give
        // null.
        return (null != getLogMessage() && getLogMessage().isEnabled()) ? getLogMessage() : null;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // VALIDATION_ITEMS is empty, so a non-null result holds only the inherited items.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // Inherited checks run first, and then each message that is present is validated on its
        // own.
        super.validate(messages);
        if (null != m_userMessage)
        {
            validate(messages, Collections.singleton(m_userMessage));
        }
        if (null != m_logMessage)
        {
            validate(messages, Collections.singleton(m_logMessage));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Children are appended in the order expression, user message, log message. An expression
        // that cannot be written stops the write with XmlCreationException before either message
        // is added.
        if (null != m_expression)
        {
            try
            {
                element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_expression));
            }
            catch (ExpressionException exception)
            {
                throw new XmlCreationException("Error creating expression XML representation", exception);
            }
        }
        if (null != m_userMessage)
        {
            append(element, m_userMessage);
        }
        if (null != m_logMessage)
        {
            append(element, m_logMessage);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // The nested settings are indented one level below the superclass output, and null values
        // are passed through as they are.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Expression", getExpression(), indent + 1);
        StringUtil.toString(sb, "User message", m_userMessage, indent + 1);
        StringUtil.toString(sb, "Log message", m_logMessage, indent + 1);
        return sb;
    }
}
