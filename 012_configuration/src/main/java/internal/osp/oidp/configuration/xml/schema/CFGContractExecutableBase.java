package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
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
import internal.osp.oidp.configuration.internal.AuthMethodType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of the contract executable (authentication method) configurations: an ID and display
 * name, an enabled flag, the references the method uses (mostly authentication sources), the
 * named values handed to the implementation as properties, the method type and the attribute
 * merge flag.
 */
public abstract class CFGContractExecutableBase
        extends ConfigIdBase
        implements CFGContractExecutable, HasIsEnabled, HasNamedValues, HasReferenceValidation
{
    private static final String ATTR_AUTH_METHOD_TYPE = "methodType";

    private static final String ATTR_MERGE_ATTRIBUTES = "mergeAttributes";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            HasIsEnabled.ATTR_DEF_ENABLED_DEFAULT_TRUE,
            new AttrDefEnum(ATTR_AUTH_METHOD_TYPE, AuthMethodType.UNSPECIFIED).defaultValue(AuthMethodType.UNSPECIFIED),
            new AttrDefBoolean(ATTR_MERGE_ATTRIBUTES).defaultValue(false),
            CFGOReference.ELEMENT_DEF_ZERO_OR_MORE,
            ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE);

    private final XmlHasIsEnabledImpl m_isEnabledImpl;

    private final List<CFGOReference> m_references = new ArrayList<>();

    private ConfigNamedValues m_namedValues;

    private AuthMethodType m_authMethodType = AuthMethodType.UNSPECIFIED;

    private boolean m_mergeAttributes;

    /**
     * Constructs a new instance.
     *
     * @param id the ID
     * @param displayName the display name
     * @param references the references the method starts with (such as authentication sources)
     * @param tagName the element name
     */
    protected CFGContractExecutableBase(String id, String displayName, Collection<? extends CFGOReference> references, String tagName)
    {
        super(id, displayName, tagName, CFGOConstants.CFGO_NS);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
        setNamedValues(null);
        setReferences(references);
    }

    /**
     * Constructs an instance by copying another.
     *
     * @param that the instance to copy
     */
    protected CFGContractExecutableBase(CFGContractExecutableBase that)
    {
        super(that);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) that.getIsEnabledImpl());
        for (CFGOReference reference : that.getReferences())
        {
            m_references.add(new CFGOReference(reference));
        }
        setNamedValues(new ConfigNamedValues(that.getNamedValues()));
        setAuthMethodType(that.getAuthMethodType());
        setMergeAttributes(that.isMergeAttributes());
    }

    /**
     * Constructs an instance from its element.
     *
     * @param element the element
     * @param defaultReferences the references used when the element holds none
     */
    protected CFGContractExecutableBase(Element element, Collection<? extends CFGOReference> defaultReferences)
    {
        super(element);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
        Collection<? extends CFGOReference> references = newCollection(element, CFGOReference.getFactory());
        setReferences(references.isEmpty() ? defaultReferences : references);
        setNamedValues(newInstance(element, ConfigNamedValues.getFactory(getNamespace())));
        setAuthMethodType(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_AUTH_METHOD_TYPE, AuthMethodType.UNSPECIFIED));
        setMergeAttributes(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_MERGE_ATTRIBUTES, false));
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
    public AuthMethodType getAuthMethodType()
    {
        return m_authMethodType;
    }

    public void setAuthMethodType(AuthMethodType authMethodType)
    {
        m_authMethodType = (null != authMethodType) ? authMethodType : AuthMethodType.UNSPECIFIED;
    }

    @Override
    public boolean isMergeAttributes()
    {
        return m_mergeAttributes;
    }

    public void setMergeAttributes(boolean mergeAttributes)
    {
        m_mergeAttributes = mergeAttributes;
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

    @Override
    public Collection<? extends CFGOReference> getReferences()
    {
        return Collections.unmodifiableList(m_references);
    }

    @Override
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

    /**
     * Retrieves the undecorated references to authentication sources, which name the user stores
     * the method works with.
     */
    public Collection<? extends CFGOReference> getAuthSourceReferences()
    {
        List<CFGOReference> result = new ArrayList<>();
        for (CFGOReference reference : getReferences(ReferenceType.AUTHENTICATION_SOURCE))
        {
            if (!StringUtil.isDefined(reference.getDecorator()))
            {
                result.add(reference);
            }
        }
        return result;
    }

    /**
     * Retrieves the IDs of the authentication sources the method works with.
     */
    public Collection<String> getAuthSourceRefIds()
    {
        List<String> result = new ArrayList<>();
        for (CFGOReference reference : getAuthSourceReferences())
        {
            result.add(reference.getRefId());
        }
        return result;
    }

    /**
     * Replaces the authentication source references by references to the given IDs; references of
     * other types are kept.
     *
     * @param refIds the authentication source IDs
     */
    public void setAuthSourceRefIds(Collection<? extends String> refIds)
    {
        m_references.removeIf(reference -> reference.getType() == ReferenceType.AUTHENTICATION_SOURCE
                && !StringUtil.isDefined(reference.getDecorator()));
        if (null != refIds)
        {
            for (String refId : refIds)
            {
                m_references.add(new CFGOReference(refId, ReferenceType.AUTHENTICATION_SOURCE));
            }
        }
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_METHOD_TYPE, getAuthMethodType(), AuthMethodType.UNSPECIFIED);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MERGE_ATTRIBUTES, isMergeAttributes(), false);
        append(element, getReferences());
        append(element, getNamedValues());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, getIsEnabledImpl(), indent + 1);
        StringUtil.toString(sb, "Method type", getAuthMethodType(), AuthMethodType.UNSPECIFIED, indent + 1);
        StringUtil.toString(sb, "Merge attributes", isMergeAttributes(), indent + 1);
        StringUtil.toString(sb, getReferences(), indent + 1);
        StringUtil.toString(sb, getNamedValues(), indent + 1);
        return sb;
    }
}
