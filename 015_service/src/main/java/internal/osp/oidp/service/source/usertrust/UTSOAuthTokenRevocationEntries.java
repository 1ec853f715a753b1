package internal.osp.oidp.service.source.usertrust;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlIdCollection;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.principal.store.InstanceDataCanMerge;
import internal.osp.oidp.service.principal.store.InstanceDataFactory;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds revocation entries keyed by id, at most one entry per id. It is serialized as the
 * OAuthTokenRevocationEntries element in the UTS namespace.
 */
public class UTSOAuthTokenRevocationEntries
    extends ConfigXmlIdCollection<UTSOAuthTokenRevocationEntry> implements InstanceDataCanMerge<UTSOAuthTokenRevocationEntries>
{
    /** the serial version UID */
    public static final long serialVersionUID = 5252009001L;

    /** The XML tag name */
    private static final String OAUTH_TOKEN_REVOCATION_ENTRIES_ELEMENT = "OAuthTokenRevocationEntries";

    /** The property factory */
    private static final UTSInstanceDataFactory<UTSOAuthTokenRevocationEntries> FACTORY =
            new UTSInstanceDataFactory<UTSOAuthTokenRevocationEntries>(
                    OAUTH_TOKEN_REVOCATION_ENTRIES_ELEMENT,
                    UTSOAuthTokenRevocationEntries.class )
                            {
                                // Rebuilds the whole collection from its stored element. The items
                                // are built through getItemFactory().
                                @Override
                                public UTSOAuthTokenRevocationEntries newInstance( final Element e )
                                {
                                    return new UTSOAuthTokenRevocationEntries( e );
                                }
                            };

    /**
     * Returns the factory
     * 
     * @return the factory
     */
    public static UTSInstanceDataFactory<UTSOAuthTokenRevocationEntries> getFactory()
    {
        return FACTORY;
    }

    /**
     * Create a space for UTS entries.
     */
    public UTSOAuthTokenRevocationEntries()
    {
        // The cast selects the collection constructor over the private Element one. Both would
        // otherwise accept a null literal.
        this( (Collection<? extends UTSOAuthTokenRevocationEntry>)null );
    }

    /**
     * Create a space for UTS entries.
     * 
     * @param c a collection of entries to add to this instance
     */
    public UTSOAuthTokenRevocationEntries( final Collection<? extends UTSOAuthTokenRevocationEntry> c )
    {
        super( c, OAUTH_TOKEN_REVOCATION_ENTRIES_ELEMENT, UTSConstants.UTS_NS );
    }

    /**
     * Creates the collection from an XML element.
     * 
     * @param e the element used to create the object
     */
    private UTSOAuthTokenRevocationEntries( final Element e )
    {
        super( e );
    }

    /**
     * Returns the factory used for the items of this collection.
     * 
     * @return the entry factory
     */
    protected XMLBaseFactory<UTSOAuthTokenRevocationEntry> getItemFactory()
    {
        return UTSOAuthTokenRevocationEntry.getFactory();
    }

    /**
     * Returns the number of User Trust Entries in the User Trust collection.
     * 
     * @return entries count in this collection
     */
    public int getEntriesCount()
    {
        return size();
    }

    /**
     * Returns the collection of the OAuth Token Revocation entries
     * 
     * @return the collection of the OAuth Token Revocation entries
     */
    public Collection<? extends UTSOAuthTokenRevocationEntry> getEntries()
    {
        return getValues();
    }

    /**
     * Set this collection to contain the entries in the given collection.
     * 
     * @param c the collection of oauth token revocation entries to include
     */
    public void setEntries( final Collection<? extends UTSOAuthTokenRevocationEntry> c )
    {
        setValues( c );
    }

    /**
     * Returns a specific oauth token revocation entry.
     * 
     * @param id the unique id (which would be the tokenId)
     * @return <code>null</code> if no entry with the given id is in the collection
     */
    public UTSOAuthTokenRevocationEntry getEntry( final String id )
    {
        return getValueById( id );
    }

    /**
     * Remove the oauth token revocation entry with the given id from this collection.
     * 
     * @param id the unique id (which would be the tokenId)
     * @return <code>null</code> if no entry with the given id is in the collection
     */
    public UTSOAuthTokenRevocationEntry removeEntry( final String id )
    {
        final UTSOAuthTokenRevocationEntry e = getEntry( id );
        // The entry is looked up before removal so it can be returned. The return is null when
        // nothing was removed.
        return removeValueById( id ) ? e : null;
    }

    /**
     * Adds a oauth token revocation entry to the collection of entries. If the
     * collection contains another entry with the same tokenId, the old
     * entry is first removed.
     * 
     * @param e the entry to add
     */
    public void addEntry( final UTSOAuthTokenRevocationEntry e )
    {
        if( e != null )
        {
            // Removing first lets a new entry replace an old one with the same id. Because the
            // backing set keeps insertion order, the replacement moves to the end.
            removeEntry( e.getId() );
            // Null entries are ignored.
            addValue( e );
        }
    }

    /**
     * Touch an oauth token revocation entry. If successful, the revocationTime timestamp
     * is updated in the {@link UTSOAuthTokenRevocationEntry} object.
     * 
     * @param id the unique id (which would be the tokenId)
     * @return true if an entry with the given id was found and touched
     */
    public boolean touchEntry( final String id )
    {
        final UTSOAuthTokenRevocationEntry e = getEntry( id );
        if( e != null )
        {
            e.setRevocationTime( System.currentTimeMillis() );
            // The entry marks itself dirty in setRevocationTime. The container is flagged too so
            // its owner sees the change.
            setDirty(); // Set this container (the UTS) dirty
            return true;
        }
        return false;
    }

    /**
     * Touch all OAuth token revocation entries in the {@link UTSOAuthTokenRevocationEntries}
     * object.
     * 
     * @return the number of entries touched
     */
    public int touchEntries()
    {
        // An empty collection is left untouched and not marked dirty.
        if( !CollectionUtil.isEmpty( getEntries() ) )
        {
            // One timestamp is taken for the whole pass, so all touched entries get an identical
            // revocation time.
            long now = System.currentTimeMillis();
            for( UTSOAuthTokenRevocationEntry e : getEntries() )
            {
                e.setRevocationTime( now );
            }
            setDirty();
        }
        // Returns the entry count even for entries whose time did not change. An empty collection
        // returns 0.
        return size();
    }
    
    @Override
    public void merge(UTSOAuthTokenRevocationEntries tds)
    {
        // A null or empty source leaves this collection unchanged.
        if(null == tds || 0 == tds.getEntriesCount() )
        {
            // nothing to add
            return;
        }

        // When an id exists on both sides, this collection's entry is kept. Only ids missing here
        // are taken from the other collection.
        if(getEntries().isEmpty())
        {
            // if this collection is empty, just set it to the other
            setEntries(tds.getEntries());
            return;
        }

        // iterate through the entries we need to add to this container
        for(UTSOAuthTokenRevocationEntry tse : tds.getEntries())
            if(null == getEntry(tse.getId()) )
                // if this containers does not have the entry, add it
                addEntry(tse);
    }

    /**
     * Returns a new, insertion ordered collection for the entries.
     * 
     * @return a new empty collection
     */
    protected Collection<UTSOAuthTokenRevocationEntry> newCollection()
    {
        // Insertion order keeps serialized output in the order entries were added.
        return new LinkedHashSet<UTSOAuthTokenRevocationEntry>();
    }

    @Override
    public InstanceDataFactory<? extends UTSOAuthTokenRevocationEntries> getInstanceFactory()
    {
        return getFactory();
    }

    @Override
    public String getDataName()
    {
        return getFactory().getDataName();
    }

    @Override
    public QName getXmlName()
    {
        return getFactory().getQName();
    }

    @Override
    public Element toXml( final Document doc )
    {
        return createElement( doc );
    }
}
