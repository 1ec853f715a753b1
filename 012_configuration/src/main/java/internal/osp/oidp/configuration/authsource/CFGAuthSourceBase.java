/*
 * Shared configuration for authentication sources: it adds the dataSourceRef and
 * instanceDataStoreRef attributes and one attribute-mapping child to the base element, and keeps
 * them through the copy, element-parsing and element-writing paths. Each constructor sets the
 * mapping through setAttributeMapping, so the mapping is never null after construction.
 * getValidationItems, validate and createElement each call the superclass first and then add this
 * class's part, so subclasses that override them must call super in the same way.
 */
package internal.osp.oidp.configuration.authsource;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;
import internal.osp.oidp.configuration.xml.schema.CFGExecutableConfigBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of the authentication source configurations: an ID and display name, an enabled
 * flag, the references the source uses (its data source and others) and the named values handed
 * to the implementation.
 */
public abstract class CFGAuthSourceBase
        extends CFGExecutableConfigBase
        implements CFGAuthSource
{
    private static final String ATTR_DATA_SOURCE_REF = "dataSourceRef";

    private static final String ATTR_INSTANCE_DATA_STORE_REF = "instanceDataStoreRef";

    /**
     * Declares both references as plain string attributes; getValidationItems appends them after
     * the superclass's items.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_DATA_SOURCE_REF),
            new AttrDefString(ATTR_INSTANCE_DATA_STORE_REF));

    private String m_dataSourceRefId;

    private String m_instanceDataStoreRefId;

    private CFGAttributeMapping m_attributeMapping;

    /**
     * Constructs a new instance.
     *
     * @param id the ID
     * @param displayName the display name
     * @param tagName the element name
     */
    protected CFGAuthSourceBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
        // Passing null makes the setter create a default mapping for getClass(), which is the
        // concrete subclass rather than this base class.
        setAttributeMapping(null);
    }

    /**
     * Constructs an instance by copying another.
     *
     * @param that the instance to copy
     */
    protected CFGAuthSourceBase(CFGAuthSourceBase that)
    {
        super(that);
        setDataSourceRefId(that.getDataSourceRefId());
        setInstanceDataStoreRefId(that.getInstanceDataStoreRefId());
        // Builds a new mapping object from the other instance's mapping, so the two instances do
        // not hold the same mapping object.
        setAttributeMapping(new CFGAttributeMapping(that.getAttributeMapping()));
    }

    /**
     * Constructs an instance from its element.
     *
     * @param element the element
     */
    protected CFGAuthSourceBase(Element element)
    {
        super(element);
        setDataSourceRefId(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DATA_SOURCE_REF));
        setInstanceDataStoreRefId(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_DATA_STORE_REF));
        // If newInstance returns null, the setter substitutes the default mapping for this class.
        setAttributeMapping(newInstance(element, CFGAttributeMapping.getFactory()));
    }

    @Override
    public String getDataSourceRefId()
    {
        return m_dataSourceRefId;
    }

    @Override
    public void setDataSourceRefId(String dataSourceRefId)
    {
        m_dataSourceRefId = dataSourceRefId;
    }

    @Override
    public String getInstanceDataStoreRefId()
    {
        return m_instanceDataStoreRefId;
    }

    public void setInstanceDataStoreRefId(String instanceDataStoreRefId)
    {
        m_instanceDataStoreRefId = instanceDataStoreRefId;
    }

    @Override
    public CFGAttributeMapping getAttributeMapping()
    {
        return m_attributeMapping;
    }

    @Override
    public void setAttributeMapping(CFGAttributeMapping attributeMapping)
    {
        // Keeps the mapping from ever being null: a null argument is replaced by a fresh default
        // mapping for the runtime class.
        m_attributeMapping = (null != attributeMapping) ? attributeMapping : CFGAttributeMapping.newInstance(getClass());
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The superclass may return null; this class appends its items only to a non-null
        // collection.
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
        validate(messages, getAttributeMapping());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DATA_SOURCE_REF, getDataSourceRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_DATA_STORE_REF, getInstanceDataStoreRefId());
        // The mapping is appended as a child after both attributes are set, so it follows any
        // children the superclass added.
        append(element, getAttributeMapping());
        return element;
    }
}
