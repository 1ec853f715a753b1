/*
 * Holds the settings a trusted service provider can inherit: the authPolicyRef and nameRef
 * attributes, next to the enabled flag and access settings managed by CFGTrustedProviderBase.
 * CFGTrustedSP.applyTemplate reads only these two getters, copying each into a provider that
 * leaves it undefined. Reading, copying, validation items, writing and printing each call the base
 * first, so its enabled and access-settings handling runs before these two attributes are handled.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the templates that trusted service providers take undefined settings from.
 */
public abstract class CFGTrustedSPTemplate<A extends CFGAccessSettings<?, ?>, T extends CFGAttributeBase<?>>
        extends CFGTrustedProviderBase<A>
{
    /**
     * These are the same attribute names CFGTrustedSP uses, so a value carried from a template to
     * a provider keeps its XML name; keep the two classes in step.
     */
    private static final String ATTR_AUTH_POLICY_REF_ID = "authPolicyRef";

    private static final String ATTR_NAME_RESOURCE_ID = "nameRef";

    /**
     * Both items are plain strings with no default, unlike the base's enabled item, which defaults
     * to true.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_AUTH_POLICY_REF_ID),
            new AttrDefString(ATTR_NAME_RESOURCE_ID));

    private String m_authPolicyRefId;
    private String m_nameResourceId;

    /**
     * authPolicyRef and nameRef stay null until set, so applying this template copies null into a
     * provider that lacks them.
     */
    protected CFGTrustedSPTemplate(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGTrustedSPTemplate(CFGTrustedSPTemplate<A, ?> that)
    {
        // The base copy also copies the access settings through newAccessSettings when they are
        // present. The two strings are immutable and can be shared.
        super(that);
        m_authPolicyRefId = that.m_authPolicyRefId;
        m_nameResourceId = that.m_nameResourceId;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGTrustedSPTemplate(Element element)
    {
        // The base constructor has already read enabled (default true) and the access-settings
        // child before these two attributes are read.
        super(element);
        m_authPolicyRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID);
        m_nameResourceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME_RESOURCE_ID);
    }

    /**
     * Retrieves the auth policy ref id setting.
     */
    public String getAuthPolicyRefId()
    {
        return m_authPolicyRefId;
    }

    /**
     * Sets the auth policy ref id setting.
     */
    public void setAuthPolicyRefId(String value)
    {
        m_authPolicyRefId = value;
    }

    /**
     * Retrieves the name resource id setting.
     */
    public String getNameResourceId()
    {
        return m_nameResourceId;
    }

    /**
     * Sets the name resource id setting.
     */
    public void setNameResourceId(String value)
    {
        m_nameResourceId = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base's enabled item comes first, then these two. A null collection from the base is
        // returned unchanged.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID, getAuthPolicyRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME_RESOURCE_ID, getNameResourceId());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Auth policy ref id", getAuthPolicyRefId(), indent + 1);
        StringUtil.toString(sb, "Name resource id", getNameResourceId(), indent + 1);
        return sb;
    }
}
