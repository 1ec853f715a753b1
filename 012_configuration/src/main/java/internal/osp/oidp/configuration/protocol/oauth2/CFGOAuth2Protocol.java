/*
 * Holds the OAuth 2 protocol configuration: attributes for the issuer, cookies, registration token
 * lifetime and behaviour switches, plus lists of templates, applications, client groups and client
 * suppliers, and three optional nested objects. The private XML constructor fills every field from
 * a DOM element, createElement writes the fields back and the copy constructor deep-copies them.
 * getValidationItems and validate expose the matching rules, so a new field touches all of these
 * plus buildString. Lookups resolve clients and templates by ID with linear scans, and the first
 * match wins. The DPoP, TLS and token exchange getters create empty objects on first use, which
 * changes what validate later sees.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CookieSameSite;
import internal.osp.oidp.configuration.protocol.CFGProtocolBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2Protocol&gt;: the OAuth 2 and OpenID Connect protocol of the identity service: its issuer, cookies, application templates, clients and token exchange.
 */
public class CFGOAuth2Protocol
        extends CFGProtocolBase
{
    private static final String TAG_NAME = "OAuth2Protocol";

    private static final String ATTR_ISSUER = "issuer";

    private static final String ATTR_COOKIE_PATH = "cookiePath";

    private static final String ATTR_COOKIE_SAME_SITE = "cookieSameSite";

    private static final String ATTR_MAX_COOKIES = "maxCookies";

    private static final String ATTR_REGISTRATION_ACCESS_TOKEN_TTL = "registrationAccessTokenTTL";

    private static final String ATTR_DISABLE_ENCODED_BASIC_AUTH = "disableEncodedBasicAuth";

    private static final String ATTR_ENABLE_JSON_P = "enableJsonP";

    private static final String ATTR_LEGACY_BEARER_AUTH = "legacyBearerAuth";

    private static final String ATTR_LEGACY_COOKIE = "legacyCookie";

    private static final String ATTR_REQUIRE_DYNAMIC_REGISTRATION_AUTHORIZATION = "requireDynamicRegistrationAuthorization";

    private static final String ATTR_SUPPRESS_NON_STANDARD_OUTPUT = "suppressNonStandardOutput";

    private static final String ATTR_USE_ISSUER_RESPONSE_PARAM = "useIssuerResponseParam";

    private static final String ATTR_DYNAMIC_TEMPLATE_REF_ID = "dynamicTemplateRef";

    /**
     * Each default here (CookieSameSite.DEFAULT, 20 cookies, 86400 for the registration access
     * token TTL, false for the switches) is repeated in the field initializers, the XML
     * constructor and createElement. Changing one place without the others makes a new, a parsed
     * and a written object disagree. The integer rules are given the full int range as bounds.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_ISSUER),
            new AttrDefString(ATTR_COOKIE_PATH),
            new AttrDefEnum(ATTR_COOKIE_SAME_SITE, CookieSameSite.DEFAULT).defaultValue(CookieSameSite.DEFAULT),
            new AttrDefInteger(ATTR_MAX_COOKIES, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(20),
            new AttrDefInteger(ATTR_REGISTRATION_ACCESS_TOKEN_TTL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(86400),
            new AttrDefBoolean(ATTR_DISABLE_ENCODED_BASIC_AUTH).defaultValue(false),
            new AttrDefBoolean(ATTR_ENABLE_JSON_P).defaultValue(false),
            new AttrDefBoolean(ATTR_LEGACY_BEARER_AUTH).defaultValue(false),
            new AttrDefBoolean(ATTR_LEGACY_COOKIE).defaultValue(false),
            new AttrDefBoolean(ATTR_REQUIRE_DYNAMIC_REGISTRATION_AUTHORIZATION).defaultValue(false),
            new AttrDefBoolean(ATTR_SUPPRESS_NON_STANDARD_OUTPUT).defaultValue(false),
            new AttrDefBoolean(ATTR_USE_ISSUER_RESPONSE_PARAM).defaultValue(false),
            new AttrDefString(ATTR_DYNAMIC_TEMPLATE_REF_ID));

    /**
     * Bound to the tag name; it only hands a parsed element to the private constructor.
     */
    private static final XMLBaseFactory<CFGOAuth2Protocol> FACTORY = new CFGFactoryBase<CFGOAuth2Protocol>(TAG_NAME)
    {
        @Override
        public CFGOAuth2Protocol newInstance(Element element)
        {
            return new CFGOAuth2Protocol(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2Protocol> getFactory()
    {
        return FACTORY;
    }

    private String m_issuer;
    /**
     * These initializers give objects built with the public constructor the same values that the
     * XML constructor passes as defaults.
     */
    private String m_cookiePath = "/";
    private CookieSameSite m_cookieSameSite = CookieSameSite.DEFAULT;
    private int m_maxCookies = 20;
    private int m_registrationAccessTokenTTL = 86400;
    private boolean m_disableEncodedBasicAuth = false;
    private boolean m_enableJsonP = false;
    private boolean m_legacyBearerAuth = false;
    /**
     * Boxed so that null can mean "not configured here", which isLegacyCookieSet reports and
     * isLegacyCookie reads as false.
     */
    private Boolean m_legacyCookie;
    private boolean m_requireDynamicRegistrationAuthorization = false;
    private boolean m_suppressNonStandardOutput = false;
    private boolean m_useIssuerResponseParam = false;
    private String m_dynamicTemplateRefId;
    private final List<CFGOAuth2ApplicationTemplate> m_templates = new ArrayList<>();
    private final List<CFGOAuth2Application> m_applications = new ArrayList<>();
    private final List<CFGOAuth2Clients> m_clientDefinitions = new ArrayList<>();
    private final List<CFGOAuth2ClientSupplier> m_clientSuppliers = new ArrayList<>();
    /**
     * These three stay null until they are parsed, set, or created on demand by their getters.
     */
    private CFGOAuth2ApplicationBase.CFGDPoP m_DPoP;
    private CFGOAuth2TlsClientAuthDefaults m_tlsClientAuth;
    private CFGTokenExchange m_tokenExchange;

    /**
     * Starts from the field defaults; the lists are empty and the three nested objects stay null.
     */
    public CFGOAuth2Protocol(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGOAuth2Protocol(CFGOAuth2Protocol that)
    {
        super(that);
        m_issuer = that.m_issuer;
        m_cookiePath = that.m_cookiePath;
        m_cookieSameSite = that.m_cookieSameSite;
        m_maxCookies = that.m_maxCookies;
        m_registrationAccessTokenTTL = that.m_registrationAccessTokenTTL;
        m_disableEncodedBasicAuth = that.m_disableEncodedBasicAuth;
        m_enableJsonP = that.m_enableJsonP;
        m_legacyBearerAuth = that.m_legacyBearerAuth;
        m_legacyCookie = that.m_legacyCookie;
        m_requireDynamicRegistrationAuthorization = that.m_requireDynamicRegistrationAuthorization;
        m_suppressNonStandardOutput = that.m_suppressNonStandardOutput;
        m_useIssuerResponseParam = that.m_useIssuerResponseParam;
        m_dynamicTemplateRefId = that.m_dynamicTemplateRefId;
        // Every list element is copied through its own copy constructor, so the copy and the
        // source share no mutable child.
        for (CFGOAuth2ApplicationTemplate item : that.m_templates)
        {
            m_templates.add(new CFGOAuth2ApplicationTemplate(item));
        }
        for (CFGOAuth2Application item : that.m_applications)
        {
            m_applications.add(new CFGOAuth2Application(item));
        }
        for (CFGOAuth2Clients item : that.m_clientDefinitions)
        {
            m_clientDefinitions.add(new CFGOAuth2Clients(item));
        }
        for (CFGOAuth2ClientSupplier item : that.m_clientSuppliers)
        {
            m_clientSuppliers.add(new CFGOAuth2ClientSupplier(item));
        }
        // Nested objects are copied only when present, so a null field in the source stays null in
        // the copy rather than becoming an empty object.
        m_DPoP = (null != that.m_DPoP) ? new CFGOAuth2ApplicationBase.CFGDPoP(that.m_DPoP) : null;
        m_tlsClientAuth = (null != that.m_tlsClientAuth) ? new CFGOAuth2TlsClientAuthDefaults(that.m_tlsClientAuth) : null;
        m_tokenExchange = (null != that.m_tokenExchange) ? new CFGTokenExchange(that.m_tokenExchange) : null;
    }

    private CFGOAuth2Protocol(Element element)
    {
        super(element);
        m_issuer = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ISSUER);
        m_cookiePath = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_COOKIE_PATH, "/");
        m_cookieSameSite = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_COOKIE_SAME_SITE, CookieSameSite.DEFAULT);
        m_maxCookies = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_COOKIES, 20);
        m_registrationAccessTokenTTL = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_REGISTRATION_ACCESS_TOKEN_TTL, 86400);
        m_disableEncodedBasicAuth = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_DISABLE_ENCODED_BASIC_AUTH, false);
        m_enableJsonP = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLE_JSON_P, false);
        m_legacyBearerAuth = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_LEGACY_BEARER_AUTH, false);
        // The attribute is checked for first, so an absent legacyCookie stays null instead of
        // collapsing into an explicit false.
        m_legacyCookie = XMLUtil.hasAttributeNS(element, Namespace.NULL, ATTR_LEGACY_COOKIE) ? Boolean.valueOf(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_LEGACY_COOKIE, false)) : null;
        m_requireDynamicRegistrationAuthorization = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_DYNAMIC_REGISTRATION_AUTHORIZATION, false);
        m_suppressNonStandardOutput = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPRESS_NON_STANDARD_OUTPUT, false);
        m_useIssuerResponseParam = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_ISSUER_RESPONSE_PARAM, false);
        m_dynamicTemplateRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DYNAMIC_TEMPLATE_REF_ID);
        m_templates.addAll(newCollection(element, CFGOAuth2ApplicationTemplate.getFactory()));
        m_applications.addAll(newCollection(element, CFGOAuth2Application.getFactory()));
        m_clientDefinitions.addAll(newCollection(element, CFGOAuth2Clients.getFactory()));
        m_clientSuppliers.addAll(newCollection(element, CFGOAuth2ClientSupplier.getFactory()));
        m_DPoP = newInstance(element, CFGOAuth2ApplicationBase.CFGDPoP.getFactory());
        m_tlsClientAuth = newInstance(element, CFGOAuth2TlsClientAuthDefaults.getFactory());
        m_tokenExchange = newInstance(element, CFGTokenExchange.getFactory());
    }

    public String getIssuer()
    {
        return m_issuer;
    }

    public void setIssuer(String value)
    {
        m_issuer = value;
    }

    public String getCookiePath()
    {
        return m_cookiePath;
    }

    public void setCookiePath(String value)
    {
        m_cookiePath = value;
    }

    public CookieSameSite getCookieSameSite()
    {
        return m_cookieSameSite;
    }

    public void setCookieSameSite(CookieSameSite value)
    {
        m_cookieSameSite = value;
    }

    public int getMaxCookies()
    {
        return m_maxCookies;
    }

    public void setMaxCookies(int value)
    {
        m_maxCookies = value;
    }

    public int getRegistrationAccessTokenTTL()
    {
        return m_registrationAccessTokenTTL;
    }

    public void setRegistrationAccessTokenTTL(int value)
    {
        m_registrationAccessTokenTTL = value;
    }

    public boolean isDisableEncodedBasicAuth()
    {
        return m_disableEncodedBasicAuth;
    }

    public void setDisableEncodedBasicAuth(boolean value)
    {
        m_disableEncodedBasicAuth = value;
    }

    public boolean isEnableJsonP()
    {
        return m_enableJsonP;
    }

    public void setEnableJsonP(boolean value)
    {
        m_enableJsonP = value;
    }

    public boolean isLegacyBearerAuth()
    {
        return m_legacyBearerAuth;
    }

    public void setLegacyBearerAuth(boolean value)
    {
        m_legacyBearerAuth = value;
    }

    public boolean isLegacyCookie()
    {
        // An unset value reads as false, the same as an explicit false; only isLegacyCookieSet
        // tells the two apart.
        return (null != m_legacyCookie) ? m_legacyCookie.booleanValue() : false;
    }

    /**
     * Indicates whether the value is configured here (else it is inherited).
     */
    public boolean isLegacyCookieSet()
    {
        return null != m_legacyCookie;
    }

    public void setLegacyCookie(boolean value)
    {
        // Always stores a non-null value, so after any call isLegacyCookieSet is true; no setter
        // returns the field to the unset state.
        m_legacyCookie = Boolean.valueOf(value);
    }

    public boolean isRequireDynamicRegistrationAuthorization()
    {
        return m_requireDynamicRegistrationAuthorization;
    }

    public void setRequireDynamicRegistrationAuthorization(boolean value)
    {
        m_requireDynamicRegistrationAuthorization = value;
    }

    public boolean isSuppressNonStandardOutput()
    {
        return m_suppressNonStandardOutput;
    }

    public void setSuppressNonStandardOutput(boolean value)
    {
        m_suppressNonStandardOutput = value;
    }

    public boolean isUseIssuerResponseParam()
    {
        return m_useIssuerResponseParam;
    }

    public void setUseIssuerResponseParam(boolean value)
    {
        m_useIssuerResponseParam = value;
    }

    public String getDynamicTemplateRefId()
    {
        return m_dynamicTemplateRefId;
    }

    public void setDynamicTemplateRefId(String value)
    {
        m_dynamicTemplateRefId = value;
    }

    public Collection<CFGOAuth2ApplicationTemplate> getTemplates()
    {
        // Read-only live view; templates added later through addTemplate appear in it. The other
        // list getters below behave the same way.
        return Collections.unmodifiableList(m_templates);
    }

    public void addTemplate(CFGOAuth2ApplicationTemplate value)
    {
        // Null is dropped here and in the other add methods, so the lookup loops never meet a null
        // element.
        if (null != value)
        {
            m_templates.add(value);
        }
    }

    public Collection<CFGOAuth2Application> getApplications()
    {
        return Collections.unmodifiableList(m_applications);
    }

    public void addApplication(CFGOAuth2Application value)
    {
        if (null != value)
        {
            m_applications.add(value);
        }
    }

    public Collection<CFGOAuth2Clients> getClientDefinitions()
    {
        return Collections.unmodifiableList(m_clientDefinitions);
    }

    public void addClientDefinition(CFGOAuth2Clients value)
    {
        if (null != value)
        {
            m_clientDefinitions.add(value);
        }
    }

    public Collection<CFGOAuth2ClientSupplier> getClientSuppliers()
    {
        return Collections.unmodifiableList(m_clientSuppliers);
    }

    public void addClientSupplier(CFGOAuth2ClientSupplier value)
    {
        if (null != value)
        {
            m_clientSuppliers.add(value);
        }
    }

    public void setDPoP(CFGOAuth2ApplicationBase.CFGDPoP value)
    {
        m_DPoP = value;
    }

    public void setTlsClientAuth(CFGOAuth2TlsClientAuthDefaults value)
    {
        m_tlsClientAuth = value;
    }

    public void setTokenExchange(CFGTokenExchange value)
    {
        m_tokenExchange = value;
    }

    @Override
    public String getType()
    {
        return "oauth2";
    }

    @Override
    protected String getDefaultJavaClass()
    {
        // The class is named only as a string, so the compiler does not check it; renaming or
        // moving that class requires this literal to be updated by hand.
        return "internal.osp.oidp.service.oauth2.OAuth2Protocol";
    }

    /**
     * Retrieves the configured application with the given client ID; <code>null</code> if none.
     */
    public CFGOAuth2Application getApplication(String clientId)
    {
        // Linear scan in list order. If two applications share a client ID, the earlier one wins.
        // A null ID matches nothing, so the loop ends and null is returned.
        for (CFGOAuth2Application application : m_applications)
        {
            if (null != clientId && clientId.equals(application.getClientId()))
            {
                return application;
            }
        }
        return null;
    }

    /**
     * Retrieves the client with the given ID and the group (and so the template) it belongs to;
     * <code>null</code> if none.
     */
    public Map.Entry<CFGOAuth2Client, CFGOAuth2Clients> getClientDefinition(String clientId)
    {
        // Searches the groups in list order, then each group's clients, and returns at the first
        // match. The entry's value is the group, whose getTemplateRefId names the client's
        // template. Example: groups G1 {a, b} and G2 {b} searched for "b" give (b of G1, G1). A
        // null ID yields null.
        for (CFGOAuth2Clients clients : m_clientDefinitions)
        {
            for (CFGOAuth2Client client : clients.getClients())
            {
                if (null != clientId && clientId.equals(client.getClientId()))
                {
                    return new AbstractMap.SimpleImmutableEntry<>(client, clients);
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the enabled templates.
     */
    public Collection<CFGOAuth2ApplicationTemplate> getEnabledTemplates()
    {
        // Builds a fresh list on each call that is not backed by m_templates, so callers may
        // change it, and later template changes do not reach it.
        List<CFGOAuth2ApplicationTemplate> result = new ArrayList<>();
        for (CFGOAuth2ApplicationTemplate template : m_templates)
        {
            if (template.isEnabled())
            {
                result.add(template);
            }
        }
        return result;
    }

    /**
     * Retrieves the enabled template with the given ID; <code>null</code> if none.
     */
    public CFGOAuth2ApplicationTemplate getEnabledTemplate(String id)
    {
        // Disabled templates are filtered out before the ID is compared. Example: T (id "x",
        // disabled) followed by U (id "x", enabled) returns U; with only T present, the result is
        // null.
        for (CFGOAuth2ApplicationTemplate template : getEnabledTemplates())
        {
            if (null != id && id.equals(template.getId()))
            {
                return template;
            }
        }
        return null;
    }

    /**
     * Retrieves the enabled template for dynamic client registration (RFC 7591) with the given
     * ID; <code>null</code> if none.
     */
    public CFGOAuth2ApplicationTemplate getDynamicClientRegistrationTemplate(String id)
    {
        CFGOAuth2ApplicationTemplate template = getEnabledTemplate(id);
        // A template that is enabled but not marked for dynamic registration is treated as absent.
        return (null != template && template.isDynamicClientRegistration()) ? template : null;
    }

    /**
     * Retrieves the template used for clients that register without naming one: the configured
     * one, else the first enabled template for dynamic registration; <code>null</code> if none.
     */
    public CFGOAuth2ApplicationTemplate getDynamicApplicationTemplateDefault()
    {
        // When the reference is defined, it alone decides the result. If that template is missing,
        // disabled or not for dynamic registration, null is returned with no fall-back to the scan
        // below. Example: dynamicTemplateRef "A", with A disabled and B enabled for dynamic
        // registration, returns null; with no reference defined, the same templates return B.
        if (StringUtil.isDefined(m_dynamicTemplateRefId))
        {
            return getDynamicClientRegistrationTemplate(m_dynamicTemplateRefId);
        }
        // Without a reference, the first enabled dynamic-registration template in list order is
        // chosen, so reordering the templates can change the default.
        for (CFGOAuth2ApplicationTemplate template : getEnabledTemplates())
        {
            if (template.isDynamicClientRegistration())
            {
                return template;
            }
        }
        return null;
    }

    public CFGOAuth2ApplicationBase.CFGDPoP getDPoP()
    {
        // Creates and keeps an empty object on the first call, so this getter never returns null.
        // After that call, validate checks the object and createElement hands it to
        // appendIfNotEmpty instead of null. The two getters below behave the same way.
        if (null == m_DPoP)
        {
            m_DPoP = new CFGOAuth2ApplicationBase.CFGDPoP();
        }
        return m_DPoP;
    }

    public CFGOAuth2TlsClientAuthDefaults getTlsClientAuth()
    {
        if (null == m_tlsClientAuth)
        {
            m_tlsClientAuth = new CFGOAuth2TlsClientAuthDefaults();
        }
        return m_tlsClientAuth;
    }

    public CFGTokenExchange getTokenExchange()
    {
        if (null == m_tokenExchange)
        {
            m_tokenExchange = new CFGTokenExchange();
        }
        return m_tokenExchange;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The parent may return null; the rules are appended only to a non-null result, which is
        // returned as given.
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
        validate(messages, m_templates);
        validate(messages, m_applications);
        validate(messages, m_clientDefinitions);
        validate(messages, m_clientSuppliers);
        // The single nested objects are validated only when present. They are wrapped in singleton
        // collections so they go through the same collection-based validate call as the lists.
        if (null != m_DPoP)
        {
            validate(messages, Collections.singleton(m_DPoP));
        }
        if (null != m_tlsClientAuth)
        {
            validate(messages, Collections.singleton(m_tlsClientAuth));
        }
        if (null != m_tokenExchange)
        {
            validate(messages, Collections.singleton(m_tokenExchange));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ISSUER, m_issuer);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_COOKIE_PATH, m_cookiePath);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_COOKIE_SAME_SITE, m_cookieSameSite, CookieSameSite.DEFAULT);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_COOKIES, m_maxCookies, 20);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REGISTRATION_ACCESS_TOKEN_TTL, m_registrationAccessTokenTTL, 86400);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DISABLE_ENCODED_BASIC_AUTH, m_disableEncodedBasicAuth, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLE_JSON_P, m_enableJsonP, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LEGACY_BEARER_AUTH, m_legacyBearerAuth, false);
        // Unlike the switches above, this passes the boxed field with no default, so its unset
        // state reaches the writer unchanged.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LEGACY_COOKIE, m_legacyCookie);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_DYNAMIC_REGISTRATION_AUTHORIZATION, m_requireDynamicRegistrationAuthorization, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPRESS_NON_STANDARD_OUTPUT, m_suppressNonStandardOutput, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_ISSUER_RESPONSE_PARAM, m_useIssuerResponseParam, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DYNAMIC_TEMPLATE_REF_ID, m_dynamicTemplateRefId);
        // Children are written in a fixed order: templates, applications, client groups and
        // suppliers, then DPoP, TLS client auth and token exchange.
        append(element, m_templates);
        append(element, m_applications);
        append(element, m_clientDefinitions);
        append(element, m_clientSuppliers);
        appendIfNotEmpty(element, m_DPoP);
        appendIfNotEmpty(element, m_tlsClientAuth);
        appendIfNotEmpty(element, m_tokenExchange);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Every field is rendered one indent level deeper than the element itself.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Issuer", m_issuer, indent + 1);
        StringUtil.toString(sb, "Cookie path", m_cookiePath, indent + 1);
        StringUtil.toString(sb, "Cookie same site", m_cookieSameSite, indent + 1);
        StringUtil.toString(sb, "Max cookies", Integer.valueOf(m_maxCookies), indent + 1);
        StringUtil.toString(sb, "Registration access token ttl", Integer.valueOf(m_registrationAccessTokenTTL), indent + 1);
        StringUtil.toString(sb, "Disable encoded basic auth", Boolean.valueOf(m_disableEncodedBasicAuth), indent + 1);
        StringUtil.toString(sb, "Enable json p", Boolean.valueOf(m_enableJsonP), indent + 1);
        StringUtil.toString(sb, "Legacy bearer auth", Boolean.valueOf(m_legacyBearerAuth), indent + 1);
        StringUtil.toString(sb, "Legacy cookie", m_legacyCookie, indent + 1);
        StringUtil.toString(sb, "Require dynamic registration authorization", Boolean.valueOf(m_requireDynamicRegistrationAuthorization), indent + 1);
        StringUtil.toString(sb, "Suppress non standard output", Boolean.valueOf(m_suppressNonStandardOutput), indent + 1);
        StringUtil.toString(sb, "Use issuer response param", Boolean.valueOf(m_useIssuerResponseParam), indent + 1);
        StringUtil.toString(sb, "Dynamic template ref id", m_dynamicTemplateRefId, indent + 1);
        StringUtil.toString(sb, "Templates", m_templates, indent + 1);
        StringUtil.toString(sb, "Applications", m_applications, indent + 1);
        StringUtil.toString(sb, "Client definitions", m_clientDefinitions, indent + 1);
        StringUtil.toString(sb, "Client suppliers", m_clientSuppliers, indent + 1);
        StringUtil.toString(sb, "Dpo p", m_DPoP, indent + 1);
        StringUtil.toString(sb, "Tls client auth", m_tlsClientAuth, indent + 1);
        StringUtil.toString(sb, "Token exchange", m_tokenExchange, indent + 1);
        return sb;
    }
}
