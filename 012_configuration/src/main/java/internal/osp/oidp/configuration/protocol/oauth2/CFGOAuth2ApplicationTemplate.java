/*
 * Holds the settings of an OAuth 2 application template, which CFGOAuth2Application's
 * client-plus-template constructor copies into each client application, and adds a dynamic client
 * registration flag and a registration access token lifetime. The lifetime is kept as a nullable
 * Integer so that "not configured" can be told apart from an explicit 0. Elements are parsed
 * through the static factory and the private Element constructor, and createElement and
 * buildString write the state back out.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2ApplicationTemplate&gt;: settings shared by the clients made from the template, including clients registered dynamically (RFC 7591).
 */
public class CFGOAuth2ApplicationTemplate
        extends CFGOAuth2ApplicationBase
{
    private static final String TAG_NAME = "OAuth2ApplicationTemplate";

    private static final String ATTR_DYNAMIC_CLIENT_REGISTRATION = "dynamicClientRegistration";

    private static final String ATTR_REGISTRATION_ACCESS_TOKEN_TTL = "registrationAccessTokenTTL";

    /**
     * The registration access token lifetime accepts the full int range, including negatives, with
     * 0 as its validation default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_DYNAMIC_CLIENT_REGISTRATION).defaultValue(false),
            new AttrDefInteger(ATTR_REGISTRATION_ACCESS_TOKEN_TTL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0));

    private static final XMLBaseFactory<CFGOAuth2ApplicationTemplate> FACTORY = new CFGFactoryBase<CFGOAuth2ApplicationTemplate>(TAG_NAME)
    {
        @Override
        public CFGOAuth2ApplicationTemplate newInstance(Element element)
        {
            return new CFGOAuth2ApplicationTemplate(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2ApplicationTemplate> getFactory()
    {
        return FACTORY;
    }

    private boolean m_dynamicClientRegistration = false;
    /**
     * Null means not configured here; getRegistrationAccessTokenTTL then reports 0 and
     * isRegistrationAccessTokenTTLSet reports false.
     */
    private Integer m_registrationAccessTokenTTL;

    public CFGOAuth2ApplicationTemplate(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGOAuth2ApplicationTemplate(CFGOAuth2ApplicationTemplate that)
    {
        super(that);
        // The Integer is copied by reference; this is fine because Integer objects cannot be
        // changed.
        m_dynamicClientRegistration = that.m_dynamicClientRegistration;
        m_registrationAccessTokenTTL = that.m_registrationAccessTokenTTL;
    }

    private CFGOAuth2ApplicationTemplate(Element element)
    {
        super(element);
        m_dynamicClientRegistration = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_DYNAMIC_CLIENT_REGISTRATION, false);
        // The attribute is stored as an Integer object, not a primitive with a default, so its
        // absence can remain null.
        m_registrationAccessTokenTTL = XMLUtil.getIntegerClassAttributeNS(element, Namespace.NULL, ATTR_REGISTRATION_ACCESS_TOKEN_TTL);
    }

    public boolean isDynamicClientRegistration()
    {
        return m_dynamicClientRegistration;
    }

    public void setDynamicClientRegistration(boolean value)
    {
        m_dynamicClientRegistration = value;
    }

    public int getRegistrationAccessTokenTTL()
    {
        // An unset value and an explicit 0 both return 0; only isRegistrationAccessTokenTTLSet
        // tells them apart.
        return (null != m_registrationAccessTokenTTL) ? m_registrationAccessTokenTTL.intValue() : 0;
    }

    /**
     * Indicates whether the value is configured here (else it is inherited).
     */
    public boolean isRegistrationAccessTokenTTLSet()
    {
        return null != m_registrationAccessTokenTTL;
    }

    public void setRegistrationAccessTokenTTL(int value)
    {
        // Once a value is set, it cannot be returned to unset through this class.
        m_registrationAccessTokenTTL = Integer.valueOf(value);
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
        // The dynamic registration flag is written with false as its default, matching the parse
        // default, while the lifetime is passed as the nullable Integer with no default.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DYNAMIC_CLIENT_REGISTRATION, m_dynamicClientRegistration, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REGISTRATION_ACCESS_TOKEN_TTL, m_registrationAccessTokenTTL);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Dynamic client registration", Boolean.valueOf(m_dynamicClientRegistration), indent + 1);
        StringUtil.toString(sb, "Registration access token ttl", m_registrationAccessTokenTTL, indent + 1);
        return sb;
    }
}
