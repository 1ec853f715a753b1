/*
 * Decides which other clients may use a client's tokens: a scope enum plus a white list and a
 * black list of client IDs. Each list is a nested CFGClientList element that stores its IDs in one
 * space-separated attribute. Parsing reads the scope and looks for WhiteList and BlackList
 * children in the CFGO namespace, creating an empty list under the same tag when a child is
 * missing. As a result, both getters never return null. Writing emits the scope and appends each
 * list only when it holds at least one ID.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;TokenSharing&gt;: the other clients that may use the tokens issued to a client.
 */
public class CFGOAuth2TokenSharing
        extends XMLBase
{
    private static final String TAG_NAME = "TokenSharing";

    /**
     * These names serve both as the child tags looked up when parsing and as the tags of lists
     * created empty, so a default list is written back under the same name.
     */
    private static final String TAG_WHITE_LIST = "WhiteList";

    private static final String TAG_BLACK_LIST = "BlackList";

    private static final String ATTR_SCOPE = "scope";

    /**
     * Only the scope is defined here; each CFGClientList supplies its own definition for the
     * clients attribute.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_SCOPE, Scope.NONE).defaultValue(Scope.NONE));

    private static final XMLBaseFactory<CFGOAuth2TokenSharing> FACTORY = new CFGFactoryBase<CFGOAuth2TokenSharing>(TAG_NAME)
    {
        @Override
        public CFGOAuth2TokenSharing newInstance(Element element)
        {
            return new CFGOAuth2TokenSharing(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2TokenSharing> getFactory()
    {
        return FACTORY;
    }

    private Scope m_scope = Scope.NONE;

    public CFGOAuth2TokenSharing()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGOAuth2TokenSharing(CFGOAuth2TokenSharing that)
    {
        super(that);
        m_scope = that.m_scope;
        // Builds new list objects whose value lists are copied, so calling setValues on the copy's
        // lists leaves the source unchanged.
        m_whiteList = new CFGClientList(that.m_whiteList);
        m_blackList = new CFGClientList(that.m_blackList);
    }

    private CFGOAuth2TokenSharing(Element element)
    {
        super(element);
        m_scope = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SCOPE, Scope.NONE);
        Element white = XMLUtil.getChildElementNS(element, CFGOConstants.CFGO_NS, TAG_WHITE_LIST);
        // When the WhiteList child is absent, an empty list with the WhiteList tag stands in, so
        // the field is never null.
        m_whiteList = (null != white) ? new CFGClientList(white) : new CFGClientList(TAG_WHITE_LIST);
        Element black = XMLUtil.getChildElementNS(element, CFGOConstants.CFGO_NS, TAG_BLACK_LIST);
        m_blackList = (null != black) ? new CFGClientList(black) : new CFGClientList(TAG_BLACK_LIST);
    }

    public Scope getScope()
    {
        return m_scope;
    }

    public void setScope(Scope value)
    {
        m_scope = value;
    }

    /**
     * Although declared below the constructors, these initializers run before every constructor
     * body; the copy and element constructors then replace them.
     */
    private CFGClientList m_whiteList = new CFGClientList(TAG_WHITE_LIST);
    private CFGClientList m_blackList = new CFGClientList(TAG_BLACK_LIST);

    /**
     * Retrieves the clients that may use the tokens (scope LIST).
     */
    public CFGClientList getWhiteList()
    {
        // Returns the held object itself, so calling setValues on it changes this configuration
        // directly.
        return m_whiteList;
    }

    /**
     * Retrieves the clients that may not use the tokens (scope LIST).
     */
    public CFGClientList getBlackList()
    {
        return m_blackList;
    }

    /**
     * Which other clients may use the tokens.
     */
    public enum Scope
            implements XMLEnum<Scope>
    {
        /** No other client may use the tokens. */
        NONE("none"),
        /** The clients made from the same template may use the tokens. */
        TEMPLATE("template"),
        /** The clients listed may use the tokens. */
        LIST("list"),
        /** Every client may use the tokens. */
        ALL("all");

        private final String m_xml;

        Scope(String xml)
        {
            m_xml = xml;
        }

        @Override
        public Scope fromXml(String value)
        {
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public Scope[] enumValues()
        {
            return values();
        }
    }

    /**
     * A list of client IDs.
     */
    public static class CFGClientList
            extends XMLBase
    {
        /**
         * The XML attribute is named "clients" and holds the IDs separated by whitespace.
         */
        private static final String ATTR_VALUES = "clients";

        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_VALUES));

        /**
         * Keeps IDs in the order read or set; duplicates are not removed.
         */
        private final List<String> m_values = new ArrayList<>();

        public CFGClientList(String tagName)
        {
            super(tagName, CFGOConstants.CFGO_NS);
        }

        public CFGClientList(CFGClientList that)
        {
            super(that);
            m_values.addAll(that.m_values);
        }

        protected CFGClientList(Element element)
        {
            super(element);
            String valuesValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_VALUES);
            if (StringUtil.isDefined(valuesValue))
            {
                // The value is trimmed first because splitting a string with leading whitespace
                // would produce an empty first entry. For example, " a  b\tc " becomes [a, b, c];
                // when StringUtil.isDefined rejects the value, the list stays empty.
                m_values.addAll(Arrays.asList(valuesValue.trim().split("\\s+")));
            }
        }

        public Collection<String> getValues()
        {
            // A read-only view over the live list, so it reflects later calls to setValues.
            return Collections.unmodifiableList(m_values);
        }

        /**
         * Replaces all IDs; a null collection just clears the list.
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
        public boolean isEmpty()
        {
            // Reports emptiness only from the IDs, which decides whether the parent writes this
            // list at all.
            return m_values.isEmpty();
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
            // IDs are joined with single spaces, so [a, b] becomes "a b" and parses back to the
            // same list. An ID containing whitespace would come back split. An empty list passes
            // null instead of an empty string.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALUES, m_values.isEmpty() ? null : String.join(" ", m_values));
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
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
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCOPE, m_scope, Scope.NONE);
        // Empty lists are skipped, so a configuration without IDs writes only the scope.
        appendIfNotEmpty(element, m_whiteList);
        appendIfNotEmpty(element, m_blackList);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Scope", m_scope, indent + 1);
        return sb;
    }
}
