/*
 * Holds one Protocol element: a name attribute plus at most one NameIdentifierFormat child and one
 * NameIdentifierValue child. The private element constructor reads the name and asks each child's
 * factory for an instance. Every later step checks a child for null before using it, and treats
 * null as an absent child; this covers validation, element writing and string building. The copy
 * constructor copies children deeply, while the setters store the given objects as they are.
 * CFGSecurityTokenModifiers keeps a list of these and finds one by its name, ignoring case.
 */
package internal.osp.oidp.configuration.xml.schema.securitytoken.override;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Overrides of the security token issued by one protocol.
 */
public class CFGProtocol
        extends XMLBase
{
    private static final String TAG_NAME = "Protocol";

    private static final String ATTR_NAME = "name";

    /**
     * Only the name attribute is declared here; the two children are checked by validate instead.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_NAME));

    private static final XMLBaseFactory<CFGProtocol> FACTORY = new CFGFactoryBase<CFGProtocol>(TAG_NAME)
    {
        @Override
        public CFGProtocol newInstance(Element element)
        {
            return new CFGProtocol(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGProtocol> getFactory()
    {
        return FACTORY;
    }

    private String m_name;
    private CFGNameIdentifierFormat m_nameIdentifierFormat;
    private CFGNameIdentifierValue m_nameIdentifierValue;

    public CFGProtocol()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGProtocol(CFGProtocol that)
    {
        super(that);
        m_name = that.m_name;
        // Children are duplicated through their own copy constructors, so editing the copy's
        // children leaves the original untouched; a null child stays null.
        m_nameIdentifierFormat = (null != that.m_nameIdentifierFormat) ? new CFGNameIdentifierFormat(that.m_nameIdentifierFormat) : null;
        m_nameIdentifierValue = (null != that.m_nameIdentifierValue) ? new CFGNameIdentifierValue(that.m_nameIdentifierValue) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGProtocol(Element element)
    {
        super(element);
        m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        // A null result from newInstance is what the null checks in validate, createElement and
        // buildString read as a missing child.
        m_nameIdentifierFormat = newInstance(element, CFGNameIdentifierFormat.getFactory());
        m_nameIdentifierValue = newInstance(element, CFGNameIdentifierValue.getFactory());
    }

    /**
     * Retrieves the name setting.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Sets the name setting.
     */
    public void setName(String value)
    {
        m_name = value;
    }

    /**
     * Retrieves the name identifier format setting.
     */
    public CFGNameIdentifierFormat getNameIdentifierFormat()
    {
        return m_nameIdentifierFormat;
    }

    /**
     * Sets the name identifier format setting.
     */
    public void setNameIdentifierFormat(CFGNameIdentifierFormat value)
    {
        m_nameIdentifierFormat = value;
    }

    /**
     * Retrieves the name identifier value setting.
     */
    public CFGNameIdentifierValue getNameIdentifierValue()
    {
        return m_nameIdentifierValue;
    }

    /**
     * Sets the name identifier value setting.
     */
    public void setNameIdentifierValue(CFGNameIdentifierValue value)
    {
        // The given object is stored without copying, so later changes the caller makes to it show
        // up here.
        m_nameIdentifierValue = value;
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
        // Each present child is validated through the collection form of validate by wrapping it
        // in a one-element set; absent children are skipped, not reported.
        if (null != m_nameIdentifierFormat)
        {
            validate(messages, Collections.singleton(m_nameIdentifierFormat));
        }
        if (null != m_nameIdentifierValue)
        {
            validate(messages, Collections.singleton(m_nameIdentifierValue));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
        // Children are appended in a fixed order, format before value; a null child produces no
        // element at all.
        if (null != m_nameIdentifierFormat)
        {
            append(element, m_nameIdentifierFormat);
        }
        if (null != m_nameIdentifierValue)
        {
            append(element, m_nameIdentifierValue);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Name", getName(), indent + 1);
        // The child objects themselves are handed to StringUtil, so their text comes from how
        // StringUtil renders them.
        StringUtil.toString(sb, "Name identifier format", m_nameIdentifierFormat, indent + 1);
        StringUtil.toString(sb, "Name identifier value", m_nameIdentifierValue, indent + 1);
        return sb;
    }
}
