/*
 * Models an authorization policy element and the nested elements that say which external agent
 * decides and what it is sent about the user. A policy pairs an enabled flag and a select
 * expression, parsed from the same element, with an optional Authority child. An Authority names
 * an agent kind, URL and policy path, and always holds an IdToken and a UserData definition,
 * disabled when the XML has none. Both definitions share a base that reads and writes
 * ClientAttribute children as an attribute mapping. Each class parses in a private element
 * constructor, copies in a copy constructor and writes back in createElement using the same
 * attribute defaults.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;AuthorizationPolicy&gt;.
 */
public class CFGAuthorizationPolicy
        extends ConfigIdBase
        implements HasIsEnabled
{
    /**
     * Element name used by the factory and by the ID constructor.
     */
    private static final String TAG_NAME = "AuthorizationPolicy";

    private static final String ATTR_ENABLED = "enabled";

    /**
     * Declares the enabled attribute as a boolean with default true, in line with the parse
     * default below.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true));

    /**
     * Factory that parses the element through the private constructor.
     */
    private static final XMLBaseFactory<CFGAuthorizationPolicy> FACTORY = new CFGFactoryBase<CFGAuthorizationPolicy>(TAG_NAME)
    {
        @Override
        public CFGAuthorizationPolicy newInstance(Element element)
        {
            return new CFGAuthorizationPolicy(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAuthorizationPolicy> getFactory()
    {
        return FACTORY;
    }

    /**
     * Defaults to true, like the parsed default, so an unconfigured policy is enabled.
     */
    private boolean m_enabled = true;
    /**
     * Null when there is no expression, or when parsing it failed and was recorded as a
     * construction message.
     */
    private SelectExpression m_expression;
    /**
     * Null when no Authority child is present; validate and createElement both skip it in that
     * case.
     */
    private CFGAuthority m_authority;

    public CFGAuthorizationPolicy(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAuthorizationPolicy(CFGAuthorizationPolicy that)
    {
        // Deep copy: the expression is copied with copyOf and the authority with its copy
        // constructor, so editing the copy leaves the source alone.
        super(that);
        m_enabled = that.m_enabled;
        m_expression = (null != that.m_expression) ? that.m_expression.copyOf() : null;
        m_authority = (null != that.m_authority) ? new CFGAuthority(that.m_authority) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAuthorizationPolicy(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        // A parse failure does not stop construction. It is stored as a construction message, the
        // expression stays null, and the authority is still read.
        try
        {
            Element source = element;
            // The expression parser is given the policy element itself and the namespace this
            // object was built with.
            m_expression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
        }
        catch (ExpressionParseException exception)
        {
            getConstructionMessages().addConstructionMessage(exception);
        }
        // The optional Authority child is parsed after the expression.
        m_authority = newInstance(element, CFGAuthority.getFactory());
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
     * Retrieves the expression setting.
     */
    public SelectExpression getExpression()
    {
        return m_expression;
    }

    /**
     * Sets the expression setting.
     */
    public void setExpression(SelectExpression value)
    {
        m_expression = value;
    }

    /**
     * Retrieves the authority setting.
     */
    public CFGAuthority getAuthority()
    {
        return m_authority;
    }

    /**
     * Sets the authority setting.
     */
    public void setAuthority(CFGAuthority value)
    {
        m_authority = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base may return null; in that case nothing is added and null is passed through.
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
        // Base checks first, then the authority only when one is configured.
        super.validate(messages);
        if (null != m_authority)
        {
            validate(messages, Collections.singleton(m_authority));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The enabled value is written with true as its default, matching how it is parsed.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        // A failure to serialize the expression is wrapped in XmlCreationException, so callers of
        // createElement see one exception type.
        if (null != m_expression)
        {
            try
            {
                element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_expression));
            }
            catch (ExpressionException exception)
            {
                throw new XmlCreationException("Error creating expression XML representation", exception);
            }
        }
        // The authority is appended after the expression, only when present.
        if (null != m_authority)
        {
            append(element, m_authority);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Appends the policy's own fields one level deeper than the base output.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Expression", m_expression, indent + 1);
        StringUtil.toString(sb, "Authority", m_authority, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;Authority&gt;: the external agent (policy engine) that decides, and what
     * it is sent about the user.
     */
    public static class CFGAuthority
            extends XMLBase
            implements HasIsEnabled
    {
        /**
         * Element name used by the factory and by the no-argument constructor.
         */
        private static final String TAG_NAME = "Authority";

        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_AGENT = "agent";

        private static final String ATTR_URL = "url";

        private static final String ATTR_POLICY_PATH = "policyPath";

        /**
         * Attribute definitions for validation: enabled defaults to true and agent to OPA,
         * matching the parse defaults.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
                new AttrDefEnum(ATTR_AGENT, AgentType.OPA).defaultValue(AgentType.OPA),
                new AttrDefString(ATTR_URL),
                new AttrDefString(ATTR_POLICY_PATH));

        /**
         * Factory used by the policy constructor to read the optional Authority child.
         */
        private static final XMLBaseFactory<CFGAuthority> FACTORY = new CFGFactoryBase<CFGAuthority>(TAG_NAME)
        {
            @Override
            public CFGAuthority newInstance(Element element)
            {
                return new CFGAuthority(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGAuthority> getFactory()
        {
            return FACTORY;
        }

        /**
         * Defaults match the validation items, so an empty authority is enabled and uses OPA.
         */
        private boolean m_enabled = true;
        private AgentType m_agent = AgentType.OPA;
        private String m_url;
        private String m_policyPath;
        /**
         * Never null after any constructor, because a missing definition is replaced by a disabled
         * default.
         */
        private CFGIdToken m_idTokenDef;
        private CFGUserData m_userDataDef;

        /**
         * Starts with disabled definitions so getIdTokenDef and getUserDataDef never return null.
         */
        public CFGAuthority()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
            m_idTokenDef = CFGIdToken.newDisabled();
            m_userDataDef = CFGUserData.newDisabled();
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGAuthority(CFGAuthority that)
        {
            // Copies scalars directly and the two definitions through their copy constructors, so
            // the copies are independent of the source.
            super(that);
            m_enabled = that.m_enabled;
            m_agent = that.m_agent;
            m_url = that.m_url;
            m_policyPath = that.m_policyPath;
            m_idTokenDef = new CFGIdToken(that.m_idTokenDef);
            m_userDataDef = new CFGUserData(that.m_userDataDef);
        }

        /**
         * Creates an instance from its element.
         */
        private CFGAuthority(Element element)
        {
            super(element);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
            // A missing agent attribute falls back to OPA.
            m_agent = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_AGENT, AgentType.OPA);
            m_url = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URL);
            m_policyPath = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_POLICY_PATH);
            // An absent IdToken child leaves null here, which is replaced by a disabled default
            // just below.
            m_idTokenDef = newInstance(element, CFGIdToken.getFactory());
            if (null == m_idTokenDef)
            {
                m_idTokenDef = CFGIdToken.newDisabled();
            }
            // Same fallback for UserData, so both definitions are always present after parsing.
            m_userDataDef = newInstance(element, CFGUserData.getFactory());
            if (null == m_userDataDef)
            {
                m_userDataDef = CFGUserData.newDisabled();
            }
        }

        @Override
        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        /**
         * Retrieves the kind of agent that evaluates the policy.
         */
        public AgentType getAgent()
        {
            return m_agent;
        }

        /**
         * Sets the kind of agent; <code>null</code> restores the default.
         */
        public void setAgent(AgentType value)
        {
            // Null resets to OPA rather than storing null, so getAgent never returns null.
            m_agent = (null != value) ? value : AgentType.OPA;
        }

        /**
         * Retrieves the URL of the agent.
         */
        public String getUrl()
        {
            return m_url;
        }

        public void setUrl(String value)
        {
            m_url = value;
        }

        /**
         * Retrieves the path of the policy at the agent.
         */
        public String getPolicyPath()
        {
            return m_policyPath;
        }

        public void setPolicyPath(String value)
        {
            m_policyPath = value;
        }

        /**
         * Retrieves the definition of the ID token sent to the agent; never <code>null</code> (disabled
         * when not configured).
         */
        public CFGIdToken getIdTokenDef()
        {
            return m_idTokenDef;
        }

        /**
         * Retrieves the definition of the user data sent to the agent; never <code>null</code>
         * (disabled when not configured).
         */
        public CFGUserData getUserDataDef()
        {
            return m_userDataDef;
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
            // Both definitions are always non-null here, so they are passed straight to
            // validation.
            validate(messages, Arrays.asList(m_idTokenDef, m_userDataDef));
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
            // The agent is written with OPA as its default, matching the parse fallback.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AGENT, getAgent(), AgentType.OPA);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URL, getUrl());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_POLICY_PATH, getPolicyPath());
            // Both definitions are passed to append, including disabled defaults created when the
            // XML had none.
            append(element, m_idTokenDef);
            append(element, m_userDataDef);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
            StringUtil.toString(sb, "Agent", getAgent(), indent + 1);
            StringUtil.toString(sb, "Url", getUrl(), indent + 1);
            StringUtil.toString(sb, "Policy path", getPolicyPath(), indent + 1);
            StringUtil.toString(sb, "Id token", m_idTokenDef, indent + 1);
            StringUtil.toString(sb, "User data", m_userDataDef, indent + 1);
            return sb;
        }

        /**
         * Agent kinds whose XML strings equal their constant names; OPA is the default everywhere
         * in this class.
         */
        public static enum AgentType implements XMLEnum<AgentType>
        {
            OPA("OPA"),
            AUTHZSVC("AUTHZSVC");

            private final String m_xml;

            AgentType(String xml)
            {
                m_xml = xml;
            }

            @Override
            public String toXml()
            {
                return m_xml;
            }

            /**
             * Delegates to XMLEnumImpl; any constant can act as the parser instance.
             */
            @Override
            public AgentType fromXml(String value)
            {
                return XMLEnumImpl.fromXml(value, this);
            }

            @Override
            public AgentType[] enumValues()
            {
                return values();
            }
        }
    }

    /**
     * Base of the definitions of what an authority is sent: enabled or not, and the user attributes
     * released (&lt;ClientAttribute localName=".." clientName=".."/&gt; children).
     */
    public abstract static class CFGAttrReleaseDef
            extends XMLBase
            implements HasIsEnabled
    {
        private static final String ATTR_ENABLED = "enabled";

        private static final String TAG_CLIENT_ATTRIBUTE = "ClientAttribute";

        private static final String ATTR_LOCAL_NAME = "localName";

        private static final String ATTR_CLIENT_NAME = "clientName";

        private static final String ATTR_MAX_VALUES = "maxValues";

        private boolean m_enabled = true;
        /**
         * Starts empty and is never null; the setter replaces null with a new empty mapping.
         */
        private CFGOAuth2AttributeMapping m_attributeMapping = new CFGOAuth2AttributeMapping();

        protected CFGAttrReleaseDef(String tagName)
        {
            super(tagName, CFGOConstants.CFGO_NS);
        }

        protected CFGAttrReleaseDef(CFGAttrReleaseDef that)
        {
            super(that);
            m_enabled = that.m_enabled;
            // The mapping is copied through CFGOAuth2AttributeMapping.copy instead of being shared
            // with the source.
            m_attributeMapping = CFGOAuth2AttributeMapping.copy(that.m_attributeMapping);
        }

        protected CFGAttrReleaseDef(Element element)
        {
            super(element);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
            // Each ClientAttribute child becomes one mapping entry, from its localName and
            // clientName attributes.
            for (Element child : XMLUtil.getChildElementsNS(element, CFGOConstants.CFGO_NS, TAG_CLIENT_ATTRIBUTE))
            {
                CFGOAuth2AttributeMapEntry entry = CFGOAuth2AttributeMapEntry.newInstance(
                        XMLUtil.getAttributeNS(child, Namespace.NULL, ATTR_LOCAL_NAME),
                        XMLUtil.getAttributeNS(child, Namespace.NULL, ATTR_CLIENT_NAME));
                // Entry enabled defaults to true; maxValues defaults to 0 when missing.
                entry.setEnabled(XMLUtil.getBooleanAttributeNS(child, Namespace.NULL, ATTR_ENABLED, true));
                entry.setMaxValues(XMLUtil.getIntegerAttributeNS(child, Namespace.NULL, ATTR_MAX_VALUES, 0));
                m_attributeMapping.addValue(entry);
            }
        }

        @Override
        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        /**
         * Retrieves the attributes released; never <code>null</code>.
         */
        public CFGOAuth2AttributeMapping getAttributeMapping()
        {
            return m_attributeMapping;
        }

        public void setAttributeMapping(CFGOAuth2AttributeMapping value)
        {
            // Null is turned into an empty mapping to keep getAttributeMapping non-null.
            m_attributeMapping = (null != value) ? value : new CFGOAuth2AttributeMapping();
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
            // Writes one ClientAttribute child per entry, with the same attribute names and
            // defaults the constructor reads.
            for (CFGOAuth2AttributeMapEntry entry : m_attributeMapping.getValues())
            {
                Element child = XMLUtil.appendChildNS(element, CFGOConstants.CFGO_NS, TAG_CLIENT_ATTRIBUTE);
                XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_LOCAL_NAME, entry.getLocalAttrName());
                XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_CLIENT_NAME, entry.getClientAttrName());
                XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_ENABLED, entry.isEnabled(), true);
                XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_MAX_VALUES, entry.getMaxValues(), 0);
            }
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
            // Only the local names of the mapping are printed, not the client names or limits.
            StringUtil.toString(sb, "Attributes", m_attributeMapping.getAllLocalNames(), indent + 1);
            return sb;
        }
    }

    /**
     * Configuration element &lt;IdToken&gt;: the ID token that describes the user to the authority.
     */
    public static class CFGIdToken
            extends CFGAttrReleaseDef
    {
        /**
         * Element name of the ID token definition.
         */
        private static final String TAG_NAME = "IdToken";

        private static final String ATTR_TOKEN_TTL = "tokenTTL";

        private static final String ATTR_SCOPE = "scope";

        /** Lifetime of the token in seconds when not configured. */
        private static final long DEFAULT_TOKEN_TTL = 300L;

        /** The scopes when not configured: the literal "none" names no scope. */
        private static final String DEFAULT_SCOPE = "none";

        /**
         * Factory used by CFGAuthority to read the optional IdToken child.
         */
        private static final XMLBaseFactory<CFGIdToken> FACTORY = new CFGFactoryBase<CFGIdToken>(TAG_NAME)
        {
            @Override
            public CFGIdToken newInstance(Element element)
            {
                return new CFGIdToken(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGIdToken> getFactory()
        {
            return FACTORY;
        }

        /**
         * Package-private helper that CFGAuthority uses when the XML has no IdToken.
         */
        static CFGIdToken newDisabled()
        {
            CFGIdToken result = new CFGIdToken();
            result.setEnabled(false);
            return result;
        }

        /**
         * Lifetime in seconds, defaulting to 300 when unset.
         */
        private long m_tokenTTL = DEFAULT_TOKEN_TTL;
        /**
         * Starts as the single entry "none", which is also the default written back by
         * createElement.
         */
        private final List<String> m_scope = new ArrayList<>(Collections.singleton(DEFAULT_SCOPE));

        public CFGIdToken()
        {
            super(TAG_NAME);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGIdToken(CFGIdToken that)
        {
            // Copies the lifetime and the scope entries into this instance's own list.
            super(that);
            m_tokenTTL = that.m_tokenTTL;
            CollectionUtil.copy(m_scope, that.m_scope);
        }

        /**
         * Creates an instance from its element.
         */
        private CFGIdToken(Element element)
        {
            super(element);
            // A missing tokenTTL reads as 300 seconds.
            m_tokenTTL = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_TOKEN_TTL, DEFAULT_TOKEN_TTL);
            String scope = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SCOPE);
            // When the scope attribute is not defined, the default list holding "none" is kept.
            if (StringUtil.isDefined(scope))
            {
                m_scope.clear();
                // Splits on runs of whitespace after trimming, so " openid  profile " becomes
                // ["openid", "profile"] with no empty entries.
                for (String value : scope.trim().split("\\s+"))
                {
                    m_scope.add(value);
                }
            }
        }

        /**
         * Retrieves the lifetime of the token in seconds.
         */
        public long getTokenTTL()
        {
            return m_tokenTTL;
        }

        public void setTokenTTL(long value)
        {
            m_tokenTTL = value;
        }

        /**
         * Retrieves the scopes whose claims the token carries.
         */
        public Collection<String> getScope()
        {
            // Read-only view of the live scope list.
            return Collections.unmodifiableList(m_scope);
        }

        public void setScope(Collection<? extends String> values)
        {
            CollectionUtil.copy(m_scope, values);
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TOKEN_TTL, m_tokenTTL, DEFAULT_TOKEN_TTL);
            // Scopes are joined with single spaces, so ["openid", "profile"] is written as "openid
            // profile" and parses back to the same list; "none" is passed as the default.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCOPE, String.join(" ", m_scope), DEFAULT_SCOPE);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Prints the lifetime and scope list after the base fields.
            StringUtil.toString(sb, "Token TTL", Long.valueOf(m_tokenTTL), indent + 1);
            StringUtil.toString(sb, "Scope", m_scope, indent + 1);
            return sb;
        }
    }

    /**
     * Configuration element &lt;UserData&gt;: the user attributes sent to the authority with the request.
     */
    public static class CFGUserData
            extends CFGAttrReleaseDef
    {
        /**
         * Element name of the user data definition.
         */
        private static final String TAG_NAME = "UserData";

        /**
         * Factory used by CFGAuthority to read the optional UserData child.
         */
        private static final XMLBaseFactory<CFGUserData> FACTORY = new CFGFactoryBase<CFGUserData>(TAG_NAME)
        {
            @Override
            public CFGUserData newInstance(Element element)
            {
                return new CFGUserData(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGUserData> getFactory()
        {
            return FACTORY;
        }

        /**
         * Package-private helper that CFGAuthority uses when the XML has no UserData.
         */
        static CFGUserData newDisabled()
        {
            CFGUserData result = new CFGUserData();
            result.setEnabled(false);
            return result;
        }

        public CFGUserData()
        {
            super(TAG_NAME);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGUserData(CFGUserData that)
        {
            // All state lives in the base, so the base copy is the whole copy.
            super(that);
        }

        /**
         * Parsing is done entirely by the base: the enabled flag and the ClientAttribute children.
         */
        private CFGUserData(Element element)
        {
            super(element);
        }
    }
}
