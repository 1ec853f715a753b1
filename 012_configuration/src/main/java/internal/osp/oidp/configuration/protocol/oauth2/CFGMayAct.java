/*
 * Configures the "may_act" claim for a client's tokens as a configuration element with two nested
 * element types. A Subject says how the acting user is found (username, user lookup reference,
 * authentication source references) and which of its attributes are released. Claim entries carry
 * fixed values. Each of the three classes reads itself from a DOM element through its factory,
 * copies its nested elements in its copy constructor, writes itself back in createElement and adds
 * its attribute definitions for validation. The outer element is empty when disabled or when
 * nothing would go into the claim. getSubject creates a default subject on demand, so callers
 * never get null.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;MayAct&gt;: the "may_act" claim (RFC 8693, 4.4) put into the tokens of a client.
 */
public class CFGMayAct
        extends XMLBase
{
    private static final String TAG_NAME = "MayAct";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_SET_CLIENT_ID = "setClientId";

    /**
     * Both flags default to false here, in the field initialisers, in the element constructor and
     * in createElement.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(false),
            new AttrDefBoolean(ATTR_SET_CLIENT_ID).defaultValue(false));

    private static final XMLBaseFactory<CFGMayAct> FACTORY = new CFGFactoryBase<CFGMayAct>(TAG_NAME)
    {
        @Override
        public CFGMayAct newInstance(Element element)
        {
            return new CFGMayAct(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGMayAct> getFactory()
    {
        return FACTORY;
    }

    private boolean m_enabled = false;
    private boolean m_setClientId = false;
    /**
     * Null until a Subject child is parsed, setSubject is called or getSubject creates one;
     * validate and buildString cope with null.
     */
    private CFGSubject m_subject;
    private final List<CFGClaim> m_claims = new ArrayList<>();

    public CFGMayAct()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGMayAct(CFGMayAct that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_setClientId = that.m_setClientId;
        // A subject is copied only when present, so a null subject stays null in the copy.
        m_subject = (null != that.m_subject) ? new CFGSubject(that.m_subject) : null;
        for (CFGClaim item : that.m_claims)
        {
            m_claims.add(new CFGClaim(item));
        }
    }

    /**
     * Subject and claims are read from the child elements through their factories.
     */
    private CFGMayAct(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
        m_setClientId = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SET_CLIENT_ID, false);
        m_subject = newInstance(element, CFGSubject.getFactory());
        m_claims.addAll(newCollection(element, CFGClaim.getFactory()));
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    public boolean isSetClientId()
    {
        return m_setClientId;
    }

    public void setSetClientId(boolean value)
    {
        m_setClientId = value;
    }

    /**
     * Accepts null; the next getSubject call then replaces it with a new default subject.
     */
    public void setSubject(CFGSubject value)
    {
        m_subject = value;
    }

    public Collection<CFGClaim> getClaims()
    {
        return Collections.unmodifiableList(m_claims);
    }

    /**
     * A null claim is ignored, so the list never holds null.
     */
    public void addClaim(CFGClaim value)
    {
        if (null != value)
        {
            m_claims.add(value);
        }
    }

    /**
     * Retrieves the subject settings; never <code>null</code>.
     */
    public CFGSubject getSubject()
    {
        // Lazy creation changes state: after the first call m_subject is non-null, so validate
        // will include it from then on and createElement will pass it on for writing.
        if (null == m_subject)
        {
            m_subject = new CFGSubject();
        }
        return m_subject;
    }

    @Override
    public boolean isEmpty()
    {
        // A disabled element is always empty. When enabled, it is empty only if the subject is
        // disabled, setClientId is false and the claim list is empty. For example, enabled with a
        // disabled subject and no claims gives true. A single claim, even a disabled one, gives
        // false because only the list size is checked. The short-circuit means getSubject, and its
        // lazy creation, runs only when m_enabled is true.
        return !m_enabled || (!getSubject().isEnabled() && !m_setClientId && m_claims.isEmpty());
    }

    /**
     * Configuration element &lt;Subject&gt;: how the subject of the "may_act" claim is found and which of its attributes are released.
     */
    public static class CFGSubject
            extends XMLBase
    {
        private static final String TAG_NAME = "Subject";

        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_USERNAME = "username";

        private static final String ATTR_USER_LOOKUP_REF_ID = "userLookupRef";

        private static final String ATTR_AUTH_SOURCE_REF_IDS = "authSourceRefs";

        /**
         * Subject enabled defaults to false, unlike Claim, whose enabled defaults to true.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(false),
                new AttrDefString(ATTR_USERNAME),
                new AttrDefString(ATTR_USER_LOOKUP_REF_ID),
                new AttrDefString(ATTR_AUTH_SOURCE_REF_IDS));

        private static final XMLBaseFactory<CFGSubject> FACTORY = new CFGFactoryBase<CFGSubject>(TAG_NAME)
        {
            @Override
            public CFGSubject newInstance(Element element)
            {
                return new CFGSubject(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGSubject> getFactory()
        {
            return FACTORY;
        }

        private boolean m_enabled = false;
        private String m_username;
        private String m_userLookupRefId;
        /**
         * Authentication source references are kept in attribute order; duplicates are kept as
         * given.
         */
        private final List<String> m_authSourceRefIds = new ArrayList<>();

        public CFGSubject()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        public CFGSubject(CFGSubject that)
        {
            super(that);
            m_enabled = that.m_enabled;
            m_username = that.m_username;
            m_userLookupRefId = that.m_userLookupRefId;
            m_authSourceRefIds.addAll(that.m_authSourceRefIds);
            // The attribute mapping is taken over through CFGOAuth2AttributeMapping.copy rather
            // than by direct assignment.
            m_attributeMap = CFGOAuth2AttributeMapping.copy(that.m_attributeMap);
        }

        private CFGSubject(Element element)
        {
            super(element);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
            m_username = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USERNAME);
            m_userLookupRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USER_LOOKUP_REF_ID);
            // The attribute holds whitespace-separated references; trimming before the split
            // avoids an empty first token. For example, " a  b " trims to "a  b" and splits on
            // "\\s+" into ["a", "b"], while an untrimmed " a" would give ["", "a"].
            String authSourceRefIdsValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_SOURCE_REF_IDS);
            if (StringUtil.isDefined(authSourceRefIdsValue))
            {
                m_authSourceRefIds.addAll(Arrays.asList(authSourceRefIdsValue.trim().split("\\s+")));
            }
            // The attribute mapping is read from this same Subject element.
            m_attributeMap = CFGOAuth2AttributeMapping.fromElement(element);
        }

        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        public String getUsername()
        {
            return m_username;
        }

        public void setUsername(String value)
        {
            m_username = value;
        }

        public String getUserLookupRefId()
        {
            return m_userLookupRefId;
        }

        public void setUserLookupRefId(String value)
        {
            m_userLookupRefId = value;
        }

        public Collection<String> getAuthSourceRefIds()
        {
            return Collections.unmodifiableList(m_authSourceRefIds);
        }

        /**
         * Replaces the whole list; null leaves it empty.
         */
        public void setAuthSourceRefIds(Collection<? extends String> values)
        {
            m_authSourceRefIds.clear();
            if (null != values)
            {
                m_authSourceRefIds.addAll(values);
            }
        }

        /**
         * The initialiser only holds for the no-argument constructor; both other constructors
         * assign the field again.
         */
        private CFGOAuth2AttributeMapping m_attributeMap = new CFGOAuth2AttributeMapping();

        /**
         * Retrieves the attributes of the subject released as claims, by local attribute name.
         */
        public CFGOAuth2AttributeMapping getAttributeMap()
        {
            return m_attributeMap;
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
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USERNAME, m_username);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USER_LOOKUP_REF_ID, m_userLookupRefId);
            // Joins with single spaces so the element constructor can split it back: ["a", "b"] is
            // written as "a b". An empty list passes null, just as an absent attribute parses to
            // an empty list.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_SOURCE_REF_IDS, m_authSourceRefIds.isEmpty() ? null : String.join(" ", m_authSourceRefIds));
            // The attribute mapping is written into the element after the Subject's own
            // attributes.
            m_attributeMap.appendTo(element);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
            StringUtil.toString(sb, "Username", m_username, indent + 1);
            StringUtil.toString(sb, "User lookup ref id", m_userLookupRefId, indent + 1);
            StringUtil.toString(sb, "Auth source ref ids", m_authSourceRefIds, indent + 1);
            return sb;
        }
    }
    /**
     * Configuration element &lt;Claim&gt;: a claim with fixed values put into the "may_act" claim.
     */
    public static class CFGClaim
            extends XMLBase
    {
        private static final String TAG_NAME = "Claim";

        private static final String ATTR_NAME = "name";

        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_VALUES = "values";

        /**
         * Claim enabled defaults to true, so a Claim element without the attribute is active.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_NAME),
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
                new AttrDefString(ATTR_VALUES));

        private static final XMLBaseFactory<CFGClaim> FACTORY = new CFGFactoryBase<CFGClaim>(TAG_NAME)
        {
            @Override
            public CFGClaim newInstance(Element element)
            {
                return new CFGClaim(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGClaim> getFactory()
        {
            return FACTORY;
        }

        private String m_name;
        private boolean m_enabled = true;
        private final List<String> m_values = new ArrayList<>();

        public CFGClaim()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        public CFGClaim(CFGClaim that)
        {
            super(that);
            m_name = that.m_name;
            m_enabled = that.m_enabled;
            m_values.addAll(that.m_values);
        }

        private CFGClaim(Element element)
        {
            super(element);
            m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
            // The same whitespace split as the Subject references, so a single value cannot
            // contain whitespace: a value "x y" given to setValues comes back as two values after
            // writing and parsing again.
            String valuesValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_VALUES);
            if (StringUtil.isDefined(valuesValue))
            {
                m_values.addAll(Arrays.asList(valuesValue.trim().split("\\s+")));
            }
        }

        public String getName()
        {
            return m_name;
        }

        public void setName(String value)
        {
            m_name = value;
        }

        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        public Collection<String> getValues()
        {
            return Collections.unmodifiableList(m_values);
        }

        /**
         * Replaces the whole list; null leaves it empty.
         */
        public void setValues(Collection<? extends String> values)
        {
            m_values.clear();
            if (null != values)
            {
                m_values.addAll(values);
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
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, m_name);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
            // Values are joined with single spaces to match the split in the element constructor;
            // an empty list writes null.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALUES, m_values.isEmpty() ? null : String.join(" ", m_values));
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Name", m_name, indent + 1);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
            StringUtil.toString(sb, "Values", m_values, indent + 1);
            return sb;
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
    public void validate(ValidationMessages messages)
    {
        // The subject is validated only when it has been set or created, wrapped in a singleton
        // because the inherited validate takes a collection; claims are always validated.
        super.validate(messages);
        if (null != m_subject)
        {
            validate(messages, Collections.singleton(m_subject));
        }
        validate(messages, m_claims);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Defaults of false match the element constructor and the validation items.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SET_CLIENT_ID, m_setClientId, false);
        // The subject child is written before the claim children.
        appendIfNotEmpty(element, m_subject);
        append(element, m_claims);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        StringUtil.toString(sb, "Set client id", Boolean.valueOf(m_setClientId), indent + 1);
        StringUtil.toString(sb, "Subject", m_subject, indent + 1);
        StringUtil.toString(sb, "Claims", m_claims, indent + 1);
        return sb;
    }
}
