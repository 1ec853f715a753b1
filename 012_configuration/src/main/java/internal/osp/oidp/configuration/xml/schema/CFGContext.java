/*
 * Holds one search context as a configuration element: a base DN string and a search scope that
 * starts as SUBTREE. An instance can be parsed from an element through the factory, built empty,
 * or copied. createElement writes both values back as attributes with no namespace.
 * getValidationItems adds their attribute definitions to whatever the superclass collects.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.ldap.jndi.util.SearchScope;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A search context (base DN and scope).
 */
public class CFGContext
        extends XMLBase
{
    private static final String TAG_NAME = "Context";

    private static final String ATTR_CONTEXT = "dn";

    private static final String ATTR_SCOPE = "scope";

    /**
     * Attribute definitions shared by all instances: dn is a free string and scope is a
     * SearchScope enumeration defaulting to SUBTREE. getValidationItems appends them after the
     * superclass's items.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_CONTEXT),
            new AttrDefEnum(ATTR_SCOPE, SearchScope.SUBTREE).defaultValue(SearchScope.SUBTREE));

    /**
     * Anonymous factory built with the Context tag name. Its newInstance is the only route to the
     * private element constructor, so parsing goes through getFactory.
     */
    private static final XMLBaseFactory<CFGContext> FACTORY = new CFGFactoryBase<CFGContext>(TAG_NAME)
    {
        @Override
        public CFGContext newInstance(Element element)
        {
            return new CFGContext(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGContext> getFactory()
    {
        return FACTORY;
    }

    private String m_context;
    /**
     * Starts as SUBTREE, the same default that setScope restores for null and that parsing falls
     * back to.
     */
    private SearchScope m_scope = SearchScope.SUBTREE;

    public CFGContext()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGContext(CFGContext that)
    {
        super(that);
        m_context = that.m_context;
        m_scope = that.m_scope;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGContext(Element element)
    {
        super(element);
        m_context = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CONTEXT);
        // SUBTREE is passed as the fallback for this attribute, matching the field initializer.
        m_scope = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SCOPE, SearchScope.SUBTREE);
    }

    /**
     * Retrieves the context setting.
     */
    public String getContext()
    {
        return m_context;
    }

    /**
     * Sets the context setting.
     */
    public void setContext(String value)
    {
        m_context = value;
    }

    /**
     * Retrieves the scope setting.
     */
    public SearchScope getScope()
    {
        return m_scope;
    }

    /**
     * Sets the scope setting; <code>null</code> restores the default.
     */
    public void setScope(SearchScope value)
    {
        m_scope = (null != value) ? value : SearchScope.SUBTREE;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The superclass may return null. Items are appended only to a non-null collection, and
        // that same collection is returned.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTEXT, getContext());
        // SUBTREE is passed as the default here, the same value parsing falls back to.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCOPE, getScope(), SearchScope.SUBTREE);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each value is printed one indent level deeper than the indent passed in.
        StringUtil.toString(sb, "Context", getContext(), indent + 1);
        StringUtil.toString(sb, "Scope", getScope(), indent + 1);
        return sb;
    }
}
