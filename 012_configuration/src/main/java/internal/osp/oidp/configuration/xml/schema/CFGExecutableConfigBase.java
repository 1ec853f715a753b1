package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of the configurations of what runs as a configured class (authentication sources,
 * data sources and contract executables): an ID and display name, an enabled flag, the
 * references it uses and the named values handed to the implementation.
 */
public abstract class CFGExecutableConfigBase
        extends ConfigIdBase
        implements HasIsEnabled, HasNamedValues, HasReferenceValidation
{
    /**
     * Shared by every instance. getValidationItems adds these after the base class's items.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            HasIsEnabled.ATTR_DEF_ENABLED_DEFAULT_TRUE,
            CFGOReference.ELEMENT_DEF_ZERO_OR_MORE,
            ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE);

    private final XmlHasIsEnabledImpl m_isEnabledImpl;

    private final List<CFGOReference> m_references = new ArrayList<>();

    private ConfigNamedValues m_namedValues;

    /**
     * Constructs a new instance.
     *
     * @param id the ID
     * @param displayName the display name
     * @param tagName the element name
     */
    protected CFGExecutableConfigBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName, CFGOConstants.CFGO_NS);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
        // Starts with an empty named-values set, so getNamedValues never returns null.
        setNamedValues(null);
    }

    /**
     * Constructs an instance by copying another.
     *
     * @param that the instance to copy
     */
    protected CFGExecutableConfigBase(CFGExecutableConfigBase that)
    {
        super(that);
        // Takes over the other instance's enabled setting while binding the new helper to this
        // instance.
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) that.getIsEnabledImpl());
        for (CFGOReference reference : that.getReferences())
        {
            m_references.add(new CFGOReference(reference));
        }
        // Copies the other's named values. that.getNamedValues() is never null, because
        // setNamedValues always substitutes an empty set for null.
        setNamedValues(new ConfigNamedValues(that.getNamedValues()));
    }

    /**
     * Constructs an instance from its element.
     *
     * @param element the element
     */
    protected CFGExecutableConfigBase(Element element)
    {
        super(element);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
        setReferences(newCollection(element, CFGOReference.getFactory()));
        // If parsing yields no named-values child, setNamedValues puts an empty set in its place.
        setNamedValues(newInstance(element, ConfigNamedValues.getFactory(getNamespace())));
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
        // Null becomes an empty set in this element's namespace. This keeps getNamedValues
        // non-null for validate, createElement and buildString.
        m_namedValues = (null != namedValues) ? namedValues : new ConfigNamedValues(getNamespace());
    }

    /**
     * Retrieves all references held by the configuration.
     */
    public Collection<? extends CFGOReference> getReferences()
    {
        // Read-only view of the live list. Changes go through setReferences or addReference and
        // are seen through views taken earlier.
        return Collections.unmodifiableList(m_references);
    }

    /**
     * Retrieves the references of the given type held by the configuration.
     */
    public Collection<? extends CFGOReference> getReferences(ReferenceType referenceType)
    {
        // Builds a fresh list, so changing it leaves the configuration untouched. Types are
        // compared by identity.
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
     * Replaces the references of the configuration.
     *
     * @param references the new references; <code>null</code> clears them
     */
    public void setReferences(Collection<? extends CFGOReference> references)
    {
        CollectionUtil.copy(m_references, references);
    }

    /**
     * Adds a reference to the configuration.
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
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // A null from the base class is passed on unchanged and nothing is added.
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
        // References of a disabled configuration are not checked, so a disabled entry may point at
        // something that does not resolve without a message.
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
        // Written in this order: the enabled attribute, then all references, then the named
        // values.
        getIsEnabledImpl().append(element);
        append(element, getReferences());
        append(element, getNamedValues());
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
