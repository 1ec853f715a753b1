/*
 * Mutable DataObject whose attribute map is copied lazily. Reads go to the held map, while
 * addAttributes builds a private writable map once, tracked by m_ourMap, and then applies puts and
 * removals. Case-insensitive objects key that map with a case-ignoring TreeMap, so "Mail" and
 * "mail" reach the same entry.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the attribute map given at construction until the first write, unless attribute names ignore
 * case, in which case it is copied at construction. It then copies it into its
 * own map, so the given map is never changed.
 */
public class DataObjectImpl implements
        DataObject
{
    public DataObjectImpl(
            ObjectIdentifier identifier, 
            boolean attrNamesAreCaseSensitive)
    {
        // With no attributes, starts from an empty immutable map, which the first write replaces
        // with a writable one.
        this(identifier,null,attrNamesAreCaseSensitive);    
    }

    public DataObjectImpl(
            ObjectIdentifier identifier, 
            Map<? extends String, ? extends Collection<? extends String>> attrs,
            boolean attrNamesAreCaseSensitive)
    {
        m_identifier=identifier;
        if(attrs != null && !attrNamesAreCaseSensitive)
        {
            // Keys that differ only in case collapse into one entry: putAll keeps the spelling of
            // the first key and the value of the last one in iteration order.
            Map<String,Collection<? extends String>> copy=new TreeMap<String,Collection<? extends String>>(StringUtil.CASE_IGNORE_COMPARATOR);
            copy.putAll(attrs);
            m_attributes=copy;
            m_ourMap=true;
        }
        else
        {
            // A case-sensitive map is held by reference, so getAttributes returns the caller's own
            // map until the first write.
            m_attributes=(attrs != null) ? attrs : Collections.<String,Collection<String>>emptyMap();
        }
        m_attrNamesAreCaseSensitive=attrNamesAreCaseSensitive;
    }
    
    
    protected boolean areAttrNamesAreCaseSensitive()
    {
        return m_attrNamesAreCaseSensitive;
    }

    @Override
    public ObjectIdentifier getIdentifier()
    {
        return m_identifier;
    }

    @Override
    public Map<? extends String, ? extends Collection<? extends String>> getAttributes()
    {
        // After the first write this returns the internal live map. A caller holding an earlier
        // result keeps seeing the old map once a write has swapped it.
        return m_attributes;
    }

    @Override
    public void setAttribute(
            String name, 
            Collection<? extends String> value)
    {
        // Routes a single write through addAttributes so the copy and removal rules are shared; a
        // null value removes the name.
        addAttributes(Collections.singleton(CollectionUtil.<String,Collection<? extends String>>newEntry(name,value)));
    }
    
    public void addAttributes(Collection<? extends Map.Entry<? extends String,? extends Collection<? extends String>>>attrs)
    {   
        if(!CollectionUtil.isEmpty(attrs))
        {
            Map<String,Collection<? extends String>> newM=null;
            // The held map may belong to the caller or be immutable, so it is copied into a map
            // with the matching case rule before any change.
            if(!m_ourMap)
            {
                //need to make a map that we can re-write
                if(areAttrNamesAreCaseSensitive())
                {
                    newM=new HashMap<String,Collection<? extends String>>();//no dups
                }
                else
                {
                    newM=new TreeMap<String,Collection<? extends String>>(StringUtil.CASE_IGNORE_COMPARATOR);
                }
                newM.putAll(m_attributes);
                m_attributes=newM;
                m_ourMap=true;
            }
            else
            {
                // The cast holds because m_ourMap is true only for maps built in this class.
                newM=(Map<String,Collection<? extends String>>)m_attributes;
            }
            Map<String,Collection<? extends String>> m=newM;
            for(Map.Entry<? extends String,? extends Collection<? extends String>>attr : attrs)
            {    
                // A null value removes the attribute, while an empty collection keeps the name
                // with no values.
                if(attr.getValue()==null)
                {
                    m.remove(attr.getKey());
                }
                else
                {    
                    // The given collection is stored as is; later changes to it show through this
                    // object.
                    m.put(attr.getKey(),(Collection<String>)attr.getValue());
                }
            }   
        }
    }

    public void addAttributes(Map<? extends String,? extends Collection<? extends String>>attrs)
    {
        // A null map is ignored, as is an empty entry collection in the overload it calls.
        if(attrs!=null)
        {
            addAttributes(attrs.entrySet());
        }
    }
    
    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(),0).toString();
    }
    
    private final ObjectIdentifier m_identifier;
    private final boolean m_attrNamesAreCaseSensitive;
    private Map<? extends String,? extends Collection<? extends String>>m_attributes;
    /**
     * False while m_attributes may be the caller's map or the empty immutable map; set to true
     * once it points to a map built here.
     */
    private boolean m_ourMap=false;
}
