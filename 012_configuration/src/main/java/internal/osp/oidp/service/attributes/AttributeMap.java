/*
 * Keeps a mapping from local attribute names to entries that carry a native name and a composite
 * name, and answers lookups in both directions. Local names key a TreeMap ordered by
 * StringUtil.CASE_IGNORE_COMPARATOR. Native-name lookups use a comparator picked once in the
 * constructor from the case-sensitivity flag. The collection of distinct native names is built
 * lazily from the entries and dropped by putEntry and clear, so the next getNativeNames call after
 * any change rebuilds it. map lets the class serve as an AttrNameMapper by turning a local name
 * into its native name.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.HasIsEmpty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class AttributeMap<T extends MapEntry> extends CoreIdentifiers implements AttrNameMapper, HasBuildString, HasIsEmpty
{
    /**
     * Keys are local names compared by CASE_IGNORE_COMPARATOR. Putting a local name that this
     * comparator treats as equal to an existing key replaces that entry instead of adding a second
     * one.
     */
    private final Map<String, T> m_localToSource;
    
    private final boolean m_nativeNamesAreCaseSensitive;
    private final Comparator<? super String> m_nativeNameComparator;
    /**
     * Built on first use from the current entries, and read-only. The set type follows the
     * native-name case rule: when names are not case-sensitive, native names that are equal under
     * CASE_IGNORE_COMPARATOR collapse to one member.
     */
    private final LazyAllocator<Collection<? extends String>> m_nativeNames =
        new LazyAllocator<>(new LazyAllocator.HasAllocate<Collection<? extends String>>()
    {
        @Override
        public Collection<? extends String> allocate()
        {
            Collection<String> names;
            
            if (areNativeNamesCaseSensitive())
            {
                names = new HashSet<>(CollectionUtil.getHashInitialCapacity(m_localToSource.size()));
            }
            else
            {
                names = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
            }
            
            for (MapEntry entry : m_localToSource.values())
            {
                names.add(entry.getNativeName());
            }
            
            return Collections.unmodifiableCollection(names);
        }
    });
    
    public AttributeMap(String descriptiveName, String identifierName)
    {
        this(descriptiveName, identifierName, false);
    }
    
    public AttributeMap(String descriptiveName, String identifierName, boolean nativeNamesAreCaseSensitive)
    {
        super(identifierName, descriptiveName);
        
        m_localToSource = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
        
        m_nativeNamesAreCaseSensitive = nativeNamesAreCaseSensitive;
        
        // Chosen once here so that all three reverse lookups compare native names by the same rule
        // that decides the set type of the lazily built native-name collection.
        if (areNativeNamesCaseSensitive())
        {
            m_nativeNameComparator = StringUtil.CASE_COMPARATOR;
        }
        else
        {
            m_nativeNameComparator = StringUtil.CASE_IGNORE_COMPARATOR;
        }
    }
    
    protected Comparator<? super String> getNativeNameComparator()
    {
        return m_nativeNameComparator;
    }
    
    //
    // HasIsEmpty
    //
    
    @Override
    public boolean isEmpty()
    {
        return m_localToSource.isEmpty();
    }
    
    //
    // AttributeMap and case-sensitivity.
    //
    
    public boolean areNativeNamesCaseSensitive()
    {
        return m_nativeNamesAreCaseSensitive;
    }
    
    //
    // Interface
    //
    
    public boolean isLocalNameInMap(String localName)
    {
        return m_localToSource.containsKey(localName);
    }
    
    public void putEntry(String localName, T mapEntry)
    {
        // An undefined local name falls back to the entry's own native name as the key, so
        // mapEntry must not be null in that case.
        if (!StringUtil.isDefined(localName))
        {
            localName = mapEntry.getNativeName();
        }
        
        m_localToSource.put(localName, mapEntry);
        // The entries changed, so the cached native-name collection is reset; otherwise
        // getNativeNames would keep returning names from the old contents.
        m_nativeNames.reset();
    }
    
    public void clear()
    {
        m_localToSource.clear();
        m_nativeNames.reset();
    }
    
    public Collection<Map.Entry<String, T>> getEntries()
    {
        // Returns a read-only view, not a copy, so later putEntry or clear calls show through it.
        // Iteration follows the TreeMap's local-name order.
        return Collections.unmodifiableMap(m_localToSource).entrySet();
    }
    
    /**
     * Returns the composite name of the entry mapped to the local name, or null if there is none.
     */
    public String getSourceCompositeName(String localName)
    {
        MapEntry attributeMap = this.getEntry(localName);
        if (null == attributeMap)
        {
            return null;
        }
        
        return attributeMap.getCompositeName();
    }
    
    /**
     * This will return a map entry for the local name.
     */
    public T getEntry(String localName)
    {
        return m_localToSource.get(localName);
    }
    
    /**
     * This returns the local names of mapping entries.
     */
    public Collection<? extends String> getLocalNames()
    {
        return Collections.unmodifiableCollection(m_localToSource.keySet());
    }
    
    public Collection<? extends String> getNativeNames()
    {
        return m_nativeNames.get();
    }
    
    public T getEntryByNativeName(String nativeName)
    {
        Map.Entry<String, T> entry = getByNativeName(nativeName);
        return entry != null ? entry.getValue() : null;
    }
    
    /**
     * Scans every entry and collects each local name whose native name compares equal under the
     * native-name comparator. It can return several names, since different local names may share
     * one native name, and it returns an empty list, not null, when nothing matches.
     */
    public Collection<? extends String> getLocalNamesFromNativeName(String nativeName)
    {
        Collection<String> localNames = new ArrayList<>();
        
        for (Map.Entry<String, T> entry : m_localToSource.entrySet())
        {
            if (this.getNativeNameComparator().compare(entry.getValue().getNativeName(), nativeName) == 0)
            {
                localNames.add(entry.getKey());
            }
        }
        
        return localNames;
    }
    
    public String getLocalNameFromNativeName(String nativeName)
    {
        Map.Entry<String, T> entry = getByNativeName(nativeName);
        return entry != null ? entry.getKey() : null;
    }
    
    /**
     * Linear scan in local-name order that returns the first match. When several local names share
     * a native name, callers get the one that sorts first; the result is null when none match.
     */
    private Map.Entry<String, T> getByNativeName(String nativeName)
    {
        for (Map.Entry<String, T> entry : m_localToSource.entrySet())
        {
            if (this.getNativeNameComparator().compare(entry.getValue().getNativeName(), nativeName) == 0)
            {
                return entry;
            }
        }
        
        return null;
    }
    
    @Override
    public StringBuilder buildString(StringBuilder result, int indent)
    {
        super.buildString(result, indent);
        
        if (!m_localToSource.isEmpty())
        {
            StringUtil.label(result, "Local to native", indent + 1);

            for (Map.Entry<String, T> entry : m_localToSource.entrySet())
            {
                // Each entry becomes "localName->" followed by the entry's toString, indented
                // deeper than the label.
                result.append(StringUtil.getIndent(indent + 2)).append(entry.getKey()).append("->");
                StringUtil.appendWithIndent(result, entry.getValue().toString(), indent + 3);
            }
        }

        return result;
    }

    @Override
    public String map(String localName)
    {
        // Unmapped names pass through unchanged. With an entry "mail" whose native name is
        // "emailAddress", map("mail") gives "emailAddress", while map("phone") with no entry gives
        // "phone".
        T entry = getEntry(localName);
        if (entry != null)
        {
            return entry.getNativeName();
        }
        
        return localName;
    }
}
