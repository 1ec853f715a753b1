/*
 * Maps a reflection data source configuration element: one useAttributeManager flag and a list of
 * nested RequestAttribute children. Parsing goes through the static factory to the private element
 * constructor. That constructor reads the flag with default false and builds child objects through
 * the CFGRequestAttribute factory. createElement writes the flag and then appends every child.
 * validate checks the base settings first and then each request attribute.
 * getEnabledRequestAttributes narrows the list through the HasIsEnabled interface the children
 * implement.
 */
package internal.osp.oidp.configuration.datasource.reflect;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.datasource.CFGDataSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;ReflectionDataSource&gt;.
 */
public class CFGReflectionDataSource
        extends CFGDataSourceBase
{
    private static final String TAG_NAME = "ReflectionDataSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.reflect.ReflectionDataSource";

    private static final String ATTR_USE_ATTRIBUTE_MANAGER = "useAttributeManager";

    /**
     * The only attribute declared here; its default of false matches both the parse fallback and
     * the default passed when writing.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_USE_ATTRIBUTE_MANAGER).defaultValue(false));

    private static final XMLBaseFactory<CFGReflectionDataSource> FACTORY = new CFGFactoryBase<CFGReflectionDataSource>(TAG_NAME)
    {
        @Override
        public CFGReflectionDataSource newInstance(Element element)
        {
            return new CFGReflectionDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGReflectionDataSource> getFactory()
    {
        return FACTORY;
    }

    private boolean m_useAttributeManager = false;
    /**
     * Final list, so the setter refills it instead of replacing it, and read-only views handed out
     * earlier keep reflecting later changes.
     */
    private final List<CFGRequestAttribute> m_requestAttributes = new ArrayList<>();

    public CFGReflectionDataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGReflectionDataSource(CFGReflectionDataSource that)
    {
        super(that);
        m_useAttributeManager = that.m_useAttributeManager;
        // Each child is copied through its own copy constructor, so the copy and the original
        // share no CFGRequestAttribute objects.
        for (CFGRequestAttribute item : that.m_requestAttributes)
        {
            m_requestAttributes.add(new CFGRequestAttribute(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGReflectionDataSource(Element element)
    {
        super(element);
        m_useAttributeManager = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_ATTRIBUTE_MANAGER, false);
        // Every child that the CFGRequestAttribute factory produces is added to the list.
        m_requestAttributes.addAll(newCollection(element, CFGRequestAttribute.getFactory()));
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Indicates the use attribute manager setting.
     */
    public boolean isUseAttributeManager()
    {
        return m_useAttributeManager;
    }

    /**
     * Sets the use attribute manager setting.
     */
    public void setUseAttributeManager(boolean value)
    {
        m_useAttributeManager = value;
    }

    /**
     * Retrieves the request attributes.
     */
    public Collection<CFGRequestAttribute> getRequestAttributes()
    {
        // Read-only view over the live list; callers change it only through setRequestAttributes
        // or addRequestAttribute.
        return Collections.unmodifiableList(m_requestAttributes);
    }

    /**
     * Replaces the request attributes.
     */
    public void setRequestAttributes(Collection<? extends CFGRequestAttribute> values)
    {
        // Fills the existing final list from values rather than storing the caller's collection.
        CollectionUtil.copy(m_requestAttributes, values);
    }

    /**
     * Adds one of the request attributes; <code>null</code> is ignored.
     */
    public void addRequestAttribute(CFGRequestAttribute value)
    {
        if (null != value)
        {
            // Stored as given, without copying and without a duplicate check, so later edits to
            // the caller's object show up in this configuration.
            m_requestAttributes.add(value);
        }
    }

    /**
     * Passes the read-only list to ConfigUtil.getEnabledInstances, which works through the
     * HasIsEnabled interface that CFGRequestAttribute implements.
     */
    public Collection<CFGRequestAttribute> getEnabledRequestAttributes()
    {
        return ConfigUtil.getEnabledInstances(getRequestAttributes());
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
        // Each request attribute is validated after the base settings, in addition to the
        // attribute definitions from getValidationItems.
        validate(messages, getRequestAttributes());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Written with default false, the same fallback the element constructor uses.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_ATTRIBUTE_MANAGER, isUseAttributeManager(), false);
        // Every request attribute becomes a child element, after the attributes have been set.
        append(element, m_requestAttributes);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Use attribute manager", Boolean.valueOf(isUseAttributeManager()), indent + 1);
        // Request attributes are printed one level deeper than this element's own lines.
        StringUtil.toString(sb, m_requestAttributes, indent + 1);
        return sb;
    }
}
