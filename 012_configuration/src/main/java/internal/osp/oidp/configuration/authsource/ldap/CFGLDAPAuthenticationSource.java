/*
 * Configuration for the LDAP authentication source. Beyond the common source settings it holds a
 * restrictToContexts flag, a list of search contexts, a list of naming attributes and a list of
 * display-name attribute names. Each way of building an instance (fresh, copy or from an element)
 * fills the same fields. createElement writes them back in the order they are read: the flag
 * attribute, then the contexts, then the naming attributes, then one PrincipalDisplayNameAttr
 * child per name. The nested CFGNamingAttr describes one naming attribute by its name, an enabled
 * flag and a set of uses parsed from a list separated by spaces or commas.
 */
package internal.osp.oidp.configuration.authsource.ldap;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGContext;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;LDAPAuthenticationSource&gt;.
 */
public class CFGLDAPAuthenticationSource
        extends CFGAuthSourceBase
{
    private static final String TAG_NAME = "LDAPAuthenticationSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.ldap.LDAPAuthenticationSource";

    private static final String ATTR_RESTRICT_TO_CONTEXTS = "restrictToContexts";

    /**
     * Declares restrictToContexts as a boolean that defaults to false, the same default used by
     * the field, the parse and the write.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_RESTRICT_TO_CONTEXTS).defaultValue(false));

    private static final XMLBaseFactory<CFGLDAPAuthenticationSource> FACTORY = new CFGFactoryBase<CFGLDAPAuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGLDAPAuthenticationSource newInstance(Element element)
        {
            return new CFGLDAPAuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGLDAPAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * The value false here, in the validation item, when parsing and when writing must agree, so
     * an element without the attribute round-trips to the same value.
     */
    private boolean m_restrictToContexts = false;
    private final List<CFGContext> m_searchContexts = new ArrayList<>();
    private final List<CFGNamingAttr> m_namingAttrs = new ArrayList<>();
    /**
     * Plain attribute names stored as text children in the CFGO namespace rather than as nested
     * configuration objects.
     */
    private final List<String> m_principalDisplayNameAttrs = new ArrayList<>();

    public CFGLDAPAuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGLDAPAuthenticationSource(CFGLDAPAuthenticationSource that)
    {
        super(that);
        m_restrictToContexts = that.m_restrictToContexts;
        // Contexts and naming attributes are copied one by one through their copy constructors, so
        // the copy does not share those objects with the original; the display-name strings are
        // immutable and are added as they are.
        for (CFGContext item : that.m_searchContexts)
        {
            m_searchContexts.add(new CFGContext(item));
        }
        for (CFGNamingAttr item : that.m_namingAttrs)
        {
            m_namingAttrs.add(new CFGNamingAttr(item));
        }
        m_principalDisplayNameAttrs.addAll(that.m_principalDisplayNameAttrs);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGLDAPAuthenticationSource(Element element)
    {
        super(element);
        m_restrictToContexts = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_RESTRICT_TO_CONTEXTS, false);
        m_searchContexts.addAll(newCollection(element, CFGContext.getFactory()));
        m_namingAttrs.addAll(newCollection(element, CFGNamingAttr.getFactory()));
        // Reads the text of every PrincipalDisplayNameAttr child in the CFGO namespace, the same
        // name and namespace that createElement writes.
        m_principalDisplayNameAttrs.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "PrincipalDisplayNameAttr"));
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Indicates the restrict to contexts setting.
     */
    public boolean isRestrictToContexts()
    {
        return m_restrictToContexts;
    }

    /**
     * Sets the restrict to contexts setting.
     */
    public void setRestrictToContexts(boolean value)
    {
        m_restrictToContexts = value;
    }

    /**
     * Retrieves the search contexts.
     */
    public Collection<CFGContext> getSearchContexts()
    {
        // A read-only view: later changes to the list show through it, but callers must use the
        // setter or addSearchContext to change the list.
        return Collections.unmodifiableList(m_searchContexts);
    }

    /**
     * Replaces the search contexts.
     */
    public void setSearchContexts(Collection<? extends CFGContext> values)
    {
        CollectionUtil.copy(m_searchContexts, values);
    }

    /**
     * Adds one of the search contexts; <code>null</code> is ignored.
     */
    public void addSearchContext(CFGContext value)
    {
        if (null != value)
        {
            m_searchContexts.add(value);
        }
    }

    /**
     * Retrieves the naming attrs.
     */
    public Collection<CFGNamingAttr> getNamingAttrs()
    {
        return Collections.unmodifiableList(m_namingAttrs);
    }

    /**
     * Replaces the naming attrs.
     */
    public void setNamingAttrs(Collection<? extends CFGNamingAttr> values)
    {
        CollectionUtil.copy(m_namingAttrs, values);
    }

    /**
     * Adds one of the naming attrs; <code>null</code> is ignored.
     */
    public void addNamingAttr(CFGNamingAttr value)
    {
        if (null != value)
        {
            m_namingAttrs.add(value);
        }
    }

    /**
     * Retrieves the principal display name attrs.
     */
    public Collection<String> getPrincipalDisplayNameAttrs()
    {
        return Collections.unmodifiableList(m_principalDisplayNameAttrs);
    }

    /**
     * Replaces the principal display name attrs.
     */
    public void setPrincipalDisplayNameAttrs(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_principalDisplayNameAttrs, values);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Superclass items come first; if the superclass returns null, nothing is added.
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
        // Contexts are validated before naming attributes, and both after all inherited checks.
        validate(messages, getSearchContexts());
        validate(messages, getNamingAttrs());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RESTRICT_TO_CONTEXTS, isRestrictToContexts(), false);
        append(element, m_searchContexts);
        append(element, m_namingAttrs);
        // Writes one PrincipalDisplayNameAttr child per name after the contexts and naming
        // attributes, matching what the element constructor reads.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "PrincipalDisplayNameAttr", m_principalDisplayNameAttrs);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Restrict to contexts", Boolean.valueOf(isRestrictToContexts()), indent + 1);
        StringUtil.toString(sb, m_searchContexts, indent + 1);
        StringUtil.toString(sb, m_namingAttrs, indent + 1);
        // The display-name list is flattened into a single string, while contexts and naming
        // attributes print their own nested lines.
        StringUtil.toString(sb, "Principal display name attrs", StringUtil.toSingleString(m_principalDisplayNameAttrs), indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;NamingAttr&gt;.
     */
    public static class CFGNamingAttr
            extends XMLBase
    {
        private static final String TAG_NAME = "NamingAttr";

        private static final String ATTR_NAME = "name";

        private static final String ATTR_USE = "use";

        private static final String ATTR_ENABLED = "enabled";

        /**
         * Name and use are plain strings; enabled is a boolean that defaults to true, matching the
         * field, the parse and the write.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_NAME),
                new AttrDefString(ATTR_USE),
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(true));

        private static final XMLBaseFactory<CFGNamingAttr> FACTORY = new CFGFactoryBase<CFGNamingAttr>(TAG_NAME)
        {
            @Override
            public CFGNamingAttr newInstance(Element element)
            {
                return new CFGNamingAttr(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGNamingAttr> getFactory()
        {
            return FACTORY;
        }

        private String m_name;
        private boolean m_enabled = true;
        /**
         * Defaults to SEARCH alone, the value kept when the element has no use attribute and the
         * default passed when writing.
         */
        private final Set<AttrUse> m_uses = EnumSet.of(AttrUse.SEARCH);

        public CFGNamingAttr()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGNamingAttr(CFGNamingAttr that)
        {
            super(that);
            m_name = that.m_name;
            m_enabled = that.m_enabled;
            // The default SEARCH is cleared first so the copy holds exactly the other instance's
            // uses; for example, a source with only CREATE stays {CREATE} rather than becoming
            // {SEARCH, CREATE}.
            m_uses.clear();
            m_uses.addAll(that.m_uses);
        }

        /**
         * Creates an instance from its element.
         */
        private CFGNamingAttr(Element element)
        {
            super(element);
            m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
            String uses = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USE);
            // Without a defined use attribute the default {SEARCH} is kept; otherwise the parsed
            // list replaces it entirely.
            if (StringUtil.isDefined(uses))
            {
                m_uses.clear();
                // Splits on any run of spaces or commas after trimming, so "SEARCH, CREATE" gives
                // the tokens SEARCH and CREATE and the set {SEARCH, CREATE}; a repeated token
                // collapses into one entry.
                for (String use : uses.trim().split("[\\s,]+"))
                {
                    // Each token is converted through the enum's fromXml, which does its matching
                    // through XMLEnumImpl.
                    m_uses.add(AttrUse.SEARCH.fromXml(use));
                }
            }
        }

        /**
         * Retrieves the name setting.
         */
        public String getName()
        {
            return m_name;
        }

        /**
         * Sets the name setting.
         */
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

        /**
         * Retrieves what the attribute names the user for: searching, creating or both (the
         * space separated "use" list; searching by default).
         */
        public Collection<AttrUse> getUses()
        {
            // Read-only view of the live set; iteration follows declaration order, SEARCH before
            // CREATE, as for any EnumSet.
            return Collections.unmodifiableSet(m_uses);
        }

        public void setUses(Collection<? extends AttrUse> values)
        {
            // Clears before adding, so the result is exactly the given uses; the argument must not
            // be null and must not contain null, because an EnumSet rejects null.
            m_uses.clear();
            m_uses.addAll(values);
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
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
            StringBuilder uses = new StringBuilder();
            for (AttrUse use : m_uses)
            {
                // Joins the uses with single spaces in EnumSet order, so {CREATE, SEARCH} is
                // written as "SEARCH CREATE", which the constructor's split reads back to the same
                // set.
                uses.append(uses.length() > 0 ? " " : "").append(use.toXml());
            }
            // SEARCH is passed as the default, the same value a missing attribute is read as.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE, uses.toString(), AttrUse.SEARCH.toXml());
            // enabled is written with default true, matching the field and the parse default.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Name", getName(), indent + 1);
            StringUtil.toString(sb, "Uses", m_uses, indent + 1);
            return sb;
        }

        public static enum AttrUse implements XMLEnum<AttrUse>
        {
            /**
             * Each constant's XML form is spelled the same as its name.
             */
            SEARCH("SEARCH"),
            CREATE("CREATE");

            private final String m_xml;

            AttrUse(String xml)
            {
                m_xml = xml;
            }

            @Override
            public String toXml()
            {
                return m_xml;
            }

            @Override
            public AttrUse fromXml(String value)
            {
                return XMLEnumImpl.fromXml(value, this);
            }

            @Override
            public AttrUse[] enumValues()
            {
                // values() returns a new array on each call, so callers cannot change the
                // constants' order.
                return values();
            }
        }
    }
}
