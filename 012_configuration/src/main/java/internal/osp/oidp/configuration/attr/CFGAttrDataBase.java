/*
 * Holds the settings shared by every attribute source, store and sink element: an enabled flag,
 * the id of the referenced data source and an optional attribute mapping child. Each setting
 * travels three paths that must stay in step: the element constructor reads it from XML,
 * createElement writes it back, and the copy constructor duplicates it. getValidationItems
 * declares the two XML attributes for schema checks, while validate descends into the mapping
 * child. Subclasses extend each path by calling the super method first and then adding their own
 * data, so the base content always comes first.
 */
package internal.osp.oidp.configuration.attr;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the attribute sources, stores and sinks: the data source whose attributes are mapped and the mapping.
 */
public abstract class CFGAttrDataBase
        extends ConfigIdBase
        implements HasAttrMappingConfig, HasIsEnabled
{
    /**
     * XML attribute names; the same constants are used for reading, writing and declaring
     * validation items, so renaming one changes the element format on all three paths at once.
     */
    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_DATA_SOURCE_REF_ID = "dataSourceRef";

    /**
     * One shared, fixed list of attribute definitions; enabled declares a default of true,
     * matching the field initializer and the fallback used when parsing.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_DATA_SOURCE_REF_ID));

    /**
     * Starts true, so an instance built from an id and a display name is enabled until
     * setEnabled(false) is called.
     */
    private boolean m_enabled = true;
    private String m_dataSourceRefId;
    /**
     * Null when the element has no mapping child; getAttributeMapping fills it in on demand.
     */
    private CFGAttributeMapping m_attributeMappingElement;

    protected CFGAttrDataBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGAttrDataBase(CFGAttrDataBase that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_dataSourceRefId = that.m_dataSourceRefId;
        // The mapping is duplicated through its own copy constructor, so editing the copy's
        // mapping leaves the original untouched; a missing mapping stays null.
        m_attributeMappingElement = (null != that.m_attributeMappingElement) ? new CFGAttributeMapping(that.m_attributeMappingElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGAttrDataBase(Element element)
    {
        super(element);
        // True is passed as the fallback, so an element without an enabled attribute parses as
        // enabled.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_dataSourceRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DATA_SOURCE_REF_ID);
        // Looks up the mapping child through its factory; the result may be null, and every later
        // use of the field checks for that.
        m_attributeMappingElement = newInstance(element, CFGAttributeMapping.getFactory());
    }

    /**
     * Indicates the enabled setting.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets the enabled setting.
     */
    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Retrieves the data source ref id setting.
     */
    public String getDataSourceRefId()
    {
        return m_dataSourceRefId;
    }

    /**
     * Sets the data source ref id setting.
     */
    public void setDataSourceRefId(String value)
    {
        m_dataSourceRefId = value;
    }

    /**
     * Retrieves the attribute mapping element setting.
     */
    public CFGAttributeMapping getAttributeMappingElement()
    {
        return m_attributeMappingElement;
    }

    /**
     * Sets the attribute mapping element setting.
     */
    public void setAttributeMappingElement(CFGAttributeMapping value)
    {
        m_attributeMappingElement = value;
    }

    @Override
    public CFGAttributeMapping getAttributeMapping()
    {
        // Lazy creation keeps the interface promise of a non-null result. As a side effect,
        // calling this on an instance without a mapping stores an empty one, which createElement
        // then writes out and validate then checks.
        if (null == getAttributeMappingElement())
        {
            setAttributeMappingElement(new CFGAttributeMapping());
        }
        return getAttributeMappingElement();
    }

    public void setAttributeMapping(CFGAttributeMapping attributeMapping)
    {
        setAttributeMappingElement(attributeMapping);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base class may return null; in that case nothing is added and null is passed on.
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
        if (null != m_attributeMappingElement)
        {
            // Wrapped in a one-element set to reuse the collection form of validate.
            validate(messages, Collections.singleton(m_attributeMappingElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Passes true alongside the value, the same default used when reading the attribute back.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DATA_SOURCE_REF_ID, getDataSourceRefId());
        // Children follow the attributes. Subclasses append theirs after this call, so an LDAP
        // mapping element holds the mapping, then the expression, then the search contexts.
        if (null != m_attributeMappingElement)
        {
            append(element, m_attributeMappingElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each field is printed one indent level below the header written by the base class.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Data source ref id", getDataSourceRefId(), indent + 1);
        StringUtil.toString(sb, "Attribute mapping element", m_attributeMappingElement, indent + 1);
        return sb;
    }
}
