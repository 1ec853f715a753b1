package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Maps the native attributes of a data source to local attribute names.
 */
public class CFGAttributeMapping
        extends CFGElementListBase<CFGAttributeMapEntry>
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

    public CFGAttributeMapping()
    {
        super(TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAttributeMapping(CFGAttributeMapping that)
    {
        // The entry copy constructor is passed so the copy gets its own entries instead of sharing
        // them.
        super(that, CFGAttributeMapEntry::new);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAttributeMapping(Element element)
    {
        // The entries are parsed from the child elements with the entry factory.
        super(element, CFGAttributeMapEntry.getFactory());
    }

    /**
     * Retrieves the map entries.
     */
    public Collection<CFGAttributeMapEntry> getMapEntries()
    {
        // This is a read-only view backed by the live list. Changes go through setMapEntries,
        // addMapEntry or newMapEntry.
        return Collections.unmodifiableList(getItemList());
    }

    /**
     * Replaces the map entries.
     */
    public void setMapEntries(Collection<? extends CFGAttributeMapEntry> values)
    {
        CollectionUtil.copy(getItemList(), values);
    }

    /**
     * Adds one of the map entries; <code>null</code> is ignored.
     */
    public void addMapEntry(CFGAttributeMapEntry value)
    {
        if (null != value)
        {
            getItemList().add(value);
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
        // The new entry is added to this mapping and returned, so the caller's later changes to it
        // appear in the mapping.
        CFGAttributeMapEntry entry = new CFGAttributeMapEntry(localAttrName, nativeAttrName);
        addMapEntry(entry);
        return entry;
    }

    @Override
    public boolean isEmpty()
    {
        // The mapping counts as empty exactly when it has no entries.
        return getItemList().isEmpty();
    }

    /**
     * Retrieves the entries for the given native attribute (compared without case).
     */
    public Collection<CFGAttributeMapEntry> getAllByNativeName(String nativeAttrName)
    {
        List<CFGAttributeMapEntry> result = new ArrayList<>();
        for (CFGAttributeMapEntry entry : getItemList())
        {
            // Names are compared without case, so "Mail" matches entries named "mail" and "MAIL".
            // Every match is returned, in mapping order, in a new list.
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
        // The LinkedHashSet keeps first-seen order and drops exact duplicates. Unlike
        // getAllByNativeName, the comparison here is case-sensitive, so "mail" and "MAIL" both
        // appear.
        Collection<String> result = new java.util.LinkedHashSet<>();
        for (CFGAttributeMapEntry entry : getItemList())
        {
            // Entries whose native name fails isDefined are left out.
            if (StringUtil.isDefined(entry.getNativeAttrName()))
            {
                result.add(entry.getNativeAttrName());
            }
        }
        return result;
    }
}
