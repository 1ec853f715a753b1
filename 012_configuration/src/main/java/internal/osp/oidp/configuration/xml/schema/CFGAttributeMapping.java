package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps the native attributes of a data source to local attribute names.
 */
public class CFGAttributeMapping
        extends XMLBase
{
    private static final String TAG_NAME = "AttributeMapping";

    private static final XMLBaseFactory<CFGAttributeMapping> FACTORY = new CFGFactoryBase<CFGAttributeMapping>(TAG_NAME)
    {
        @Override
        public CFGAttributeMapping newInstance(Element element)
        {
            return new CFGAttributeMapping(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAttributeMapping> getFactory()
    {
        return FACTORY;
    }

    private final List<CFGAttributeMapEntry> m_mapEntries = new ArrayList<>();

    public CFGAttributeMapping()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAttributeMapping(CFGAttributeMapping that)
    {
        super(that);
        for (CFGAttributeMapEntry item : that.m_mapEntries)
        {
            m_mapEntries.add(new CFGAttributeMapEntry(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAttributeMapping(Element element)
    {
        super(element);
        m_mapEntries.addAll(newCollection(element, CFGAttributeMapEntry.getFactory()));
    }

    /**
     * Retrieves the map entries.
     */
    public Collection<CFGAttributeMapEntry> getMapEntries()
    {
        return Collections.unmodifiableList(m_mapEntries);
    }

    /**
     * Replaces the map entries.
     */
    public void setMapEntries(Collection<? extends CFGAttributeMapEntry> values)
    {
        CollectionUtil.copy(m_mapEntries, values);
    }

    /**
     * Adds one of the map entries; <code>null</code> is ignored.
     */
    public void addMapEntry(CFGAttributeMapEntry value)
    {
        if (null != value)
        {
            m_mapEntries.add(value);
        }
    }

    /**
     * Creates an empty mapping for a configuration of the given type.
     *
     * @param owner the type of configuration the mapping belongs to
     */
    public static CFGAttributeMapping newInstance(Class<?> owner)
    {
        return new CFGAttributeMapping();
    }

    /**
     * Creates an entry mapping a native attribute to a local one and adds it to the mapping.
     */
    public CFGAttributeMapEntry newMapEntry(String localAttrName, String nativeAttrName)
    {
        CFGAttributeMapEntry entry = new CFGAttributeMapEntry(localAttrName, nativeAttrName);
        addMapEntry(entry);
        return entry;
    }

    @Override
    public boolean isEmpty()
    {
        return m_mapEntries.isEmpty();
    }

    /**
     * Retrieves the entries for the given native attribute (compared without case).
     */
    public Collection<CFGAttributeMapEntry> getAllByNativeName(String nativeAttrName)
    {
        List<CFGAttributeMapEntry> result = new ArrayList<>();
        for (CFGAttributeMapEntry entry : m_mapEntries)
        {
            if (StringUtil.areReferencesEqualIgnoreCase(nativeAttrName, entry.getNativeAttrName()))
            {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Retrieves the distinct native attribute names of the mapping.
     */
    public Collection<String> getAllNativeNames()
    {
        Collection<String> result = new java.util.LinkedHashSet<>();
        for (CFGAttributeMapEntry entry : m_mapEntries)
        {
            if (StringUtil.isDefined(entry.getNativeAttrName()))
            {
                result.add(entry.getNativeAttrName());
            }
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, getMapEntries());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        append(element, m_mapEntries);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, m_mapEntries, indent + 1);
        return sb;
    }
}
