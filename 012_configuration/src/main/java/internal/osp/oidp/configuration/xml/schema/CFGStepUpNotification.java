/*
 * Holds a notify flag and an optional user message for a StepUpNotification element, and turns
 * them back into XML. The flag is an attribute that defaults to false. The message is a child
 * element, parsed through CFGOUserMessage's factory, and may stay null throughout the object's
 * life. The copy constructor builds a new message, validate checks the message after the base
 * checks, and createElement appends it only when present. getEnabledUserMessage hands callers the
 * message only when it exists and is enabled.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOUserMessage;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;StepUpNotification&gt;.
 */
public class CFGStepUpNotification
        extends XMLBase
{
    private static final String TAG_NAME = "StepUpNotification";

    private static final String ATTR_NOTIFY = "notify";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_NOTIFY).defaultValue(false));

    private static final XMLBaseFactory<CFGStepUpNotification> FACTORY = new CFGFactoryBase<CFGStepUpNotification>(TAG_NAME)
    {
        @Override
        public CFGStepUpNotification newInstance(Element element)
        {
            return new CFGStepUpNotification(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGStepUpNotification> getFactory()
    {
        return FACTORY;
    }

    private boolean m_notify = false;
    /**
     * Null when parsing produced no message or none was set. Every method here checks for null
     * before using it.
     */
    private CFGOUserMessage m_userMessage;

    public CFGStepUpNotification()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGStepUpNotification(CFGStepUpNotification that)
    {
        super(that);
        m_notify = that.m_notify;
        // Builds a new CFGOUserMessage from the source's message rather than sharing the same
        // reference.
        m_userMessage = (null != that.m_userMessage) ? new CFGOUserMessage(that.m_userMessage) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGStepUpNotification(Element element)
    {
        super(element);
        m_notify = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_NOTIFY, false);
        // The child message is parsed through CFGOUserMessage's factory. A null result leaves the
        // field null.
        m_userMessage = newInstance(element, CFGOUserMessage.getFactory());
    }

    /**
     * Indicates the notify setting.
     */
    public boolean isNotify()
    {
        return m_notify;
    }

    /**
     * Sets the notify setting.
     */
    public void setNotify(boolean value)
    {
        m_notify = value;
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
     * Retrieves the message shown to the user, if it is enabled; <code>null</code> otherwise.
     */
    public CFGOUserMessage getEnabledUserMessage()
    {
        // Returns null both when no message is set and when it is disabled, so callers need only
        // one null check.
        return (null != getUserMessage() && getUserMessage().isEnabled()) ? getUserMessage() : null;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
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
        super.validate(messages);
        // The message is validated only when present, and always after the base class has run its
        // own checks.
        if (null != m_userMessage)
        {
            validate(messages, Collections.singleton(m_userMessage));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NOTIFY, isNotify(), false);
        // Appends the message only when present, which mirrors the null the element constructor
        // may leave.
        if (null != m_userMessage)
        {
            append(element, m_userMessage);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Notify", Boolean.valueOf(isNotify()), indent + 1);
        StringUtil.toString(sb, "User message", m_userMessage, indent + 1);
        return sb;
    }
}
