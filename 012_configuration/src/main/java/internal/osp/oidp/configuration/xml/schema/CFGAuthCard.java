/*
 * Describes an authentication card built on ConfigIdBase with an id and display name. It carries
 * enabled, show and auth-required flags; reference ids for the name, the description and the
 * authentication policy; an endpoint URL and a smart link; three lists of strings; and an optional
 * named-values child. The element constructor reads the eight XML attributes, one child element
 * per list value and the named-values child. createElement writes them back under the same names
 * in the CFGO namespace, so the two methods must be changed together. The lists are final and only
 * their contents change: the getters return read-only views and the setters copy into the existing
 * list. getNamedValues creates the named-values child on first use.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An authentication card: how a contract or a trusted provider is shown to the user for selection.
 */
public class CFGAuthCard
        extends ConfigIdBase
        implements HasIsEnabled, HasNamedValues
{
    private static final String TAG_NAME = "AuthCard";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_SHOW = "show";

    private static final String ATTR_AUTH_REQUIRED = "authRequired";

    private static final String ATTR_NAME_REF_ID = "nameRef";

    private static final String ATTR_DESCRIPTION_REF_ID = "descriptionRef";

    private static final String ATTR_ENDPOINT_URL = "endpointUrl";

    private static final String ATTR_SMART_LINK = "smartLink";

    private static final String ATTR_AUTH_POLICY_REF_ID = "authPolicyRef";

    /**
     * Validation definitions for the eight XML attributes; the boolean defaults (enabled and show
     * true, auth required false) must match the field initializers and the defaults passed when
     * reading and writing the element.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefBoolean(ATTR_SHOW).defaultValue(true),
            new AttrDefBoolean(ATTR_AUTH_REQUIRED).defaultValue(false),
            new AttrDefString(ATTR_NAME_REF_ID),
            new AttrDefString(ATTR_DESCRIPTION_REF_ID),
            new AttrDefString(ATTR_ENDPOINT_URL),
            new AttrDefString(ATTR_SMART_LINK),
            new AttrDefString(ATTR_AUTH_POLICY_REF_ID));

    private static final XMLBaseFactory<CFGAuthCard> FACTORY = new CFGFactoryBase<CFGAuthCard>(TAG_NAME)
    {
        @Override
        public CFGAuthCard newInstance(Element element)
        {
            return new CFGAuthCard(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAuthCard> getFactory()
    {
        return FACTORY;
    }

    /**
     * These three flag defaults equal those used by the element constructor, so a card built in
     * code and a card parsed from an element without these attributes behave alike.
     */
    private boolean m_enabled = true;
    private boolean m_show = true;
    private boolean m_authRequired = false;
    private String m_nameRefId;
    private String m_descriptionRefId;
    private String m_endpointUrl;
    private String m_smartLink;
    private String m_authPolicyRefId;
    /**
     * The three lists are final and start empty; setters copy into them and getters wrap them, so
     * the same list objects last for the life of the card.
     */
    private final List<String> m_imageSetRefIds = new ArrayList<>();
    private final List<String> m_endpointTypes = new ArrayList<>();
    private final List<String> m_userAgentTypes = new ArrayList<>();
    /**
     * Null until it is parsed from a child, set explicitly, or created on demand by
     * getNamedValues.
     */
    private ConfigNamedValues m_namedValuesElement;

    public CFGAuthCard(String id, String displayName)
    {
        // The id and display name go to ConfigIdBase together with the fixed tag name and the CFGO
        // namespace.
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAuthCard(CFGAuthCard that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_show = that.m_show;
        m_authRequired = that.m_authRequired;
        m_nameRefId = that.m_nameRefId;
        m_descriptionRefId = that.m_descriptionRefId;
        m_endpointUrl = that.m_endpointUrl;
        m_smartLink = that.m_smartLink;
        m_authPolicyRefId = that.m_authPolicyRefId;
        // List contents are added into this card's own lists, so adding to one card's list does
        // not change the other card's; the strings themselves are shared.
        m_imageSetRefIds.addAll(that.m_imageSetRefIds);
        m_endpointTypes.addAll(that.m_endpointTypes);
        m_userAgentTypes.addAll(that.m_userAgentTypes);
        // The named-values child is copied into a new object instead of being shared.
        m_namedValuesElement = (null != that.m_namedValuesElement) ? new ConfigNamedValues(that.m_namedValuesElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAuthCard(Element element)
    {
        super(element);
        // When the attribute is missing, enabled and show read as true and authRequired reads as
        // false.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_show = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SHOW, true);
        m_authRequired = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_AUTH_REQUIRED, false);
        m_nameRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME_REF_ID);
        m_descriptionRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DESCRIPTION_REF_ID);
        m_endpointUrl = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ENDPOINT_URL);
        m_smartLink = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SMART_LINK);
        m_authPolicyRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID);
        // Each list is filled from the values of the matching child elements in the CFGO
        // namespace, one entry per child, in the order XMLUtil returns them; createElement writes
        // them back under the same three element names.
        m_imageSetRefIds.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "ImageSetRef"));
        m_endpointTypes.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "EndpointType"));
        m_userAgentTypes.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "UserAgentType"));
        // The named-values child is looked up with a factory bound to the CFGO namespace, the
        // namespace the card itself is created with.
        m_namedValuesElement = newInstance(element, ConfigNamedValues.getFactory(CFGOConstants.CFGO_NS));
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
     * Indicates the show setting.
     */
    public boolean isShow()
    {
        return m_show;
    }

    /**
     * Sets the show setting.
     */
    public void setShow(boolean value)
    {
        m_show = value;
    }

    /**
     * Indicates the auth required setting.
     */
    public boolean isAuthRequired()
    {
        return m_authRequired;
    }

    /**
     * Sets the auth required setting.
     */
    public void setAuthRequired(boolean value)
    {
        m_authRequired = value;
    }

    /**
     * Retrieves the name ref id setting.
     */
    public String getNameRefId()
    {
        return m_nameRefId;
    }

    /**
     * Sets the name ref id setting.
     */
    public void setNameRefId(String value)
    {
        m_nameRefId = value;
    }

    /**
     * Retrieves the description ref id setting.
     */
    public String getDescriptionRefId()
    {
        return m_descriptionRefId;
    }

    /**
     * Sets the description ref id setting.
     */
    public void setDescriptionRefId(String value)
    {
        m_descriptionRefId = value;
    }

    /**
     * Retrieves the endpoint url setting.
     */
    public String getEndpointUrl()
    {
        return m_endpointUrl;
    }

    /**
     * Sets the endpoint url setting.
     */
    public void setEndpointUrl(String value)
    {
        m_endpointUrl = value;
    }

    /**
     * Retrieves the smart link setting.
     */
    public String getSmartLink()
    {
        return m_smartLink;
    }

    /**
     * Sets the smart link setting.
     */
    public void setSmartLink(String value)
    {
        m_smartLink = value;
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
     * Retrieves the image set ref ids.
     */
    public Collection<String> getImageSetRefIds()
    {
        // Returns a read-only view of the live list, so a later setImageSetRefIds call also shows
        // through a view returned earlier.
        return Collections.unmodifiableList(m_imageSetRefIds);
    }

    /**
     * Replaces the image set ref ids.
     */
    public void setImageSetRefIds(Collection<? extends String> values)
    {
        // Copies into the existing final list instead of keeping the caller's collection, so later
        // changes to the argument do not reach the card.
        CollectionUtil.copy(m_imageSetRefIds, values);
    }

    /**
     * Retrieves the endpoint types.
     */
    public Collection<String> getEndpointTypes()
    {
        return Collections.unmodifiableList(m_endpointTypes);
    }

    /**
     * Replaces the endpoint types.
     */
    public void setEndpointTypes(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_endpointTypes, values);
    }

    /**
     * Retrieves the user agent types.
     */
    public Collection<String> getUserAgentTypes()
    {
        return Collections.unmodifiableList(m_userAgentTypes);
    }

    /**
     * Replaces the user agent types.
     */
    public void setUserAgentTypes(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_userAgentTypes, values);
    }

    /**
     * Retrieves the named values element setting.
     */
    public ConfigNamedValues getNamedValuesElement()
    {
        return m_namedValuesElement;
    }

    /**
     * Sets the named values element setting.
     */
    public void setNamedValuesElement(ConfigNamedValues value)
    {
        m_namedValuesElement = value;
    }

    @Override
    public ConfigNamedValues getNamedValues()
    {
        // On the first call this creates an empty named-values child in the card's own namespace,
        // so the method never returns null. After that call, createElement appends the child even
        // if nothing was added to it.
        if (null == getNamedValuesElement())
        {
            setNamedValuesElement(new ConfigNamedValues(getNamespace()));
        }
        return getNamedValuesElement();
    }

    /**
     * Returns the same flag as isAuthRequired, under a get prefix.
     */
    public boolean getAuthRequired()
    {
        return isAuthRequired();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // A null result from the superclass is returned as is; otherwise the eight attribute
        // definitions are added to it.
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
        // The field is read directly, so validation never creates an empty child the way
        // getNamedValues would; named values are checked only when the child exists.
        if (null != m_namedValuesElement)
        {
            validate(messages, Collections.singleton(m_namedValuesElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The booleans are written with the same defaults used when parsing (true, true, false),
        // so the writing side and the reading side agree on every default.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SHOW, isShow(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_REQUIRED, isAuthRequired(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME_REF_ID, getNameRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DESCRIPTION_REF_ID, getDescriptionRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENDPOINT_URL, getEndpointUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SMART_LINK, getSmartLink());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID, getAuthPolicyRefId());
        // Each list value becomes one child element, under the element names the element
        // constructor reads; the named-values child goes last when present.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "ImageSetRef", m_imageSetRefIds);
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "EndpointType", m_endpointTypes);
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "UserAgentType", m_userAgentTypes);
        if (null != m_namedValuesElement)
        {
            append(element, m_namedValuesElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Show", Boolean.valueOf(isShow()), indent + 1);
        StringUtil.toString(sb, "Auth required", Boolean.valueOf(isAuthRequired()), indent + 1);
        StringUtil.toString(sb, "Name ref id", getNameRefId(), indent + 1);
        StringUtil.toString(sb, "Description ref id", getDescriptionRefId(), indent + 1);
        StringUtil.toString(sb, "Endpoint url", getEndpointUrl(), indent + 1);
        StringUtil.toString(sb, "Smart link", getSmartLink(), indent + 1);
        StringUtil.toString(sb, "Auth policy ref id", getAuthPolicyRefId(), indent + 1);
        // Each list is collapsed into one string by StringUtil.toSingleString so it prints as a
        // single field line.
        StringUtil.toString(sb, "Image set ref ids", StringUtil.toSingleString(m_imageSetRefIds), indent + 1);
        StringUtil.toString(sb, "Endpoint types", StringUtil.toSingleString(m_endpointTypes), indent + 1);
        StringUtil.toString(sb, "User agent types", StringUtil.toSingleString(m_userAgentTypes), indent + 1);
        StringUtil.toString(sb, "Named values element", m_namedValuesElement, indent + 1);
        return sb;
    }
}
