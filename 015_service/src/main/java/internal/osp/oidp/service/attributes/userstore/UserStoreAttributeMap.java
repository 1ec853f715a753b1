package internal.osp.oidp.service.attributes.userstore;

import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.osp.oidp.service.attributes.AttributeMap;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wrapper class for managing the attribute names that are unique to a given
 * user store.  Contains the names of the attributes whose values are cached
 * and which of those are private.
 * */
public class UserStoreAttributeMap
extends AttributeMap<UserStoreMapEntry>
{
    /**
     * Lazily built subset of entries whose isSearchRead() is true. It stays null until first
     * requested.
     */
    private Map<? extends String,? extends UserStoreMapEntry> m_searchAttrs = null;
    
    /**
     * Wrapper constructor for the attribute map associated with a user store
     * mapping of attributes to local values.
     * @param domainName our domain name
     * @param userStoreName the user store name for which we are defining a
     *                      mapping of user store attributes to a predefined
     *                      list of local attributes
     * */
    public UserStoreAttributeMap(String domainName, String userStoreName)
    {
        this(domainName, userStoreName, false);
    }
    /**
     * Wrapper constructor for the attribute map associated with a user store
     * mapping of attributes to local values.
     * @param domainName our domain name
     * @param userStoreName the user store name for which we are defining a
     *                      mapping of user store attributes to a predefined
     *                      list of local attributes
     * @param searchAll Indicating a search for all is to be done if true
     * */
    public UserStoreAttributeMap(String domainName, String userStoreName, boolean searchAll)
    {
        super(domainName, userStoreName, searchAll);
    }

    public void putEntry(       String          localName,
                                String          userStoreAttribute,
                                boolean         searchRead,
                                boolean         cachable,
                                boolean         isPrivate)
    {
        putEntry(localName, userStoreAttribute, searchRead, cachable, isPrivate, false, null);
    }
    
    public void putEntry(       String          localName,
                                String          userStoreAttribute,
                                boolean         searchRead,
                                boolean         cachable,
                                boolean         isPrivate,
                                boolean         required)
    {
        putEntry(localName, userStoreAttribute, searchRead, cachable, isPrivate, required, null);
    }

    public void putEntry(       String                  localName,
                                String                  userStoreAttribute,
                                boolean                 searchRead,
                                boolean                 cachable,
                                boolean                 isPrivate,
                                IdentityDataClassifier  identityClassifier)
    {
        putEntry(localName, userStoreAttribute, searchRead, cachable, isPrivate, false, identityClassifier);
    }

    public void putEntry(       String                  localName,
                                String                  userStoreAttribute,
                                boolean                 searchRead,
                                boolean                 cachable,
                                boolean                 isPrivate,
                                boolean                 required,
                                IdentityDataClassifier  identityClassifier)
    {
        putEntry(   localName,
                    new UserStoreMapEntry(
                                    userStoreAttribute,
                                    searchRead,
                                    cachable,
                                    isPrivate,
                                    required,
                                    identityClassifier));
    }

    /**
     * Shorthand for an entry that is search-read and cachable, not private and not required, with
     * no identity classifier.
     */
    public void putEntry( String localName, String userStoreAttribute )
    {
        this.putEntry( localName, userStoreAttribute, true, true, false, false);
    }
    @Override
    public UserStoreMapEntry getEntry(String localName)
    {
        return super.getEntry(localName);
    }

	/**
	 * The first call builds the map and later calls return that same map. Entries added by
	 * putEntry after the first call do not appear in it.
	 */
	public Map<? extends String,? extends UserStoreMapEntry> getSearchEntries()
	{
	    if ( m_searchAttrs == null ) getSearchData();
	    return m_searchAttrs;
	}
	
    /**
     * Method used to access the set of "local" attributes for which
     * a given user store can provide values.
     */
    public Collection<? extends String> getSearchLocalNames()
    {
        if (m_searchAttrs == null) getSearchData();
        // Read-only view of the cached key set, in the order getLocalNames() returns the names.
        return Collections.unmodifiableCollection(m_searchAttrs.keySet());
    }
	
    /**
     * A LinkedHashMap keeps the local names in iteration order. getEntry is expected to be
     * non-null for every name from getLocalNames().
     */
    private void getSearchData()
    {
        Map<String,UserStoreMapEntry>   map = new LinkedHashMap<String,UserStoreMapEntry>();
        UserStoreMapEntry               entry;
        
        for (String name : getLocalNames())
        {
            entry = getEntry(name);
            if (entry.isSearchRead()) map.put(name, entry);
        }
        m_searchAttrs = map;
    }
}
