/*
 * Holds one NameIdentifierValue configuration element: a type (ATTRIBUTE or CONSTANT) and a value
 * string. The private element constructor, reached through FACTORY, reads both attributes.
 * createElement writes them back and buildString prints them. The copy constructor carries both
 * fields over unchanged.
 */
package internal.osp.oidp.configuration.xml.schema.securitytoken.override;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;NameIdentifierValue&gt;.
 */
public class CFGNameIdentifierValue
        extends XMLBase
{
    private static final String TAG_NAME = "NameIdentifierValue";

    private static final String ATTR_TYPE = "type";

    private static final String ATTR_VALUE = "value";

    /**
     * Only the value attribute is declared for validation; the type attribute has no entry in this
     * list.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_VALUE));

    /**
     * The anonymous factory only forwards the parsed element to the private constructor; the tag
     * name it is given ties it to this element.
     */
    private static final XMLBaseFactory<CFGNameIdentifierValue> FACTORY = new CFGFactoryBase<CFGNameIdentifierValue>(TAG_NAME)
    {
        @Override
        public CFGNameIdentifierValue newInstance(Element element)
        {
            return new CFGNameIdentifierValue(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGNameIdentifierValue> getFactory()
    {
        return FACTORY;
    }

    private IdentifierType m_type;
    private String m_value;

    public CFGNameIdentifierValue()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGNameIdentifierValue(CFGNameIdentifierValue that)
    {
        super(that);
        m_type = that.m_type;
        m_value = that.m_value;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGNameIdentifierValue(Element element)
    {
        super(element);
        // When the type attribute is absent, the fallback is the first declared constant,
        // ATTRIBUTE with the current order, so reordering the enum constants changes what a
        // missing type means.
        m_type = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TYPE, IdentifierType.values()[0]);
        // No fallback is given for the value, unlike the type.
        m_value = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_VALUE);
    }

    /**
     * Retrieves the type setting.
     */
    public IdentifierType getType()
    {
        return m_type;
    }

    /**
     * Sets the type setting.
     */
    public void setType(IdentifierType value)
    {
        m_type = value;
    }

    /**
     * Retrieves the value setting.
     */
    public String getValue()
    {
        return m_value;
    }

    /**
     * Sets the value setting.
     */
    public void setValue(String value)
    {
        m_value = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The superclass may answer null; in that case nothing is added and null is passed on to
        // the caller.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // No default argument is passed for the type, unlike the defaulted writers in CFGHtmlMeta
        // and CFGWhitelistBase.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALUE, getValue());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Type", getType(), indent + 1);
        StringUtil.toString(sb, "Value", getValue(), indent + 1);
        return sb;
    }

    /**
     * Each constant's XML text is its own name, so renaming a constant changes the text written to
     * and accepted from configuration files.
     */
    public static enum IdentifierType implements XMLEnum<IdentifierType>
    {
        ATTRIBUTE("ATTRIBUTE"),
        CONSTANT("CONSTANT");

        private final String m_xml;

        IdentifierType(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public IdentifierType fromXml(String value)
        {
            // The receiver only serves as a reference constant handed to XMLEnumImpl, so this can
            // be called on any constant.
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public IdentifierType[] enumValues()
        {
            return values();
        }
    }
}
