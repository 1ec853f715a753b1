/*
 * Holds a trusted service provider's authPolicyRef, nameRef, templateRef and ignoreSLOEndpoint
 * attributes plus a list of authorized-contract references, on top of CFGTrustedEntity. Instances
 * are read from an element, built by id or copied, and each override lets the superclass go first
 * before adding these settings. applyTemplate fills an undefined authPolicyRef or nameRef from a
 * CFGTrustedSPTemplate; the templateRef value itself is only stored, written and printed here. The
 * contract list is filled from child references, grown through addAuthorizedContractReference, and
 * exposed as a read-only view or as a list of IDs.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the trusted service providers.
 */
public abstract class CFGTrustedSP<A extends CFGAccessSettings<?, ?>, T extends CFGAttributeBase<?>>
        extends CFGTrustedEntity<A, T>
{
    private static final String ATTR_AUTH_POLICY_REF_ID = "authPolicyRef";

    private static final String ATTR_NAME_RESOURCE_ID = "nameRef";

    private static final String ATTR_TEMPLATE_REF_ID = "templateRef";

    private static final String ATTR_IGNORE_SLOENDPOINT = "ignoreSLOEndpoint";

    /**
     * Only the scalar attributes are declared here; the contract references are child elements and
     * get no item. ignoreSLOEndpoint defaults to false, as in the field and in the read below.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_AUTH_POLICY_REF_ID),
            new AttrDefString(ATTR_NAME_RESOURCE_ID),
            new AttrDefString(ATTR_TEMPLATE_REF_ID),
            new AttrDefBoolean(ATTR_IGNORE_SLOENDPOINT).defaultValue(false));

    private String m_authPolicyRefId;
    private String m_nameResourceId;
    private String m_templateRefId;
    private boolean m_ignoreSLOEndpoint = false;
    /**
     * Final and never replaced, so views returned by getAuthorizedContractReferences keep showing
     * later additions. The list keeps insertion order, which the first-one rule in that method's
     * comment depends on.
     */
    private final List<CFGOReference> m_authorizedContracts = new ArrayList<>();

    protected CFGTrustedSP(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGTrustedSP(CFGTrustedSP<A, ?> that)
    {
        super(that);
        m_authPolicyRefId = that.m_authPolicyRefId;
        m_nameResourceId = that.m_nameResourceId;
        m_templateRefId = that.m_templateRefId;
        m_ignoreSLOEndpoint = that.m_ignoreSLOEndpoint;
        // Each reference goes through the CFGOReference copy constructor, so the new provider's
        // list holds new reference objects rather than the source's.
        for (CFGOReference reference : that.m_authorizedContracts)
        {
            m_authorizedContracts.add(new CFGOReference(reference));
        }
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGTrustedSP(Element element)
    {
        super(element);
        m_authPolicyRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID);
        m_nameResourceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME_RESOURCE_ID);
        m_templateRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TEMPLATE_REF_ID);
        m_ignoreSLOEndpoint = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_IGNORE_SLOENDPOINT, false);
        // Every child reference the factory yields is read, but only those typed AUTH_CONTRACT are
        // kept. The others are dropped, so createElement will not write them back.
        for (CFGOReference reference : newCollection(element, CFGOReference.getFactory()))
        {
            if (ReferenceType.AUTH_CONTRACT == reference.getType())
            {
                m_authorizedContracts.add(reference);
            }
        }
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

    /**
     * Retrieves the template ref id setting.
     */
    public String getTemplateRefId()
    {
        return m_templateRefId;
    }

    /**
     * Sets the template ref id setting.
     */
    public void setTemplateRefId(String value)
    {
        m_templateRefId = value;
    }

    /**
     * Indicates the ignore sloendpoint setting.
     */
    public boolean isIgnoreSLOEndpoint()
    {
        return m_ignoreSLOEndpoint;
    }

    /**
     * Sets the ignore sloendpoint setting.
     */
    public void setIgnoreSLOEndpoint(boolean value)
    {
        m_ignoreSLOEndpoint = value;
    }

    /**
     * Retrieves the references to the contracts the provider may request; the first one flagged
     * default (or else the first one) is its default contract.
     */
    public Collection<CFGOReference> getAuthorizedContractReferences()
    {
        // A read-only view, not a snapshot: later additions show through it, and attempts to
        // modify it throw UnsupportedOperationException.
        return Collections.unmodifiableList(m_authorizedContracts);
    }

    /**
     * Retrieves the IDs of the contracts the provider may request.
     */
    public Collection<String> getAuthorizedContractRefIds()
    {
        // Builds a new list on each call, sized to the contract count and in the same order. For
        // example, references to c1 then c2 give [c1, c2], and changing that result leaves the
        // provider untouched.
        List<String> result = new ArrayList<>(m_authorizedContracts.size());
        for (CFGOReference reference : m_authorizedContracts)
        {
            result.add(reference.getRefId());
        }
        return result;
    }

    /**
     * Null is ignored, duplicates are kept and the reference's type is not checked. A reference of
     * another type is therefore written by createElement but dropped by the element constructor on
     * the next read.
     */
    public void addAuthorizedContractReference(CFGOReference reference)
    {
        if (null != reference)
        {
            m_authorizedContracts.add(reference);
        }
    }

    /**
     * Takes the settings of the template for those this provider leaves undefined.
     */
    public void applyTemplate(CFGTrustedSPTemplate<? extends A, ? extends T> template)
    {
        // A null template leaves the provider unchanged. Only authPolicyRef and nameRef are taken;
        // enabled, access settings, contracts and ignoreSLOEndpoint are not. The template is not
        // matched against getTemplateRefId(), so the caller must pass the right one.
        if (null != template)
        {
            // Values this provider defines win. With authPolicyRef "p1" here and "p2" in the
            // template, "p1" stays; with it undefined here, "p2" is copied, even if the template's
            // value is undefined too.
            if (!StringUtil.isDefined(getAuthPolicyRefId()))
            {
                setAuthPolicyRefId(template.getAuthPolicyRefId());
            }
            if (!StringUtil.isDefined(getNameResourceId()))
            {
                setNameResourceId(template.getNameResourceId());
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
    public Element createElement(Document document)
    {
        // The scalar attributes are set after the superclass's content, and the contract
        // references are then appended as children in list order.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID, getAuthPolicyRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME_RESOURCE_ID, getNameResourceId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TEMPLATE_REF_ID, getTemplateRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IGNORE_SLOENDPOINT, isIgnoreSLOEndpoint(), false);
        append(element, m_authorizedContracts);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Auth policy ref id", getAuthPolicyRefId(), indent + 1);
        StringUtil.toString(sb, "Name resource id", getNameResourceId(), indent + 1);
        StringUtil.toString(sb, "Template ref id", getTemplateRefId(), indent + 1);
        StringUtil.toString(sb, "Ignore sloendpoint", Boolean.valueOf(isIgnoreSLOEndpoint()), indent + 1);
        // Prints the contract IDs rather than the reference objects, using a fresh list from
        // getAuthorizedContractRefIds.
        StringUtil.toString(sb, "Authorized contracts", getAuthorizedContractRefIds(), indent + 1);
        return sb;
    }
}
