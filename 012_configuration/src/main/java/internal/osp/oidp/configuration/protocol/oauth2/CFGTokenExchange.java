/*
 * Models the OAuth 2 token exchange section of the configuration as a tree of XML-backed objects.
 * The outer element holds an on/off flag, a list of resources and an optional default resource.
 * Each resource holds a URI, an enabled flag, audiences, an actor-claims matching mode and its
 * output tokens. Each output token holds a type, an encoding, a lifetime, optional SAML 1.1 and
 * SAML 2 access settings and an attribute mapping. Every class can be built from code, as a deep
 * copy, or from a DOM element through its static factory, and each of its override hooks
 * (validation items, validation, element creation, debug string) calls the base first and then
 * adds its own data. Each attribute default appears in four places (field initializer, parse
 * default, validation item and the default passed when writing), and all four must be changed
 * together.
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
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.protocol.saml.CFGSAMLAccessSettings;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1SPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2SPAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;TokenExchange&gt;: OAuth 2 token exchange (RFC 8693): the resources tokens may be exchanged for.
 */
public class CFGTokenExchange
        extends XMLBase
{
    private static final String TAG_NAME = "TokenExchange";

    private static final String ATTR_ENABLED = "enabled";

    private static final String TAG_DEFAULT_RESOURCE = "DefaultResource";

    /**
     * Attribute rules for the outer element; the false default matches the field initializer, the
     * element constructor's fallback and the value passed in createElement.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(false));

    /**
     * Parsing from XML reaches the private element constructor through this anonymous factory,
     * which is bound to the TokenExchange tag name.
     */
    private static final XMLBaseFactory<CFGTokenExchange> FACTORY = new CFGFactoryBase<CFGTokenExchange>(TAG_NAME)
    {
        @Override
        public CFGTokenExchange newInstance(Element element)
        {
            return new CFGTokenExchange(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGTokenExchange> getFactory()
    {
        return FACTORY;
    }

    /**
     * Off unless the enabled attribute or setEnabled turns it on.
     */
    private boolean m_enabled = false;
    /**
     * Resources in document or insertion order; the list is final so getResourceDefs can hand out
     * a read-only view that reflects later additions.
     */
    private final List<CFGResource> m_resourceDefs = new ArrayList<>();
    /**
     * Null when no DefaultResource child was parsed and none was set; validate and createElement
     * both skip it then.
     */
    private CFGResource m_defaultResource;

    /**
     * Starts disabled, with no resources and no default resource.
     */
    public CFGTokenExchange()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Deep copy: each resource, and the default resource if present, is rebuilt through
     * CFGResource's copy constructor, so editing one object's resources does not change the
     * other's.
     */
    public CFGTokenExchange(CFGTokenExchange that)
    {
        super(that);
        m_enabled = that.m_enabled;
        for (CFGResource item : that.m_resourceDefs)
        {
            m_resourceDefs.add(new CFGResource(item));
        }
        m_defaultResource = (null != that.m_defaultResource) ? new CFGResource(that.m_defaultResource) : null;
    }

    private CFGTokenExchange(Element element)
    {
        super(element);
        // A missing attribute reads as false, matching the field default.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
        m_resourceDefs.addAll(newCollection(element, CFGResource.getFactory()));
        // The default resource sits inside a DefaultResource wrapper child, so the wrapper is
        // looked up first and the resource is parsed from it; createElement writes the same
        // nesting.
        m_defaultResource = newInstance(XMLUtil.getChildElementNS(element, CFGOConstants.CFGO_NS, TAG_DEFAULT_RESOURCE), CFGResource.getFactory());
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Read-only view over the live list: callers cannot modify it, but resources added later
     * through addResourceDef show up in it.
     */
    public Collection<CFGResource> getResourceDefs()
    {
        return Collections.unmodifiableList(m_resourceDefs);
    }

    /**
     * A null argument is dropped silently, so this method never puts a null entry into the list.
     */
    public void addResourceDef(CFGResource value)
    {
        if (null != value)
        {
            m_resourceDefs.add(value);
        }
    }

    public CFGResource getDefaultResource()
    {
        return m_defaultResource;
    }

    /**
     * Accepts null, which removes the default resource from validation and output.
     */
    public void setDefaultResource(CFGResource value)
    {
        m_defaultResource = value;
    }

    /**
     * How the claims of the actor token are matched.
     */
    public enum ActorClaimsMatch
            implements XMLEnum<ActorClaimsMatch>
    {
        /** Every configured actor claim must match. */
        ALL("all"),
        /** At least one configured actor claim must match. */
        ONE("one");

        private final String m_xml;

        ActorClaimsMatch(String xml)
        {
            m_xml = xml;
        }

        /**
         * Hands the text and this constant to XMLUtil.parseEnum, so the shared helper can reach
         * toXml and enumValues through the XMLEnum interface; any constant can act as the
         * receiver.
         */
        @Override
        public ActorClaimsMatch fromXml(String value)
        {
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            // Returns the lower-case XML spelling: ONE is written as "one", not as the Java
            // constant name.
            return m_xml;
        }

        @Override
        public ActorClaimsMatch[] enumValues()
        {
            // values() returns a new array on each call, so a caller that changes the result does
            // not affect the enum.
            return values();
        }
    }

    /**
     * Configuration element &lt;Resource&gt;: a resource tokens may be exchanged for (RFC 8693), the token types issued for it and how the actor is checked.
     */
    public static class CFGResource
            extends ConfigIdBase
    {
        private static final String TAG_NAME = "Resource";

        private static final String ATTR_URI = "uri";

        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_AUDIENCES = "audiences";

        private static final String ATTR_ACTOR_CLAIMS_MATCH = "actorClaimsMatch";

        /**
         * Resource attribute rules: uri and audiences are free strings; enabled defaults to true
         * and actorClaimsMatch to ALL, the same defaults the fields, the element constructor and
         * createElement use.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_URI),
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
                new AttrDefString(ATTR_AUDIENCES),
                new AttrDefEnum(ATTR_ACTOR_CLAIMS_MATCH, ActorClaimsMatch.ALL).defaultValue(ActorClaimsMatch.ALL));

        private static final XMLBaseFactory<CFGResource> FACTORY = new CFGFactoryBase<CFGResource>(TAG_NAME)
        {
            @Override
            public CFGResource newInstance(Element element)
            {
                return new CFGResource(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGResource> getFactory()
        {
            return FACTORY;
        }

        private String m_uri;
        /**
         * Enabled unless the attribute or setEnabled says otherwise; this is the reverse of the
         * outer element's default.
         */
        private boolean m_enabled = true;
        /**
         * Audience values in parsed or set order; duplicates are kept.
         */
        private final List<String> m_audiences = new ArrayList<>();
        private ActorClaimsMatch m_actorClaimsMatch = ActorClaimsMatch.ALL;
        /**
         * Output token definitions in order; getOutputToken searches them front to back.
         */
        private final List<CFGOutputToken> m_outputTokens = new ArrayList<>();

        /**
         * Builds a resource from its URI alone; enabled, ALL matching, no audiences and no output
         * tokens come from the field initializers.
         */
        public CFGResource(String uri)
        {
            super(uri, uri, TAG_NAME, CFGOConstants.CFGO_NS);
            m_uri = uri;
        }

        /**
         * Copies the audiences into this resource's own list and rebuilds every output token
         * through its copy constructor, so the two resources share no mutable lists.
         */
        public CFGResource(CFGResource that)
        {
            super(that);
            m_uri = that.m_uri;
            m_enabled = that.m_enabled;
            m_audiences.addAll(that.m_audiences);
            m_actorClaimsMatch = that.m_actorClaimsMatch;
            for (CFGOutputToken item : that.m_outputTokens)
            {
                m_outputTokens.add(new CFGOutputToken(item));
            }
        }

        private CFGResource(Element element)
        {
            super(element);
            m_uri = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URI);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
            // All audiences come from a single attribute whose values are separated by whitespace.
            String audiencesValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUDIENCES);
            if (StringUtil.isDefined(audiencesValue))
            {
                // trim must come before split because String.split keeps a leading empty string.
                // For example, " a  b" is trimmed to "a  b", which splits on "\\s+" into [a, b];
                // without the trim the result would be ["", "a", "b"].
                m_audiences.addAll(Arrays.asList(audiencesValue.trim().split("\\s+")));
            }
            // A missing attribute falls back to ALL.
            m_actorClaimsMatch = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ACTOR_CLAIMS_MATCH, ActorClaimsMatch.ALL);
            m_outputTokens.addAll(newCollection(element, CFGOutputToken.getFactory()));
        }

        public String getUri()
        {
            return m_uri;
        }

        public void setUri(String value)
        {
            m_uri = value;
        }

        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        public Collection<String> getAudiences()
        {
            return Collections.unmodifiableList(m_audiences);
        }

        /**
         * Replaces the audiences rather than merging them; null leaves the list empty.
         */
        public void setAudiences(Collection<? extends String> values)
        {
            m_audiences.clear();
            if (null != values)
            {
                m_audiences.addAll(values);
            }
        }

        public ActorClaimsMatch getActorClaimsMatch()
        {
            return m_actorClaimsMatch;
        }

        public void setActorClaimsMatch(ActorClaimsMatch value)
        {
            m_actorClaimsMatch = value;
        }

        /**
         * Read-only live view, as with getResourceDefs.
         */
        public Collection<CFGOutputToken> getOutputTokens()
        {
            return Collections.unmodifiableList(m_outputTokens);
        }

        public void addOutputTokenDef(CFGOutputToken value)
        {
            if (null != value)
            {
                m_outputTokens.add(value);
            }
        }

        /**
         * Retrieves the definition of the output token of the given type; <code>null</code> if none.
         */
        public CFGOutputToken getOutputToken(String tokenType)
        {
            // Linear scan that returns the first token whose type equals the argument, so with
            // duplicate types the earlier token wins: for tokens typed A, B, A, a lookup of A
            // returns the first. A null argument never matches and yields null, and tokens with a
            // null type are never returned because equals is called on the argument.
            for (CFGOutputToken token : m_outputTokens)
            {
                if (null != tokenType && tokenType.equals(token.getTokenType()))
                {
                    return token;
                }
            }
            return null;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // The base collects its items first; this class appends its static items only when the
            // base returned a collection.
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
            // Base checks run first, then each output token is validated through the base helper.
            validate(messages, m_outputTokens);
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URI, m_uri);
            // Passes true as the default, the same value the element constructor falls back to.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
            // Joins with single spaces, so [a, b] becomes "a b" and reads back as the same list;
            // an empty list is passed as null instead of an empty string.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUDIENCES, m_audiences.isEmpty() ? null : String.join(" ", m_audiences));
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ACTOR_CLAIMS_MATCH, m_actorClaimsMatch, ActorClaimsMatch.ALL);
            // Output tokens become child elements after the attributes are set, in list order.
            append(element, m_outputTokens);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Fields are written at indent + 1, one level below the indent passed in.
            StringUtil.toString(sb, "Uri", m_uri, indent + 1);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
            StringUtil.toString(sb, "Audiences", m_audiences, indent + 1);
            StringUtil.toString(sb, "Actor claims match", m_actorClaimsMatch, indent + 1);
            StringUtil.toString(sb, "Output tokens", m_outputTokens, indent + 1);
            return sb;
        }
    }
    /**
     * Configuration element &lt;OutputToken&gt;: a token type (RFC 8693, 3) issued for a resource, with its encoding, lifetime and claims.
     */
    public static class CFGOutputToken
            extends XMLBase
    {
        private static final String TAG_NAME = "OutputToken";

        private static final String ATTR_TOKEN_TYPE = "tokenType";

        private static final String ATTR_TOKEN_ENCODING = "tokenEncoding";

        private static final String ATTR_TOKEN_TTL = "tokenTTL";

        /**
         * Output token rules: the token type is free text, the encoding defaults to JWT, and
         * tokenTTL defaults to 3600 with the whole int range accepted by this item.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_TOKEN_TYPE),
                new AttrDefEnum(ATTR_TOKEN_ENCODING, TokenEncoding.JWT).defaultValue(TokenEncoding.JWT),
                new AttrDefInteger(ATTR_TOKEN_TTL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(3600));

        private static final XMLBaseFactory<CFGOutputToken> FACTORY = new CFGFactoryBase<CFGOutputToken>(TAG_NAME)
        {
            @Override
            public CFGOutputToken newInstance(Element element)
            {
                return new CFGOutputToken(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGOutputToken> getFactory()
        {
            return FACTORY;
        }

        private String m_tokenType;
        private TokenEncoding m_tokenEncoding = TokenEncoding.JWT;
        /**
         * This 3600 must match the parse default, the validation default and the createElement
         * default.
         */
        private int m_tokenTTL = 3600;
        /**
         * Optional SAML settings stay null unless parsed or set, and validate skips a null one.
         */
        private CFGSAML1SPAccessSettings m_SAML1AccessSettings;
        private CFGSAML2SPAccessSettings m_SAML2AccessSettings;

        public CFGOutputToken(String tokenType)
        {
            // Encoding JWT, a TTL of 3600, no SAML settings and an empty attribute mapping come
            // from the field initializers.
            super(TAG_NAME, CFGOConstants.CFGO_NS);
            m_tokenType = tokenType;
        }

        public CFGOutputToken(CFGOutputToken that)
        {
            super(that);
            m_tokenType = that.m_tokenType;
            m_tokenEncoding = that.m_tokenEncoding;
            m_tokenTTL = that.m_tokenTTL;
            // Each SAML settings object is copied through its own copy constructor, and the
            // attribute mapping through CFGOAuth2AttributeMapping.copy.
            m_SAML1AccessSettings = (null != that.m_SAML1AccessSettings) ? new CFGSAML1SPAccessSettings(that.m_SAML1AccessSettings) : null;
            m_SAML2AccessSettings = (null != that.m_SAML2AccessSettings) ? new CFGSAML2SPAccessSettings(that.m_SAML2AccessSettings) : null;
            m_attrMap = CFGOAuth2AttributeMapping.copy(that.m_attrMap);
        }

        private CFGOutputToken(Element element)
        {
            super(element);
            m_tokenType = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TOKEN_TYPE);
            m_tokenEncoding = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TOKEN_ENCODING, TokenEncoding.JWT);
            m_tokenTTL = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_TOKEN_TTL, 3600);
            // Both kinds of SAML settings are looked up under this element through their own
            // factories, so either, both or neither may be present.
            m_SAML1AccessSettings = newInstance(element, CFGSAML1SPAccessSettings.getFactory());
            m_SAML2AccessSettings = newInstance(element, CFGSAML2SPAccessSettings.getFactory());
            m_attrMap = CFGOAuth2AttributeMapping.fromElement(element);
        }

        public String getTokenType()
        {
            return m_tokenType;
        }

        public void setTokenType(String value)
        {
            m_tokenType = value;
        }

        public TokenEncoding getTokenEncoding()
        {
            return m_tokenEncoding;
        }

        public void setTokenEncoding(TokenEncoding value)
        {
            m_tokenEncoding = value;
        }

        public int getTokenTTL()
        {
            return m_tokenTTL;
        }

        public void setTokenTTL(int value)
        {
            m_tokenTTL = value;
        }

        public CFGSAML1SPAccessSettings getSAML1AccessSettings()
        {
            return m_SAML1AccessSettings;
        }

        public void setSAML1AccessSettings(CFGSAML1SPAccessSettings value)
        {
            m_SAML1AccessSettings = value;
        }

        public CFGSAML2SPAccessSettings getSAML2AccessSettings()
        {
            return m_SAML2AccessSettings;
        }

        public void setSAML2AccessSettings(CFGSAML2SPAccessSettings value)
        {
            m_SAML2AccessSettings = value;
        }

        /**
         * Field initializers run before any constructor body wherever they appear in the class, so
         * this empty mapping exists before the copy and element constructors replace it.
         */
        private CFGOAuth2AttributeMapping m_attrMap = new CFGOAuth2AttributeMapping();

        /**
         * Retrieves the attributes released as claims of the token, by local attribute name.
         */
        public CFGOAuth2AttributeMapping getAttrMap()
        {
            return m_attrMap;
        }

        public void setAttrMap(CFGOAuth2AttributeMapping value)
        {
            // Null is replaced with a new empty mapping, so after any setter call createElement's
            // appendTo call has an object to work on.
            m_attrMap = (null != value) ? value : new CFGOAuth2AttributeMapping();
        }

        /**
         * Retrieves the access settings of a SAML token: those for SAML 2 if set, else those for
         * SAML 1.1; <code>null</code> if neither is set.
         */
        public CFGSAMLAccessSettings<?, ?> getSAMLAccessSettings()
        {
            return (null != m_SAML2AccessSettings) ? m_SAML2AccessSettings : m_SAML1AccessSettings;
        }

        /**
         * How an issued token is encoded.
         */
        public enum TokenEncoding
                implements XMLEnum<TokenEncoding>
        {
            /** The token is a JWT. */
            JWT("jwt"),
            /** The token is opaque. */
            OPAQUE("opaque"),
            /** The token (a SAML assertion) is base64 encoded. */
            BASE64("base64"),
            /** The token (a SAML assertion) is base64url encoded. */
            BASE64URL("base64url");

            private final String m_xml;

            TokenEncoding(String xml)
            {
                m_xml = xml;
            }

            @Override
            public TokenEncoding fromXml(String value)
            {
                return XMLUtil.parseEnum(value, this);
            }

            @Override
            public String toXml()
            {
                // Returns the XML spelling written to the tokenEncoding attribute, for example
                // BASE64URL as "base64url".
                return m_xml;
            }

            @Override
            public TokenEncoding[] enumValues()
            {
                return values();
            }
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // Same pattern as the other classes: the static items are added only when the base
            // returned a collection.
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
            if (null != m_SAML1AccessSettings)
            {
                // Each SAML settings object is wrapped in a singleton because the base helper
                // takes a collection.
                validate(messages, Collections.singleton(m_SAML1AccessSettings));
            }
            if (null != m_SAML2AccessSettings)
            {
                validate(messages, Collections.singleton(m_SAML2AccessSettings));
            }
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TOKEN_TYPE, m_tokenType);
            // JWT and 3600 are passed as the defaults, matching the element constructor's
            // fallbacks.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TOKEN_ENCODING, m_tokenEncoding, TokenEncoding.JWT);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TOKEN_TTL, m_tokenTTL, 3600);
            // SAML 1.1 settings are appended before SAML 2 and the attribute mapping comes last,
            // which fixes the child order in the written element.
            appendIfNotEmpty(element, m_SAML1AccessSettings);
            appendIfNotEmpty(element, m_SAML2AccessSettings);
            m_attrMap.appendTo(element);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Only the type, encoding, TTL and SAML settings are listed; the attribute mapping
            // does not appear in this string.
            StringUtil.toString(sb, "Token type", m_tokenType, indent + 1);
            StringUtil.toString(sb, "Token encoding", m_tokenEncoding, indent + 1);
            StringUtil.toString(sb, "Token ttl", Integer.valueOf(m_tokenTTL), indent + 1);
            StringUtil.toString(sb, "Saml1 access settings", m_SAML1AccessSettings, indent + 1);
            StringUtil.toString(sb, "Saml2 access settings", m_SAML2AccessSettings, indent + 1);
            return sb;
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Static items are added only when the base returned a collection.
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
        // Every resource is validated, then the default resource on its own when present.
        validate(messages, m_resourceDefs);
        if (null != m_defaultResource)
        {
            validate(messages, Collections.singleton(m_defaultResource));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Passes false as the default, the same value the element constructor falls back to.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, false);
        // Resources are appended first, so in the written element they come before the
        // DefaultResource wrapper.
        append(element, m_resourceDefs);
        if (null != m_defaultResource)
        {
            // Creates a DefaultResource wrapper child and appends the resource inside it, the same
            // nesting the element constructor reads back.
            append(XMLUtil.appendChildNS(element, CFGOConstants.CFGO_NS, TAG_DEFAULT_RESOURCE), m_defaultResource);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Lists the flag, the resources and the default resource one level below the indent passed
        // in.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        StringUtil.toString(sb, "Resource defs", m_resourceDefs, indent + 1);
        StringUtil.toString(sb, "Default resource", m_defaultResource, indent + 1);
        return sb;
    }
}
