/*
 * Holds one AttributeSchema element: a scope, a decorator, a URL reference id and an ordered list
 * of schema entries, each describing one attribute. Instances are built in one of three ways: the
 * factory parses an XML element, the copy constructor copies every entry, or the public
 * constructors start empty or from a scope and an entry list. Callers look up an enabled entry by
 * name, or ask for the enabled identity entries for the GUID or the user name, sorted by the
 * priority in their identity data. createElement writes the same three attributes and child
 * entries that the element constructor reads, so a parse followed by a write keeps them.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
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
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;AttributeSchema&gt;: the attributes an OAuth 2 data source reads with one scope (and one profile URL).
 */
public class CFGOAuth2AttributeSchema
        extends XMLBase
{
    private static final String TAG_NAME = "AttributeSchema";

    private static final String ATTR_SCOPE = "scope";

    private static final String ATTR_DECORATOR = "decorator";

    private static final String ATTR_URL_REF_ID = "urlRef";

    /**
     * Declares the three attributes, all plain strings without defaults, for the validation
     * framework; getValidationItems appends them after the items of the base class.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_SCOPE),
            new AttrDefString(ATTR_DECORATOR),
            new AttrDefString(ATTR_URL_REF_ID));

    /**
     * Binds the tag name to the private element constructor, so callers parse through getFactory
     * instead of constructing from an element directly.
     */
    private static final XMLBaseFactory<CFGOAuth2AttributeSchema> FACTORY = new CFGFactoryBase<CFGOAuth2AttributeSchema>(TAG_NAME)
    {
        @Override
        public CFGOAuth2AttributeSchema newInstance(Element element)
        {
            return new CFGOAuth2AttributeSchema(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2AttributeSchema> getFactory()
    {
        return FACTORY;
    }

    private String m_scope;
    private String m_decorator;
    private String m_urlRefId;
    /**
     * Final and kept in list order; no method here removes an entry, they are only added by the
     * constructors or addSchemaEntry.
     */
    private final List<CFGOAuth2AttributeSchemaEntry> m_schemaEntries = new ArrayList<>();

    public CFGOAuth2AttributeSchema()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGOAuth2AttributeSchema(CFGOAuth2AttributeSchema that)
    {
        super(that);
        m_scope = that.m_scope;
        m_decorator = that.m_decorator;
        m_urlRefId = that.m_urlRefId;
        // Each entry is copied through its copy constructor, so changing an entry of the copy
        // through its setters leaves the source schema's entry untouched.
        for (CFGOAuth2AttributeSchemaEntry item : that.m_schemaEntries)
        {
            m_schemaEntries.add(new CFGOAuth2AttributeSchemaEntry(item));
        }
    }

    private CFGOAuth2AttributeSchema(Element element)
    {
        super(element);
        m_scope = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SCOPE);
        m_decorator = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DECORATOR);
        m_urlRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URL_REF_ID);
        m_schemaEntries.addAll(newCollection(element, CFGOAuth2AttributeSchemaEntry.getFactory()));
    }

    public String getScope()
    {
        return m_scope;
    }

    public void setScope(String value)
    {
        m_scope = value;
    }

    public String getDecorator()
    {
        return m_decorator;
    }

    public void setDecorator(String value)
    {
        m_decorator = value;
    }

    public String getUrlRefId()
    {
        return m_urlRefId;
    }

    /**
     * Returns this so calls can be chained, unlike setScope and setDecorator, which return
     * nothing.
     */
    public CFGOAuth2AttributeSchema setUrlRefId(String value)
    {
        m_urlRefId = value;
        return this;
    }

    public Collection<CFGOAuth2AttributeSchemaEntry> getSchemaEntries()
    {
        // Read-only view over the live list: later addSchemaEntry calls show up in it, but callers
        // cannot add or remove through it.
        return Collections.unmodifiableList(m_schemaEntries);
    }

    public void addSchemaEntry(CFGOAuth2AttributeSchemaEntry value)
    {
        // A null entry is dropped silently; entries with the same name are all kept, and
        // getEnabled then returns the first enabled one in list order.
        if (null != value)
        {
            m_schemaEntries.add(value);
        }
    }

    /**
     * Creates a schema of the given scope with the given entries.
     */
    public CFGOAuth2AttributeSchema(String scope, Collection<? extends CFGOAuth2AttributeSchemaEntry> entries)
    {
        this();
        m_scope = scope;
        if (null != entries)
        {
            // Entries are added as given, not copied, so the caller's entry objects are shared
            // with this schema.
            m_schemaEntries.addAll(entries);
        }
    }

    /**
     * Retrieves the enabled entry with the given name; <code>null</code> if none.
     */
    public CFGOAuth2AttributeSchemaEntry getEnabled(String name)
    {
        // Linear scan in list order; a null name matches nothing, so the result is null.
        for (CFGOAuth2AttributeSchemaEntry entry : m_schemaEntries)
        {
            if (entry.isEnabled() && null != name && name.equals(entry.getName()))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Retrieves the enabled entries that make up the GUID, by priority.
     */
    public List<CFGOAuth2AttributeSchemaEntry> getOrderedGuidEntries()
    {
        return getOrderedEntries(CFGOAuth2AttributeSchemaEntry.GUID_COMPARATOR, IdentityDataSubtype.GUID);
    }

    /**
     * Retrieves the enabled entries that make up the user name, by priority.
     */
    public List<CFGOAuth2AttributeSchemaEntry> getOrderedUserNameEntries()
    {
        return getOrderedEntries(CFGOAuth2AttributeSchemaEntry.NAME_COMPARATOR, IdentityDataSubtype.USERNAME, IdentityDataSubtype.PREFERRED_NAME);
    }

    /**
     * Collects the enabled entries whose identity data has any of the given subtypes, then sorts
     * them with the given comparator. Example for the user name: A (USERNAME, priority 2), B
     * (PREFERRED_NAME, priority 1) and C (GUID, priority 0) give [B, A], and C is left out.
     * List.sort is stable, so entries of equal priority under GUID_COMPARATOR keep their list
     * order.
     */
    private List<CFGOAuth2AttributeSchemaEntry> getOrderedEntries(Comparator<CFGOAuth2AttributeSchemaEntry> order, IdentityDataSubtype... subtypes)
    {
        List<CFGOAuth2AttributeSchemaEntry> result = new ArrayList<>();
        for (CFGOAuth2AttributeSchemaEntry entry : m_schemaEntries)
        {
            for (IdentityDataSubtype subtype : subtypes)
            {
                if (entry.isEnabled() && entry.isIdentityData(subtype))
                {
                    result.add(entry);
                    // An entry has a single identity-data subtype, so it can match at most once;
                    // the break skips the remaining subtype checks and ensures one add per entry.
                    break;
                }
            }
        }
        result.sort(order);
        return result;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The base class may return null; then nothing is added and null is passed back.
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
        // The child entries are validated after the schema's own checks.
        validate(messages, m_schemaEntries);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCOPE, m_scope);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DECORATOR, m_decorator);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URL_REF_ID, m_urlRefId);
        // Attributes are written first, then the child entries in list order.
        append(element, m_schemaEntries);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Scope", m_scope, indent + 1);
        StringUtil.toString(sb, "Decorator", m_decorator, indent + 1);
        StringUtil.toString(sb, "Url ref id", m_urlRefId, indent + 1);
        StringUtil.toString(sb, "Schema entries", m_schemaEntries, indent + 1);
        return sb;
    }
}
