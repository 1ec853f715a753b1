/*
 * Holds the PKCE settings of a client: whether PKCE is required, whether the plain method is
 * allowed, and a list of extra challenge methods, each with a name, a hash algorithm and an
 * enabled flag. Parsing reads the two booleans and collects every ChallengeMethod child through
 * the nested factory. Writing emits both booleans and appends every method, including disabled
 * ones. Lookups consider only enabled methods: getChallengeMethodExtension searches the filtered
 * list for an exact name. Validation checks this element's attributes and then each method.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;PKCE&gt;: proof key for code exchange (RFC 7636) settings of a client.
 */
public class CFGPKCE
        extends XMLBase
{
    private static final String TAG_NAME = "PKCE";

    private static final String ATTR_REQUIRED = "required";

    private static final String ATTR_ALLOW_PLAIN = "allowPlain";

    /**
     * The defaults false and true must match the field initializers and the parse and write
     * fallbacks below.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_REQUIRED).defaultValue(false),
            new AttrDefBoolean(ATTR_ALLOW_PLAIN).defaultValue(true));

    private static final XMLBaseFactory<CFGPKCE> FACTORY = new CFGFactoryBase<CFGPKCE>(TAG_NAME)
    {
        @Override
        public CFGPKCE newInstance(Element element)
        {
            return new CFGPKCE(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGPKCE> getFactory()
    {
        return FACTORY;
    }

    private boolean m_required = false;
    private boolean m_allowPlain = true;
    /**
     * Kept in document order; the first enabled method with a given name wins a lookup.
     */
    private final List<CFGChallengeMethod> m_challengeMethods = new ArrayList<>();

    public CFGPKCE()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGPKCE(CFGPKCE that)
    {
        super(that);
        m_required = that.m_required;
        m_allowPlain = that.m_allowPlain;
        // Each method is copied, so changing a method in the copy does not affect the source.
        for (CFGChallengeMethod item : that.m_challengeMethods)
        {
            m_challengeMethods.add(new CFGChallengeMethod(item));
        }
    }

    private CFGPKCE(Element element)
    {
        super(element);
        m_required = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRED, false);
        m_allowPlain = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOW_PLAIN, true);
        // Every ChallengeMethod child found by the factory is added in document order.
        m_challengeMethods.addAll(newCollection(element, CFGChallengeMethod.getFactory()));
    }

    public boolean isRequired()
    {
        return m_required;
    }

    public void setRequired(boolean value)
    {
        m_required = value;
    }

    public boolean isAllowPlain()
    {
        return m_allowPlain;
    }

    public void setAllowPlain(boolean value)
    {
        m_allowPlain = value;
    }

    public Collection<CFGChallengeMethod> getChallengeMethods()
    {
        // A read-only view of the live list; additions go through addChallengeMethod.
        return Collections.unmodifiableList(m_challengeMethods);
    }

    public void addChallengeMethod(CFGChallengeMethod value)
    {
        // A null value is ignored. Names are not checked for duplicates, so two methods may share
        // a name.
        if (null != value)
        {
            m_challengeMethods.add(value);
        }
    }

    /**
     * Retrieves the enabled additional challenge methods.
     */
    public Collection<CFGChallengeMethod> getEnabledChallengeMethodExtensions()
    {
        // Builds a new list on each call, keeping configuration order and dropping disabled
        // methods, so callers may change the result without affecting this configuration.
        List<CFGChallengeMethod> result = new ArrayList<>();
        for (CFGChallengeMethod method : m_challengeMethods)
        {
            if (method.isEnabled())
            {
                result.add(method);
            }
        }
        return result;
    }

    /**
     * Retrieves the enabled additional challenge method with the given name; <code>null</code> if
     * none.
     */
    public CFGChallengeMethod getChallengeMethodExtension(String name)
    {
        for (CFGChallengeMethod method : getEnabledChallengeMethodExtensions())
        {
            // A null name never matches, so the result is then null. Matching is exact and
            // case-sensitive. For example, with methods [x disabled, x enabled], a lookup of "x"
            // returns the second one.
            if (null != name && name.equals(method.getName()))
            {
                return method;
            }
        }
        return null;
    }

    /**
     * Configuration element &lt;ChallengeMethod&gt;: a code challenge method beyond "plain" and "S256" and the digest it uses.
     */
    public static class CFGChallengeMethod
            extends XMLBase
    {
        private static final String TAG_NAME = "ChallengeMethod";

        private static final String ATTR_NAME = "name";

        private static final String ATTR_ALGORITHM = "algorithm";

        private static final String ATTR_ENABLED = "enabled";

        /**
         * SHA_256 is the default for the algorithm, both here and in the field, the setter and
         * createElement.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_NAME),
                new AttrDefEnum(ATTR_ALGORITHM, HashAlgorithm.SHA_256).defaultValue(HashAlgorithm.SHA_256),
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(true));

        private static final XMLBaseFactory<CFGChallengeMethod> FACTORY = new CFGFactoryBase<CFGChallengeMethod>(TAG_NAME)
        {
            @Override
            public CFGChallengeMethod newInstance(Element element)
            {
                return new CFGChallengeMethod(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGChallengeMethod> getFactory()
        {
            return FACTORY;
        }

        /**
         * Has no default; a method without a name can never be found by
         * getChallengeMethodExtension with a non-null name.
         */
        private String m_name;
        private HashAlgorithm m_algorithm = HashAlgorithm.SHA_256;
        private boolean m_enabled = true;

        public CFGChallengeMethod()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        public CFGChallengeMethod(CFGChallengeMethod that)
        {
            super(that);
            m_name = that.m_name;
            m_algorithm = that.m_algorithm;
            m_enabled = that.m_enabled;
        }

        private CFGChallengeMethod(Element element)
        {
            super(element);
            m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
            // A missing or unknown digest name falls back to SHA-256.
            m_algorithm = HashAlgorithm.SHA_256.fromXml(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ALGORITHM));
            // A missing enabled attribute means enabled.
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        }

        public String getName()
        {
            return m_name;
        }

        public void setName(String value)
        {
            m_name = value;
        }

        public HashAlgorithm getAlgorithm()
        {
            return m_algorithm;
        }

        public void setAlgorithm(HashAlgorithm value)
        {
            // A null value is replaced by SHA_256, the same fallback the parser uses.
            m_algorithm = (null != value) ? value : HashAlgorithm.SHA_256;
        }

        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled(boolean value)
        {
            m_enabled = value;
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
            // The boolean and enum attributes are written with the same defaults used when
            // parsing, so values round-trip consistently.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALGORITHM, m_algorithm, HashAlgorithm.SHA_256);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Name", m_name, indent + 1);
            StringUtil.toString(sb, "Algorithm", m_algorithm, indent + 1);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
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
        super.validate(messages);
        // Runs after super.validate, so this element's own attributes are checked before each
        // challenge method.
        validate(messages, m_challengeMethods);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRED, m_required, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_PLAIN, m_allowPlain, true);
        // Disabled methods are written too, so enabled="false" survives a round trip.
        append(element, m_challengeMethods);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Required", Boolean.valueOf(m_required), indent + 1);
        StringUtil.toString(sb, "Allow plain", Boolean.valueOf(m_allowPlain), indent + 1);
        StringUtil.toString(sb, "Challenge methods", m_challengeMethods, indent + 1);
        return sb;
    }
}
