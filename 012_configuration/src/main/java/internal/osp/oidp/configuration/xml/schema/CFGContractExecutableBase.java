package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.internal.AuthMethodType;

import java.util.ArrayList;
import java.util.Collection;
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
        extends CFGExecutableConfigBase
        implements CFGContractExecutable
{
    private static final String ATTR_AUTH_METHOD_TYPE = "methodType";

    private static final String ATTR_MERGE_ATTRIBUTES = "mergeAttributes";

    /**
     * These defaults must match the field initializer and the parse and write fallbacks below.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_AUTH_METHOD_TYPE, AuthMethodType.UNSPECIFIED).defaultValue(AuthMethodType.UNSPECIFIED),
            new AttrDefBoolean(ATTR_MERGE_ATTRIBUTES).defaultValue(false));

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
        super(id, displayName, tagName);
        // The starting references are set after the superclass has initialised its own state.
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
        // super(element) has already read the references held by the element. The defaults apply
        // only when it found none, so this check must follow that call.
        if (getReferences().isEmpty())
        {
            setReferences(defaultReferences);
        }
        setAuthMethodType(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_AUTH_METHOD_TYPE, AuthMethodType.UNSPECIFIED));
        setMergeAttributes(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_MERGE_ATTRIBUTES, false));
    }

    @Override
    public AuthMethodType getAuthMethodType()
    {
        return m_authMethodType;
    }

    public void setAuthMethodType(AuthMethodType authMethodType)
    {
        // Null is normalised to UNSPECIFIED, so getAuthMethodType never returns null through this
        // setter.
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

    /**
     * Retrieves the undecorated references to authentication sources, which name the user stores
     * the method works with.
     */
    public Collection<? extends CFGOReference> getAuthSourceReferences()
    {
        List<CFGOReference> result = new ArrayList<>();
        for (CFGOReference reference : getReferences(ReferenceType.AUTHENTICATION_SOURCE))
        {
            // Authentication-source references with a defined decorator are left out here.
            // setAuthSourceRefIds keeps them unchanged.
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
        // Works on a copy; kept references stay in their order and new ones are appended. Example:
        // [A auth, B auth with decorator, C other] with IDs [D] gives [B, C, D auth].
        List<CFGOReference> references = new ArrayList<>(getReferences());
        references.removeIf(reference -> reference.getType() == ReferenceType.AUTHENTICATION_SOURCE
                && !StringUtil.isDefined(reference.getDecorator()));
        // A null collection removes the undecorated authentication-source references and adds
        // none. Duplicate IDs are added as given.
        if (null != refIds)
        {
            for (String refId : refIds)
            {
                references.add(new CFGOReference(refId, ReferenceType.AUTHENTICATION_SOURCE));
            }
        }
        setReferences(references);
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
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_METHOD_TYPE, getAuthMethodType(), AuthMethodType.UNSPECIFIED);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MERGE_ATTRIBUTES, isMergeAttributes(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Method type", getAuthMethodType(), AuthMethodType.UNSPECIFIED, indent + 1);
        StringUtil.toString(sb, "Merge attributes", isMergeAttributes(), indent + 1);
        return sb;
    }
}
