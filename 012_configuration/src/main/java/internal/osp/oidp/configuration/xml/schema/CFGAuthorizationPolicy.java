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

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;AuthorizationPolicy&gt;.
 */
public class CFGAuthorizationPolicy
        extends ConfigIdBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "AuthorizationPolicy";

    private static final String ATTR_ENABLED = "enabled";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true));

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

    private boolean m_enabled = true;
    private SelectExpression m_expression;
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
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        try
        {
            Element source = element;
            m_expression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
        }
        catch (ExpressionParseException exception)
        {
            getConstructionMessages().addConstructionMessage(exception);
        }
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
        if (null != m_authority)
        {
            validate(messages, Collections.singleton(m_authority));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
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
        if (null != m_authority)
        {
            append(element, m_authority);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Expression", m_expression, indent + 1);
        StringUtil.toString(sb, "Authority", m_authority, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;Authority&gt;.
     */
    public static class CFGAuthority
            extends XMLBase
    {
        private static final String TAG_NAME = "Authority";

        private static final String ATTR_AGENT_TYPE = "agentType";

        private static final String ATTR_URL = "url";

        private static final String ATTR_POLICY_PATH = "policyPath";

        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefEnum(ATTR_AGENT_TYPE, AgentType.OPA).defaultValue(AgentType.OPA),
                new AttrDefString(ATTR_URL),
                new AttrDefString(ATTR_POLICY_PATH));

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

        private AgentType m_agentType = AgentType.OPA;
        private String m_url;
        private String m_policyPath;
        private CFGIdToken m_idToken;

        public CFGAuthority()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGAuthority(CFGAuthority that)
        {
            super(that);
            m_agentType = that.m_agentType;
            m_url = that.m_url;
            m_policyPath = that.m_policyPath;
            m_idToken = (null != that.m_idToken) ? new CFGIdToken(that.m_idToken) : null;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGAuthority(Element element)
        {
            super(element);
            m_agentType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_AGENT_TYPE, AgentType.OPA);
            m_url = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URL);
            m_policyPath = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_POLICY_PATH);
            m_idToken = newInstance(element, CFGIdToken.getFactory());
        }

        /**
         * Retrieves the agent type setting.
         */
        public AgentType getAgentType()
        {
            return m_agentType;
        }

        /**
         * Sets the agent type setting; <code>null</code> restores the default.
         */
        public void setAgentType(AgentType value)
        {
            m_agentType = (null != value) ? value : AgentType.OPA;
        }

        /**
         * Retrieves the url setting.
         */
        public String getUrl()
        {
            return m_url;
        }

        /**
         * Sets the url setting.
         */
        public void setUrl(String value)
        {
            m_url = value;
        }

        /**
         * Retrieves the policy path setting.
         */
        public String getPolicyPath()
        {
            return m_policyPath;
        }

        /**
         * Sets the policy path setting.
         */
        public void setPolicyPath(String value)
        {
            m_policyPath = value;
        }

        /**
         * Retrieves the id token setting.
         */
        public CFGIdToken getIdToken()
        {
            return m_idToken;
        }

        /**
         * Sets the id token setting.
         */
        public void setIdToken(CFGIdToken value)
        {
            m_idToken = value;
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
            if (null != m_idToken)
            {
                validate(messages, Collections.singleton(m_idToken));
            }
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AGENT_TYPE, getAgentType(), AgentType.OPA);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URL, getUrl());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_POLICY_PATH, getPolicyPath());
            if (null != m_idToken)
            {
                append(element, m_idToken);
            }
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Agent type", getAgentType(), indent + 1);
            StringUtil.toString(sb, "Url", getUrl(), indent + 1);
            StringUtil.toString(sb, "Policy path", getPolicyPath(), indent + 1);
            StringUtil.toString(sb, "Id token", m_idToken, indent + 1);
            return sb;
        }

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
     * Configuration element &lt;IdToken&gt;.
     */
    public static class CFGIdToken
            extends XMLBase
    {
        private static final String TAG_NAME = "IdToken";

        private static final String ATTR_CLIENT_ID = "clientId";

        private static final String ATTR_AUDIENCE = "audience";

        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_CLIENT_ID),
                new AttrDefString(ATTR_AUDIENCE));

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

        private String m_clientId;
        private String m_audience;

        public CFGIdToken()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGIdToken(CFGIdToken that)
        {
            super(that);
            m_clientId = that.m_clientId;
            m_audience = that.m_audience;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGIdToken(Element element)
        {
            super(element);
            m_clientId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CLIENT_ID);
            m_audience = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUDIENCE);
        }

        /**
         * Retrieves the client id setting.
         */
        public String getClientId()
        {
            return m_clientId;
        }

        /**
         * Sets the client id setting.
         */
        public void setClientId(String value)
        {
            m_clientId = value;
        }

        /**
         * Retrieves the audience setting.
         */
        public String getAudience()
        {
            return m_audience;
        }

        /**
         * Sets the audience setting.
         */
        public void setAudience(String value)
        {
            m_audience = value;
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
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_ID, getClientId());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUDIENCE, getAudience());
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Client id", getClientId(), indent + 1);
            StringUtil.toString(sb, "Audience", getAudience(), indent + 1);
            return sb;
        }
    }
}
