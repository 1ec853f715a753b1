/*
 * Declares which kind of identity data an attribute holds: an IdentityDataType, an
 * IdentityDataSubtype and an integer priority, which asClassifier turns into an
 * IdentityDataClassifier. An instance is built empty, copied, parsed from a DOM element, or built
 * from a type and subtype with or without a priority. The element constructor passes the first
 * declared constant of each enum and a priority of 0 as defaults for the three attributes.
 * createElement writes back the same three attributes.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Declares what identity data an attribute holds: its type, subtype and priority.
 */
public class CFGIdentityData
        extends XMLBase
{
    private static final String TAG_NAME = "IdentityData";

    private static final String ATTR_TYPE = "type";

    private static final String ATTR_SUBTYPE = "subtype";

    private static final String ATTR_PRIORITY = "priority";

    /**
     * The priority may be any int, with a default of 0; type and subtype have no validation item
     * here.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefInteger(ATTR_PRIORITY, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0));

    private static final XMLBaseFactory<CFGIdentityData> FACTORY = new CFGFactoryBase<CFGIdentityData>(TAG_NAME)
    {
        @Override
        public CFGIdentityData newInstance(Element element)
        {
            return new CFGIdentityData(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIdentityData> getFactory()
    {
        return FACTORY;
    }

    /**
     * Null in an instance made with the no-argument constructor until setType is called; the
     * element constructor passes the enum's first constant as its default.
     */
    private IdentityDataType m_type;
    private IdentityDataSubtype m_subtype;
    /**
     * 0 matches the defaults used when parsing, when writing and in the validation item.
     */
    private int m_priority = 0;

    public CFGIdentityData()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIdentityData(CFGIdentityData that)
    {
        super(that);
        m_type = that.m_type;
        m_subtype = that.m_subtype;
        m_priority = that.m_priority;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIdentityData(Element element)
    {
        super(element);
        // The default is the first declared constant, so reordering the constants of
        // IdentityDataType or IdentityDataSubtype changes what an element without these attributes
        // means.
        m_type = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TYPE, IdentityDataType.values()[0]);
        m_subtype = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SUBTYPE, IdentityDataSubtype.values()[0]);
        // A missing priority attribute reads as 0.
        m_priority = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_PRIORITY, 0);
    }

    /**
     * Retrieves the type setting.
     */
    public IdentityDataType getType()
    {
        return m_type;
    }

    /**
     * Sets the type setting.
     */
    public void setType(IdentityDataType value)
    {
        m_type = value;
    }

    /**
     * Retrieves the subtype setting.
     */
    public IdentityDataSubtype getSubtype()
    {
        return m_subtype;
    }

    /**
     * Sets the subtype setting.
     */
    public void setSubtype(IdentityDataSubtype value)
    {
        m_subtype = value;
    }

    /**
     * Retrieves the priority setting.
     */
    public int getPriority()
    {
        return m_priority;
    }

    /**
     * Sets the priority setting.
     */
    public void setPriority(int value)
    {
        m_priority = value;
    }

    public CFGIdentityData(IdentityDataType type, IdentityDataSubtype subtype)
    {
        // Uses a priority of 0, the same default as parsing.
        this(type, subtype, 0);
    }

    public CFGIdentityData(IdentityDataType type, IdentityDataSubtype subtype, int priority)
    {
        // this() sets the tag name and configuration namespace first; the setters then fill in the
        // three fields.
        this();
        setType(type);
        setSubtype(subtype);
        setPriority(priority);
    }

    /**
     * Retrieves the classifier for the declared identity data.
     */
    public IdentityDataClassifier asClassifier()
    {
        // Builds a new classifier from the current values on each call, so later changes to this
        // element are not seen by classifiers already returned.
        return new IdentityDataClassifier(getType(), getSubtype(), getPriority());
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base may return null; the priority definition is added only to a collection it
        // actually returned.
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
        // Type and subtype are written without a default argument, whereas priority is written
        // with a default of 0.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUBTYPE, getSubtype());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PRIORITY, getPriority(), 0);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Type", getType(), indent + 1);
        StringUtil.toString(sb, "Subtype", getSubtype(), indent + 1);
        StringUtil.toString(sb, "Priority", Integer.valueOf(getPriority()), indent + 1);
        return sb;
    }
}
