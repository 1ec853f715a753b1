package internal.osp.oidp.configuration.authsource;

import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of the authentication source configurations: an ID and display name, an enabled
 * flag, the references the source uses (its data source and others) and the named values handed
 * to the implementation.
 */
public abstract class CFGAuthSourceBase
        extends ConfigIdBase
        implements CFGAuthSource, HasIsEnabled, HasNamedValues, HasReferenceValidation
{
    private static final String ATTR_DATA_SOURCE_REF = "dataSourceRef";

    private static final String ATTR_INSTANCE_DATA_STORE_REF = "instanceDataStoreRef";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            HasIsEnabled.ATTR_DEF_ENABLED_DEFAULT_TRUE,
            new AttrDefString(ATTR_DATA_SOURCE_REF),
            new AttrDefString(ATTR_INSTANCE_DATA_STORE_REF),
            CFGOReference.ELEMENT_DEF_ZERO_OR_MORE,
            ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE);

    private final XmlHasIsEnabledImpl m_isEnabledImpl;

    private final List<CFGOReference> m_references = new ArrayList<>();

    private ConfigNamedValues m_namedValues;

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
        super(id, displayName, tagName, CFGOConstants.CFGO_NS);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
        setNamedValues(null);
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
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) that.getIsEnabledImpl());
        for (CFGOReference reference : that.getReferences())
        {
            m_references.add(new CFGOReference(reference));
        }
        setNamedValues(new ConfigNamedValues(that.getNamedValues()));
        setDataSourceRefId(that.getDataSourceRefId());
        setInstanceDataStoreRefId(that.getInstanceDataStoreRefId());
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
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
        setReferences(newCollection(element, CFGOReference.getFactory()));
        setNamedValues(newInstance(element, ConfigNamedValues.getFactory(getNamespace())));
        setDataSourceRefId(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DATA_SOURCE_REF));
        setInstanceDataStoreRefId(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_DATA_STORE_REF));
        setAttributeMapping(newInstance(element, CFGAttributeMapping.getFactory()));
    }

    protected XmlHasIsEnabledImpl getIsEnabledImpl()
    {
        return m_isEnabledImpl;
    }

    @Override
    public boolean isEnabled()
    {
        return getIsEnabledImpl().isEnabled();
    }

    public void setEnabled(boolean enabled)
    {
        getIsEnabledImpl().setEnabled(enabled);
    }

    @Override
    public String getLoggableName()
    {
        return getValidationName();
    }

    @Override
    public ConfigNamedValues getNamedValues()
    {
        return m_namedValues;
    }

    public void setNamedValues(ConfigNamedValues namedValues)
    {
        m_namedValues = (null != namedValues) ? namedValues : new ConfigNamedValues(getNamespace());
    }

    /**
     * Retrieves all references held by the source.
     */
    public Collection<? extends CFGOReference> getReferences()
    {
        return Collections.unmodifiableList(m_references);
    }

    /**
     * Retrieves the references of the given type held by the source.
     */
    public Collection<? extends CFGOReference> getReferences(ReferenceType referenceType)
    {
        List<CFGOReference> result = new ArrayList<>();
        for (CFGOReference reference : m_references)
        {
            if (reference.getType() == referenceType)
            {
                result.add(reference);
            }
        }
        return result;
    }

    /**
     * Replaces the references of the method.
     *
     * @param references the new references; <code>null</code> clears them
     */
    public void setReferences(Collection<? extends CFGOReference> references)
    {
        CollectionUtil.copy(m_references, references);
    }

    /**
     * Adds a reference to the method.
     *
     * @param reference the reference; ignored if <code>null</code>
     */
    public void addReference(CFGOReference reference)
    {
        if (null != reference)
        {
            m_references.add(reference);
        }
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
        m_attributeMapping = (null != attributeMapping) ? attributeMapping : CFGAttributeMapping.newInstance(getClass());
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
        validate(messages, getReferences());
        validate(messages, getNamedValues());
        validate(messages, getAttributeMapping());
    }

    @Override
    public void validate(ReferenceResolver resolver, ValidationMessages messages)
    {
        if (isEnabled())
        {
            for (CFGOReference reference : getReferences())
            {
                reference.validate(resolver, messages);
            }
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        getIsEnabledImpl().append(element);
        append(element, getReferences());
        append(element, getNamedValues());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DATA_SOURCE_REF, getDataSourceRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_DATA_STORE_REF, getInstanceDataStoreRefId());
        append(element, getAttributeMapping());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, getIsEnabledImpl(), indent + 1);
        StringUtil.toString(sb, getReferences(), indent + 1);
        StringUtil.toString(sb, getNamedValues(), indent + 1);
        return sb;
    }
}
