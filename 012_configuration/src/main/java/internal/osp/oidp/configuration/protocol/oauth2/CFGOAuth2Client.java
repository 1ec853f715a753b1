/*
 * Models a registered OAuth 2 client as an OAuth2Client element: an enabled flag, a secret, a
 * client type, a signed-request-object flag and six optional children (user info, key set, OpenID
 * Connect settings, redirect URLs, template override and DPoP). Parsing goes through the factory
 * into the private element constructor, the copy constructor copies each child through its own
 * copy constructor, and the convenience constructors build public or confidential clients from a
 * client id and redirect URIs. Each child getter creates and stores an empty child on first call,
 * so after a getter that field is no longer null and validate and createElement will visit it.
 * CFGTemplateOverride keeps per-grant values that may be undefined, and CFGClientUserInfo keeps
 * texts by language tag with a locale lookup.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2Client&gt;: a registered OAuth 2 client: its credentials, redirect URIs, keys and the grants it supports beyond its template.
 */
public class CFGOAuth2Client
        extends ConfigIdBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "OAuth2Client";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_CLIENT_SECRET = "clientSecret";

    private static final String ATTR_CLIENT_TYPE = "clientType";

    private static final String ATTR_REQUIRE_SIGNED_REQUEST_OBJECT = "requireSignedRequestObject";

    /**
     * Declares the four attributes with their defaults: enabled true, clientType confidential,
     * requireSignedRequestObject false; the secret is a plain string. The same defaults appear in
     * the field initializers, the element constructor and createElement.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_CLIENT_SECRET),
            new AttrDefEnum(ATTR_CLIENT_TYPE, ClientType.CONFIDENTIAL).defaultValue(ClientType.CONFIDENTIAL),
            new AttrDefBoolean(ATTR_REQUIRE_SIGNED_REQUEST_OBJECT).defaultValue(false));

    /**
     * Public parsing entry point; the element constructor it calls is private.
     */
    private static final XMLBaseFactory<CFGOAuth2Client> FACTORY = new CFGFactoryBase<CFGOAuth2Client>(TAG_NAME)
    {
        @Override
        public CFGOAuth2Client newInstance(Element element)
        {
            return new CFGOAuth2Client(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2Client> getFactory()
    {
        return FACTORY;
    }

    /**
     * These initializers hold for clients built by the convenience constructors, except the client
     * type, which those constructors set explicitly.
     */
    private boolean m_enabled = true;
    private String m_clientSecret;
    private ClientType m_clientType = ClientType.CONFIDENTIAL;
    private boolean m_requireSignedRequestObject = false;
    private CFGClientUserInfo m_clientUserInfo;
    private CFGKeySet m_keySet;
    private CFGOAuth2ApplicationBase.CFGOpenIdConnect m_openIdConnect;
    private CFGRedirectUrlList m_redirectUrlList;
    private CFGTemplateOverride m_templateOverride;
    private CFGOAuth2ApplicationBase.CFGDPoP m_DPoP;

    public CFGOAuth2Client(CFGOAuth2Client that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_clientSecret = that.m_clientSecret;
        m_clientType = that.m_clientType;
        m_requireSignedRequestObject = that.m_requireSignedRequestObject;
        // Each present child is copied by its copy constructor, so the copy can be edited without
        // touching the source's child objects; absent children stay null instead of being created.
        m_clientUserInfo = (null != that.m_clientUserInfo) ? new CFGClientUserInfo(that.m_clientUserInfo) : null;
        m_keySet = (null != that.m_keySet) ? new CFGKeySet(that.m_keySet) : null;
        m_openIdConnect = (null != that.m_openIdConnect) ? new CFGOAuth2ApplicationBase.CFGOpenIdConnect(that.m_openIdConnect) : null;
        m_redirectUrlList = (null != that.m_redirectUrlList) ? new CFGRedirectUrlList(that.m_redirectUrlList) : null;
        m_templateOverride = (null != that.m_templateOverride) ? new CFGTemplateOverride(that.m_templateOverride) : null;
        m_DPoP = (null != that.m_DPoP) ? new CFGOAuth2ApplicationBase.CFGDPoP(that.m_DPoP) : null;
    }

    private CFGOAuth2Client(Element element)
    {
        super(element);
        // Missing attributes fall back to the same defaults as the field initializers: enabled,
        // confidential, no signed request object required.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_clientSecret = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CLIENT_SECRET);
        m_clientType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CLIENT_TYPE, ClientType.CONFIDENTIAL);
        m_requireSignedRequestObject = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_SIGNED_REQUEST_OBJECT, false);
        // Each child is read with its own factory; the getters below replace a null field with an
        // empty child.
        m_clientUserInfo = newInstance(element, CFGClientUserInfo.getFactory());
        m_keySet = newInstance(element, CFGKeySet.getFactory());
        m_openIdConnect = newInstance(element, CFGOAuth2ApplicationBase.CFGOpenIdConnect.getFactory());
        m_redirectUrlList = newInstance(element, CFGRedirectUrlList.getFactory());
        m_templateOverride = newInstance(element, CFGTemplateOverride.getFactory());
        m_DPoP = newInstance(element, CFGOAuth2ApplicationBase.CFGDPoP.getFactory());
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    public String getClientSecret()
    {
        return m_clientSecret;
    }

    public void setClientSecret(String value)
    {
        m_clientSecret = value;
    }

    public ClientType getClientType()
    {
        return m_clientType;
    }

    public void setClientType(ClientType value)
    {
        m_clientType = value;
    }

    public boolean isRequireSignedRequestObject()
    {
        return m_requireSignedRequestObject;
    }

    public void setRequireSignedRequestObject(boolean value)
    {
        m_requireSignedRequestObject = value;
    }

    /**
     * These setters accept null, which drops the child; the next getter call then creates an empty
     * one in its place.
     */
    public void setClientUserInfo(CFGClientUserInfo value)
    {
        m_clientUserInfo = value;
    }

    public void setKeySet(CFGKeySet value)
    {
        m_keySet = value;
    }

    public void setOpenIdConnect(CFGOAuth2ApplicationBase.CFGOpenIdConnect value)
    {
        m_openIdConnect = value;
    }

    public void setRedirectUrlList(CFGRedirectUrlList value)
    {
        m_redirectUrlList = value;
    }

    public void setTemplateOverride(CFGTemplateOverride value)
    {
        m_templateOverride = value;
    }

    public void setDPoP(CFGOAuth2ApplicationBase.CFGDPoP value)
    {
        m_DPoP = value;
    }

    /**
     * Creates a confidential client with a secret and the given redirect URIs.
     */
    public CFGOAuth2Client(String clientId, String clientSecret, Collection<? extends String> redirectUris)
    {
        // Delegates to the public-client constructor first and only then switches the type to
        // confidential; the order matters, as that constructor sets PUBLIC and would otherwise
        // win.
        this(clientId, redirectUris);
        m_clientSecret = clientSecret;
        m_clientType = ClientType.CONFIDENTIAL;
    }

    /**
     * Creates a public client (without secret) with the given redirect URIs.
     */
    public CFGOAuth2Client(String clientId, Collection<? extends String> redirectUris)
    {
        // The client id is passed as both of the first two base-constructor arguments; getClientId
        // reads it back through getId.
        super(clientId, clientId, TAG_NAME, CFGOConstants.CFGO_NS);
        // A client built without a secret is public; setting a secret later through
        // setClientSecret does not change this type.
        m_clientType = ClientType.PUBLIC;
        // The redirect list is created even for a null or empty collection, so the field is
        // non-null from construction on.
        m_redirectUrlList = new CFGRedirectUrlList();
        if (null != redirectUris)
        {
            for (String uri : redirectUris)
            {
                // Each URI string is wrapped in a CFGOUrl and added in the collection's iteration
                // order.
                m_redirectUrlList.addUrl(new CFGOUrl(uri));
            }
        }
    }

    /**
     * Retrieves the client ID (the ID of the configuration).
     */
    public String getClientId()
    {
        // The client id is the configuration id; no separate field holds it.
        return getId();
    }

    public CFGClientUserInfo getClientUserInfo()
    {
        // The first call stores a new empty user info, so callers can edit the returned object and
        // the change stays in this client. The other five child getters below follow the same
        // pattern.
        if (null == m_clientUserInfo)
        {
            m_clientUserInfo = new CFGClientUserInfo();
        }
        return m_clientUserInfo;
    }

    public CFGKeySet getKeySet()
    {
        if (null == m_keySet)
        {
            m_keySet = new CFGKeySet();
        }
        return m_keySet;
    }

    public CFGOAuth2ApplicationBase.CFGOpenIdConnect getOpenIdConnect()
    {
        if (null == m_openIdConnect)
        {
            m_openIdConnect = new CFGOAuth2ApplicationBase.CFGOpenIdConnect();
        }
        return m_openIdConnect;
    }

    public CFGRedirectUrlList getRedirectUrlList()
    {
        if (null == m_redirectUrlList)
        {
            m_redirectUrlList = new CFGRedirectUrlList();
        }
        return m_redirectUrlList;
    }

    public CFGTemplateOverride getTemplateOverride()
    {
        if (null == m_templateOverride)
        {
            m_templateOverride = new CFGTemplateOverride();
        }
        return m_templateOverride;
    }

    public CFGOAuth2ApplicationBase.CFGDPoP getDPoP()
    {
        if (null == m_DPoP)
        {
            m_DPoP = new CFGOAuth2ApplicationBase.CFGDPoP();
        }
        return m_DPoP;
    }

    /**
     * The client types of RFC 6749, section 2.1.
     */
    public enum ClientType
            implements XMLEnum<ClientType>
    {
        /** A client able to keep its credentials secret (RFC 6749, 2.1). */
        CONFIDENTIAL("confidential"),
        /** A client unable to keep credentials secret (RFC 6749, 2.1). */
        PUBLIC("public");

        /**
         * The token written for the type in XML, "confidential" or "public".
         */
        private final String m_xml;

        ClientType(String xml)
        {
            m_xml = xml;
        }

        @Override
        public ClientType fromXml(String value)
        {
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public ClientType[] enumValues()
        {
            return values();
        }
    }

    /**
     * Configuration element &lt;TemplateOverride&gt;: the grants a client supports where it differs from its template.
     */
    public static class CFGTemplateOverride
            extends XMLBase
    {
        private static final String TAG_NAME = "TemplateOverride";

        private static final String ATTR_SUPPORTS_AUTHORIZATION_CODE = "supportsAuthorizationCode";

        private static final String ATTR_SUPPORTS_IMPLICIT = "supportsImplicit";

        private static final String ATTR_SUPPORTS_ROCREDENTIALS = "supportsROCredentials";

        private static final String ATTR_SUPPORTS_CLIENT_CREDENTIALS = "supportsClientCredentials";

        private static final String ATTR_SUPPORTS_REFRESH_TOKENS = "supportsRefreshTokens";

        private static final String ATTR_SUPPORTS_JWT_BEARER = "supportsJwtBearer";

        /**
         * Declares all six grant flags with default false, which is also what the is* getters
         * report for a flag left undefined.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_SUPPORTS_AUTHORIZATION_CODE).defaultValue(false),
                new AttrDefBoolean(ATTR_SUPPORTS_IMPLICIT).defaultValue(false),
                new AttrDefBoolean(ATTR_SUPPORTS_ROCREDENTIALS).defaultValue(false),
                new AttrDefBoolean(ATTR_SUPPORTS_CLIENT_CREDENTIALS).defaultValue(false),
                new AttrDefBoolean(ATTR_SUPPORTS_REFRESH_TOKENS).defaultValue(false),
                new AttrDefBoolean(ATTR_SUPPORTS_JWT_BEARER).defaultValue(false));

        private static final XMLBaseFactory<CFGTemplateOverride> FACTORY = new CFGFactoryBase<CFGTemplateOverride>(TAG_NAME)
        {
            @Override
            public CFGTemplateOverride newInstance(Element element)
            {
                return new CFGTemplateOverride(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGTemplateOverride> getFactory()
        {
            return FACTORY;
        }

        /**
         * Each flag is tri-state: null means not set on this element, while TRUE or FALSE is an
         * explicit value; the *Defined getters expose the difference.
         */
        private Boolean m_supportsAuthorizationCode;
        private Boolean m_supportsImplicit;
        private Boolean m_supportsROCredentials;
        private Boolean m_supportsClientCredentials;
        private Boolean m_supportsRefreshTokens;
        private Boolean m_supportsJwtBearer;

        public CFGTemplateOverride()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        public CFGTemplateOverride(CFGTemplateOverride that)
        {
            super(that);
            // All six Boolean values are copied, null included, so an undefined flag stays
            // undefined in the copy.
            m_supportsAuthorizationCode = that.m_supportsAuthorizationCode;
            m_supportsImplicit = that.m_supportsImplicit;
            m_supportsROCredentials = that.m_supportsROCredentials;
            m_supportsClientCredentials = that.m_supportsClientCredentials;
            m_supportsRefreshTokens = that.m_supportsRefreshTokens;
            m_supportsJwtBearer = that.m_supportsJwtBearer;
        }

        private CFGTemplateOverride(Element element)
        {
            super(element);
            // Presence is checked first so that an absent attribute gives null instead of the
            // false default; only a present attribute is parsed to TRUE or FALSE. The same is done
            // for each of the six flags.
            m_supportsAuthorizationCode = XMLUtil.hasAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_AUTHORIZATION_CODE) ? Boolean.valueOf(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_AUTHORIZATION_CODE, false)) : null;
            m_supportsImplicit = XMLUtil.hasAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_IMPLICIT) ? Boolean.valueOf(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_IMPLICIT, false)) : null;
            m_supportsROCredentials = XMLUtil.hasAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_ROCREDENTIALS) ? Boolean.valueOf(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_ROCREDENTIALS, false)) : null;
            m_supportsClientCredentials = XMLUtil.hasAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_CLIENT_CREDENTIALS) ? Boolean.valueOf(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_CLIENT_CREDENTIALS, false)) : null;
            m_supportsRefreshTokens = XMLUtil.hasAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_REFRESH_TOKENS) ? Boolean.valueOf(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_REFRESH_TOKENS, false)) : null;
            m_supportsJwtBearer = XMLUtil.hasAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_JWT_BEARER) ? Boolean.valueOf(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_JWT_BEARER, false)) : null;
        }

        public boolean isSupportsAuthorizationCode()
        {
            // An undefined flag reads as false, so this getter alone cannot tell an explicit false
            // from an unset flag; pair it with isSupportsAuthorizationCodeDefined for that. The
            // other five getters work the same way.
            return (null != m_supportsAuthorizationCode) ? m_supportsAuthorizationCode.booleanValue() : false;
        }

        /**
         * Indicates whether the value is configured here (else it is inherited).
         */
        public boolean isSupportsAuthorizationCodeDefined()
        {
            return null != m_supportsAuthorizationCode;
        }

        public void setSupportsAuthorizationCode(boolean value)
        {
            // Setting always makes the flag defined; no method here turns a flag back to
            // undefined.
            m_supportsAuthorizationCode = Boolean.valueOf(value);
        }

        public boolean isSupportsImplicit()
        {
            return (null != m_supportsImplicit) ? m_supportsImplicit.booleanValue() : false;
        }

        /**
         * Indicates whether the value is configured here (else it is inherited).
         */
        public boolean isSupportsImplicitDefined()
        {
            return null != m_supportsImplicit;
        }

        public void setSupportsImplicit(boolean value)
        {
            m_supportsImplicit = Boolean.valueOf(value);
        }

        public boolean isSupportsROCredentials()
        {
            return (null != m_supportsROCredentials) ? m_supportsROCredentials.booleanValue() : false;
        }

        /**
         * Indicates whether the value is configured here (else it is inherited).
         */
        public boolean isSupportsROCredentialsDefined()
        {
            return null != m_supportsROCredentials;
        }

        public void setSupportsROCredentials(boolean value)
        {
            m_supportsROCredentials = Boolean.valueOf(value);
        }

        public boolean isSupportsClientCredentials()
        {
            return (null != m_supportsClientCredentials) ? m_supportsClientCredentials.booleanValue() : false;
        }

        /**
         * Indicates whether the value is configured here (else it is inherited).
         */
        public boolean isSupportsClientCredentialsDefined()
        {
            return null != m_supportsClientCredentials;
        }

        public void setSupportsClientCredentials(boolean value)
        {
            m_supportsClientCredentials = Boolean.valueOf(value);
        }

        public boolean isSupportsRefreshTokens()
        {
            return (null != m_supportsRefreshTokens) ? m_supportsRefreshTokens.booleanValue() : false;
        }

        /**
         * Indicates whether the value is configured here (else it is inherited).
         */
        public boolean isSupportsRefreshTokensDefined()
        {
            return null != m_supportsRefreshTokens;
        }

        public void setSupportsRefreshTokens(boolean value)
        {
            m_supportsRefreshTokens = Boolean.valueOf(value);
        }

        public boolean isSupportsJwtBearer()
        {
            return (null != m_supportsJwtBearer) ? m_supportsJwtBearer.booleanValue() : false;
        }

        /**
         * Indicates whether the value is configured here (else it is inherited).
         */
        public boolean isSupportsJwtBearerDefined()
        {
            return null != m_supportsJwtBearer;
        }

        public void setSupportsJwtBearer(boolean value)
        {
            m_supportsJwtBearer = Boolean.valueOf(value);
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
            // The Boolean objects are passed as they are, null included, so undefined flags reach
            // XMLUtil as null, not as false.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_AUTHORIZATION_CODE, m_supportsAuthorizationCode);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_IMPLICIT, m_supportsImplicit);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_ROCREDENTIALS, m_supportsROCredentials);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_CLIENT_CREDENTIALS, m_supportsClientCredentials);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_REFRESH_TOKENS, m_supportsRefreshTokens);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_JWT_BEARER, m_supportsJwtBearer);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Supports authorization code", m_supportsAuthorizationCode, indent + 1);
            StringUtil.toString(sb, "Supports implicit", m_supportsImplicit, indent + 1);
            StringUtil.toString(sb, "Supports rocredentials", m_supportsROCredentials, indent + 1);
            StringUtil.toString(sb, "Supports client credentials", m_supportsClientCredentials, indent + 1);
            StringUtil.toString(sb, "Supports refresh tokens", m_supportsRefreshTokens, indent + 1);
            StringUtil.toString(sb, "Supports jwt bearer", m_supportsJwtBearer, indent + 1);
            return sb;
        }
    }
    /**
     * The user-visible information about a client (RFC 7591, 2): names, logo, policy and terms of
     * service URIs by language tag, and contacts.
     */
    public static class CFGClientUserInfo
            extends XMLBase
    {
        private static final String TAG_NAME = "ClientUserInfo";

        private static final String TAG_CLIENT_NAME = "ClientName";

        private static final String TAG_LOGO_URI = "LogoUri";

        private static final String TAG_POLICY_URI = "PolicyUri";

        private static final String TAG_TOS_URI = "TosUri";

        private static final String TAG_CONTACT = "Contact";

        private static final String ATTR_LANG = "lang";

        private static final XMLBaseFactory<CFGClientUserInfo> FACTORY = new CFGFactoryBase<CFGClientUserInfo>(TAG_NAME)
        {
            @Override
            public CFGClientUserInfo newInstance(Element element)
            {
                return new CFGClientUserInfo(element);
            }
        };

        public static XMLBaseFactory<CFGClientUserInfo> getFactory()
        {
            return FACTORY;
        }

        /**
         * Four maps from language tag to text, with "" standing for the value without a language;
         * LinkedHashMap keeps insertion order, which fixes both the write order and which entry
         * forLocale meets first. Contacts form an ordered list that may hold duplicates.
         */
        private final Map<String, String> m_clientNames = new LinkedHashMap<>();
        private final Map<String, String> m_logoUris = new LinkedHashMap<>();
        private final Map<String, String> m_policyUris = new LinkedHashMap<>();
        private final Map<String, String> m_tosUris = new LinkedHashMap<>();
        private final List<String> m_contacts = new ArrayList<>();

        public CFGClientUserInfo()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        public CFGClientUserInfo(CFGClientUserInfo that)
        {
            super(that);
            // Strings are immutable, so copying the map entries and the contact list gives the
            // copy independent collections.
            m_clientNames.putAll(that.m_clientNames);
            m_logoUris.putAll(that.m_logoUris);
            m_policyUris.putAll(that.m_policyUris);
            m_tosUris.putAll(that.m_tosUris);
            m_contacts.addAll(that.m_contacts);
        }

        private CFGClientUserInfo(Element element)
        {
            super(element);
            // Read per tag name: all ClientName children, then LogoUri, PolicyUri and TosUri, and
            // finally Contact.
            read(element, TAG_CLIENT_NAME, m_clientNames);
            read(element, TAG_LOGO_URI, m_logoUris);
            read(element, TAG_POLICY_URI, m_policyUris);
            read(element, TAG_TOS_URI, m_tosUris);
            for (Element contact : XMLUtil.getChildElementsNS(element, CFGOConstants.CFGO_NS, TAG_CONTACT))
            {
                // Each contact's text is kept in document order.
                m_contacts.add(XMLUtil.getText(contact));
            }
        }

        private static void read(Element parent, String tagName, Map<String, String> into)
        {
            for (Element child : XMLUtil.getChildElementsNS(parent, CFGOConstants.CFGO_NS, tagName))
            {
                // A missing lang attribute maps to "", the key forLocale falls back to. Two
                // children with the same lang keep only the later text, at the map position of the
                // first.
                into.put(XMLUtil.getAttributeNS(child, Namespace.NULL, ATTR_LANG, ""), XMLUtil.getText(child));
            }
        }

        private static void write(Element parent, String tagName, Map<String, String> values)
        {
            for (Map.Entry<String, String> value : values.entrySet())
            {
                // One child per map entry, in map order, with the text as content and the lang
                // attribute taken from the key; "" is passed as the default, matching the default
                // used by read.
                Element child = XMLUtil.setText(XMLUtil.appendChildNS(parent, CFGOConstants.CFGO_NS, tagName), value.getValue());
                XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_LANG, value.getKey(), "");
            }
        }

        /**
         * Selects the value for the locale: the one of its language tag, else of its language, else
         * the one without language.
         */
        private static String forLocale(Map<String, String> values, Locale locale)
        {
            // Example: with {"": "App", "de": "App DE"} and locale de-AT, the tag "de-AT" finds
            // nothing, the language "de" matches and "App DE" is returned; for fr-FR both miss and
            // "App" comes back. Keys compare ignoring case, and the first matching map entry wins.
            if (null != locale)
            {
                // The full tag is tried before the bare language, so a "de-AT" entry beats a "de"
                // entry when both exist.
                for (String key : new String[] { locale.toLanguageTag(), locale.getLanguage() })
                {
                    for (Map.Entry<String, String> value : values.entrySet())
                    {
                        if (key.equalsIgnoreCase(value.getKey()))
                        {
                            return value.getValue();
                        }
                    }
                }
            }
            // With a null locale or no match this is the no-language value, or null if there is
            // none.
            return values.get("");
        }

        private static void set(Map<String, String> into, Collection<? extends Map.Entry<? extends String, ? extends String>> values)
        {
            // Replaces instead of merging: the map is cleared first, so a null collection leaves
            // it empty.
            into.clear();
            if (null != values)
            {
                for (Map.Entry<? extends String, ? extends String> value : values)
                {
                    // A null key is stored as "", making it the no-language value; for duplicate
                    // keys the last value wins.
                    into.put((null != value.getKey()) ? value.getKey() : "", value.getValue());
                }
            }
        }

        public String getClientName(Locale locale)
        {
            return forLocale(m_clientNames, locale);
        }

        public String getLogoUri(Locale locale)
        {
            return forLocale(m_logoUris, locale);
        }

        public String getPolicyUri(Locale locale)
        {
            return forLocale(m_policyUris, locale);
        }

        public String getTosUri(Locale locale)
        {
            return forLocale(m_tosUris, locale);
        }

        /**
         * Retrieves the client names by language tag ("" for the name without language).
         */
        public Collection<Map.Entry<String, String>> getClientNameFields()
        {
            // A new list on each call: adding to it or removing from it does not change the map.
            return new ArrayList<>(m_clientNames.entrySet());
        }

        public Collection<Map.Entry<String, String>> getLogoUriFields()
        {
            return new ArrayList<>(m_logoUris.entrySet());
        }

        public Collection<Map.Entry<String, String>> getPolicyUriFields()
        {
            return new ArrayList<>(m_policyUris.entrySet());
        }

        public Collection<Map.Entry<String, String>> getTosUriFields()
        {
            return new ArrayList<>(m_tosUris.entrySet());
        }

        public void setClientNames(Collection<? extends Map.Entry<? extends String, ? extends String>> values)
        {
            set(m_clientNames, values);
        }

        public void setLogoUris(Collection<? extends Map.Entry<? extends String, ? extends String>> values)
        {
            set(m_logoUris, values);
        }

        public void setPolicyUris(Collection<? extends Map.Entry<? extends String, ? extends String>> values)
        {
            set(m_policyUris, values);
        }

        public void setTosUris(Collection<? extends Map.Entry<? extends String, ? extends String>> values)
        {
            set(m_tosUris, values);
        }

        public Collection<String> getContacts()
        {
            // Read-only view of the live list; contacts change only through setContacts, which
            // replaces them all.
            return Collections.unmodifiableList(m_contacts);
        }

        public void setContacts(Collection<? extends String> values)
        {
            // Cleared first so the call replaces; a null collection leaves the list empty.
            m_contacts.clear();
            if (null != values)
            {
                m_contacts.addAll(values);
            }
        }

        @Override
        public boolean isEmpty()
        {
            // True only when all five collections are empty.
            return m_clientNames.isEmpty() && m_logoUris.isEmpty() && m_policyUris.isEmpty() && m_tosUris.isEmpty() && m_contacts.isEmpty();
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            write(element, TAG_CLIENT_NAME, m_clientNames);
            write(element, TAG_LOGO_URI, m_logoUris);
            write(element, TAG_POLICY_URI, m_policyUris);
            write(element, TAG_TOS_URI, m_tosUris);
            for (String contact : m_contacts)
            {
                // Contacts come after the four language maps, one Contact child each, in list
                // order.
                XMLUtil.setText(XMLUtil.appendChildNS(element, CFGOConstants.CFGO_NS, TAG_CONTACT), contact);
            }
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Client names", m_clientNames, indent + 1);
            StringUtil.toString(sb, "Logo URIs", m_logoUris, indent + 1);
            StringUtil.toString(sb, "Policy URIs", m_policyUris, indent + 1);
            StringUtil.toString(sb, "Terms of service URIs", m_tosUris, indent + 1);
            StringUtil.toString(sb, "Contacts", m_contacts, indent + 1);
            return sb;
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            // The base items come first; the client's four attributes are appended only to a
            // non-null result.
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // Only children that exist are validated; a child created by a getter counts as existing
        // even when empty.
        if (null != m_clientUserInfo)
        {
            validate(messages, Collections.singleton(m_clientUserInfo));
        }
        if (null != m_keySet)
        {
            validate(messages, Collections.singleton(m_keySet));
        }
        if (null != m_openIdConnect)
        {
            validate(messages, Collections.singleton(m_openIdConnect));
        }
        if (null != m_redirectUrlList)
        {
            validate(messages, Collections.singleton(m_redirectUrlList));
        }
        if (null != m_templateOverride)
        {
            validate(messages, Collections.singleton(m_templateOverride));
        }
        if (null != m_DPoP)
        {
            validate(messages, Collections.singleton(m_DPoP));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Attributes are written with the same defaults used when reading, then the children in a
        // fixed order: user info, key set, OpenID Connect, redirect URLs, template override, DPoP.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_SECRET, m_clientSecret);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_TYPE, m_clientType, ClientType.CONFIDENTIAL);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_SIGNED_REQUEST_OBJECT, m_requireSignedRequestObject, false);
        appendIfNotEmpty(element, m_clientUserInfo);
        appendIfNotEmpty(element, m_keySet);
        appendIfNotEmpty(element, m_openIdConnect);
        appendIfNotEmpty(element, m_redirectUrlList);
        appendIfNotEmpty(element, m_templateOverride);
        appendIfNotEmpty(element, m_DPoP);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        // The secret itself is not passed to the builder, only a fixed mask; null stays null, so
        // the output still shows whether a secret is set.
        StringUtil.toString(sb, "Client secret", (null != m_clientSecret) ? "********" : null, indent + 1);
        StringUtil.toString(sb, "Client type", m_clientType, indent + 1);
        StringUtil.toString(sb, "Require signed request object", Boolean.valueOf(m_requireSignedRequestObject), indent + 1);
        StringUtil.toString(sb, "Client user info", m_clientUserInfo, indent + 1);
        StringUtil.toString(sb, "Key set", m_keySet, indent + 1);
        StringUtil.toString(sb, "Open id connect", m_openIdConnect, indent + 1);
        StringUtil.toString(sb, "Redirect url list", m_redirectUrlList, indent + 1);
        StringUtil.toString(sb, "Template override", m_templateOverride, indent + 1);
        StringUtil.toString(sb, "Dpo p", m_DPoP, indent + 1);
        return sb;
    }
}
