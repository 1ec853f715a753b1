package internal.osp.oidp.service.source.usertrust;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.interfaces.base.HasIsDirty;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One revoked subject (session, external id or token), with creation, revocation and retire times.
 * SESSION and EXTERNAL_ID entries also hold a set of still-valid token ids. Times are stored as
 * Java millisecond longs, where 0 means "no value" and, for retireTime, "never retire".
 */
public class UTSOAuthTokenRevocationEntry
    extends ConfigIdBase implements HasIsDirty
{
    /** the prefix for display names for entries that represent sessions */ 
    private static final String PREFIX_SESSION_DISPLAY_NAME = "Session-";

    /** the prefix for display names for entries that represent tokens */ 
    private static final String PREFIX_TOKEN_DISPLAY_NAME = "Token-";

    /** The XML tag name */
    private static final String TAG_NAME = "OAuthTokenRevocationEntry";

    /**
     * ATTR_ENCODING is the attribute name containing the encoding type of the
     * tokenId (base64, url, none)
     */
    private static final String ATTR_ENCODING = "encoding";

    /**
     * ATTR_REVOCATION_TIME is the attribute name containing the revocation time of the
     * tokenId in java long format.
     */
    private static final String ATTR_REVOCATION_TIME = "revocationTime";
    
    /**
     * ATTR_CREATION_TIME is the attribute name containing the creation time of the
     * tokenId in java long format.
     */
    private static final String ATTR_CREATION_TIME = "creationTime";
    
    /**
     * ATTR_RETIRE_TIME is the attribute name containing the retire time of the
     * tokenId in java long format.
     */
    private static final String ATTR_RETIRE_TIME = "retireTime";

    /** 
     * ATTR_TYPE is the attribute name containing the type of entry this is
     * one of SESSION, EXTERNAL_ID, TOKEN.
     */
    private static final String ATTR_TYPE = "t";

    /** 
     * the element name that contains a tokenId that is valid.
     */
    private static final String TAG_ENTRY = "e";
    
    /**
     * JSON_NAME_ENTRIES is the JSON name containing the valid tokenIds.
     */
    private static final String JSON_NAME_ENTRIES = "entries";

    /** 
     * Empty string representing that no tokenId is available.
     */
    public static final String ID_NO_VALUE = "";

    /**
     * Empty string representing no displayname.
     */
    public static final String DISPLAYNAME_NO_VALUE = "";

    /** no value for a time property */
    public static final long TIME_NO_VALUE = 0;
    
    /** the value to represent that this entry should never be retired */
    public static final long RETIRE_NEVER = 0;

    /**
     * Enumeration of the possible types of revocation entries
     */
    public enum RevocationEntryType
        implements XMLEnum<RevocationEntryType>
    {
        /**
         * SESSION represents that this entry is related to a session
         */
        SESSION( "s" ),

        /**
         * EXTERNAL_ID represents that this entry is related to an external id
         */
        EXTERNAL_ID( "i" ),

        /**
         * TOKEN represents that this entry is related to a token
         */
        TOKEN( "t" );

        /**
         * The short code written in the "t" attribute. For example, TOKEN is stored as t="t".
         */
        private final String m_xml;

        /**
         * Creates a new value.
         * 
         * @param xml the value in XML
         */
        private RevocationEntryType( final String xml )
        {
            m_xml = xml;
        }

        @Override
        public RevocationEntryType fromXml( String xml )
        {
            return XMLEnumImpl.fromXml( xml, this );
        }

        /**
         * Returns the value in XML
         * 
         * @return the value in XML
         */
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public RevocationEntryType[] enumValues()
        {
            return values();
        }
    }

    /** The default enum for when no encoding is supplied */
    private static final EncodingType ENCODING_TYPE_DEFAULT = EncodingType.NONE;

    /**
     * The property factory
     */
    private static final XMLBaseFactory<UTSOAuthTokenRevocationEntry> FACTORY =
            new UTSBaseFactory<UTSOAuthTokenRevocationEntry>( TAG_NAME )
                    {
                        /**
                         * Create a new entry
                         * 
                         * @param e the element to use for the entry
                         */
                        @Override
                        public UTSOAuthTokenRevocationEntry newInstance( Element e )
                        {
                            return new UTSOAuthTokenRevocationEntry( e );
                        }
                    };

    /**
     * Returns the factory for UTS entries.
     * 
     * @return the entry factory
     */
    public static XMLBaseFactory<UTSOAuthTokenRevocationEntry> getFactory()
    {
        return FACTORY;
    }

    private final RevocationEntryType m_type;
    private Collection<String> m_validTokenIds;

    /** 
     * Returns a String appropriate for use in the entry displayName
     * 
     * @param type of the display entry: session or token etc
     * @param id the entry tokenId: sessionId, tokenId etc
     * @param displayName the entry displayName supplied
     * @return a string appropriate for saving with the entry
     */
    public static String getDisplayName(
            RevocationEntryType type,
            String id,
            String displayName )
    {
        // If already set, leave it alone
        if( StringUtil.isDefined( displayName ) )
        {
            return displayName;
        }

        // Otherwise compute default based on type
        if( type == null )
        {
            // A null type counts as SESSION, which matches the default the constructor assigns to
            // m_type.
            type = RevocationEntryType.SESSION;
        }
        switch( type )
        {
            case SESSION:
                // Default display names are the session name prefixed with "Session-"
                return new StringBuilder( PREFIX_SESSION_DISPLAY_NAME )
                        .append( id )
                        .toString();
            // For example, TOKEN with id "abc" gives "Token-abc".
            case TOKEN:
                return new StringBuilder( PREFIX_TOKEN_DISPLAY_NAME )
                        .append( id )
                        .toString();
            default:
                break;
        }

        // EXTERNAL_ID has no prefix, so its display name is the id itself.
        return id;
    }

    // Attributes
    private EncodingType m_encoding = ENCODING_TYPE_DEFAULT;
    private long m_revocationTime = TIME_NO_VALUE;
    /**
     * The creation and retire times are fixed at construction. Only the revocation time and
     * encoding can change afterwards.
     */
    private final long m_creationTime;
    private final long m_retireTime;
    private boolean m_dirty;

    /**
     * Creates a session type UTS entry from the given value with no encoding.
     * 
     * @param id the id of the subject to revoke
     * @param creationTime the creation time to set, the current time if negative
     * @param retireTime the retire time to set. Values 
     * of RETIRE_NEVER indicate that the entry should not be retired.
     */
    public UTSOAuthTokenRevocationEntry(
            final String id,
            final long creationTime,
            final long retireTime )
    {
        this(
                null /* type */,
                id,
                null /* displayName */,
                null /* encoding */,
                creationTime,
                retireTime );
    }

    /**
     * Creates a UTS entry from the given value of the given type with no encoding.
     * 
     * @param type the type of entry
     * @param id the id of the subject to revoke
     * @param displayName the display name of the entry
     * @param creationTime the creation time to set, the current time if negative
     * @param retireTime the retire time to set. Values 
     * of RETIRE_NEVER indicate that the entry should not be retired.
     */
    public UTSOAuthTokenRevocationEntry(
            final RevocationEntryType type,
            final String id,
            final String displayName,
            final long creationTime,
            final long retireTime )
    {
        this(
                type,
                id,
                displayName,
                null /* encoding */,
                creationTime,
                retireTime );
    }

    /**
     * Creates a UTS entry from the given value of the given type.
     * 
     * @param type the type of entry
     * @param id the id of the subject to revoke
     * @param displayName the display name of the entry
     * @param encoding the String encoding of the tokenId
     * @param creationTime the creation time to set, the current time if negative
     * @param retireTime the retire time to set. Values 
     * of RETIRE_NEVER indicate that the entry should not be retired.
     */
    public UTSOAuthTokenRevocationEntry(
            final RevocationEntryType type,
            final String id,
            final String displayName,
            final EncodingType encoding,
            final long creationTime,
            final long retireTime )
    {
        super(
                id,
                getDisplayName( type, id, displayName ),
                TAG_NAME,
                UTSConstants.UTS_NS );
        // This must match getDisplayName, which also treats a null type as SESSION.
        m_type = ( type == null ) ? RevocationEntryType.SESSION : type;

        // Creation time... Sanity check time value
        m_creationTime = ( creationTime >= 0 ) ? creationTime : System.currentTimeMillis();
        m_retireTime = retireTime;

        // Update attributes
        setEncoding( encoding );
        // setEncoding may have set the dirty flag, and setEncoding(null) does so even when the
        // stored value stays NONE. A new entry therefore starts clean.
        resetDirty();
    }

    /**
     * Constructor using an XML element
     * 
     * @param e the XML element
     */
    private UTSOAuthTokenRevocationEntry( final Element e )
    {
        // The encoding is read before the type because the type inference below depends on it.
        super( e );

        // Get encoding if possible
        setEncoding(
                XMLUtil.getEnumAttributeNS(
                        e,
                        Namespace.NULL,
                        ATTR_ENCODING,
                        ENCODING_TYPE_DEFAULT ) );
        // Get type
        RevocationEntryType type;
        if( XMLUtil.hasAttributeNS(
                e,
                Namespace.NULL,
                ATTR_TYPE ) )
        {
            type = XMLUtil.getEnumAttributeNS(
                    e,
                    Namespace.NULL,
                    ATTR_TYPE,
                    RevocationEntryType.SESSION );
        }
        else /* Records without the t attribute */
        {
            // When there is no "t" attribute, the type is inferred. Only an entry with the default
            // encoding and a "Session-" display name counts as SESSION; anything else becomes
            // EXTERNAL_ID.
            if( getEncoding() == ENCODING_TYPE_DEFAULT
                    && getDisplayName() != null
                    && getDisplayName().startsWith( PREFIX_SESSION_DISPLAY_NAME ) )
            {
                type = RevocationEntryType.SESSION;
            }
            else
            {
                // Otherwise treat the entry as EXTERNAL_ID
                type = RevocationEntryType.EXTERNAL_ID;
            }
        }
        // m_type must be set before setValidTokenIds, because that method ignores the ids unless
        // the type is SESSION or EXTERNAL_ID.
        m_type = type;

        // Get time
        m_revocationTime = XMLUtil.getLongAttributeNS(
                e,
                Namespace.NULL,
                ATTR_REVOCATION_TIME,
                TIME_NO_VALUE );
        
        // Get creation time
        m_creationTime = XMLUtil.getLongAttributeNS(
                e,
                Namespace.NULL,
                ATTR_CREATION_TIME,
                TIME_NO_VALUE );
        
        // Get retire time
        m_retireTime = XMLUtil.getLongAttributeNS(
                e,
                Namespace.NULL,
                ATTR_RETIRE_TIME,
                TIME_NO_VALUE );
        
        // Get the Valid Session TokenIds if available
        setValidTokenIds( XMLUtil.getAllNS(
                e,
                Namespace.NULL,
                TAG_ENTRY ) );
        // Loading from XML is not a modification, so the flag set while populating is cleared.
        resetDirty();
    }

    /**
     * Returns whether the entry has been modified.
     * 
     * @return the dirty flag
     */
    public boolean isDirty()
    {
        return m_dirty;
    }

    /**
     * Set the dirty flag to dirty.
     */
    public void setDirty()
    {
        m_dirty = true;
    }

    /**
     * Resets the dirty flag to false.
     */
    public void resetDirty()
    {
        m_dirty = false;
    }

    /**
     * Returns the type of revocation entry this is.
     * 
     * @return the type of revocation entry this is
     */
    public RevocationEntryType getType()
    {
        return m_type;
    }

    /**
     * Returns the OAuth Token Revocation entry's revocation time
     * 
     * @return the OAuth Token Revocation entry's revocation time
     */
    public long getRevocationTime()
    {
        return m_revocationTime;
    }

    /**
     * Sets the OAuth Token Revocation entry's revocation time
     * 
     * @param revocationTime to set
     */
    public void setRevocationTime( final long revocationTime )
    {
        // The entry is marked dirty only when the value actually changes. Setting the same time
        // again leaves it clean.
        if( revocationTime != m_revocationTime )
        {
            setDirty();
        }
        m_revocationTime = revocationTime;
    }
    
    /**
     * Returns the OAuth Token Revocation entry's creation time
     * 
     * @return the OAuth Token Revocation entry's creation time
     */
    public long getCreationTime()
    {
        return m_creationTime;
    }
    
    /**
     * Returns the OAuth Token Revocation entry's retire time
     * 
     * @return the OAuth Token Revocation entry's retire time
     */
    public long getRetireTime()
    {
        return m_retireTime;
    }

    /**
     * Returns the OAuth Token Revocation entry's (specified)encoding
     * 
     * @return the OAuth Token Revocation entry's encoding, NONE if none specified
     */
    public EncodingType getEncoding()
    {
        return m_encoding;
    }

    /**
     * Set the OAuth Token Revocation entry's encoding
     * 
     * @param encoding of the tokenId
     */
    public void setEncoding( final EncodingType encoding )
    {
        // The comparison uses the raw argument, so passing null marks the entry dirty even though
        // NONE is what gets stored.
        if( encoding != m_encoding )
        {
            setDirty();
        }
        // Null is normalized to NONE, so getEncoding never returns null.
        m_encoding = ( encoding != null ) ? encoding : EncodingType.NONE;
    }

    /**
     * Boolean test of whether the entry's encoding type is NONE
     * 
     * @return true if the entry's encoding is NONE
     */
    public boolean isEncodingNone()
    {
        return m_encoding == EncodingType.NONE;
    }

    /**
     * Boolean test of whether the entry's encoding type is URL
     * 
     * @return true if the entry's encoding is URL
     */
    public boolean isEncodingURL()
    {
        return m_encoding == EncodingType.URL;
    }

    /**
     * Boolean test of whether the entry's encoding type is BASE64
     * 
     * @return true if the entry's encoding is BASE64
     */
    public boolean isEncodingBase64()
    {
        return m_encoding == EncodingType.BASE64;
    }

    /**
     * Returns an immutable collection of valid TokenIds for revoked 
     * entries of type SESSION or EXTERNAL_ID. Other types have none.
     * 
     * @return an immutable collection of valid tokenIds
     */
    public Collection<? extends String> getValidTokenIds()
    {
        // For TOKEN entries this returns an empty list even if ids were stored earlier, so callers
        // never see them.
        if( getType() == RevocationEntryType.SESSION
                || getType() == RevocationEntryType.EXTERNAL_ID )
        {
            // The view is read-only. Changes must go through the add, remove and set methods so
            // the dirty flag stays correct.
            return m_validTokenIds != null
                    ? Collections.unmodifiableCollection( m_validTokenIds )
                    : Collections.<String>emptyList();
        }

        return Collections.<String>emptyList();
    }

    /**
     * Sets the collection of valid tokenIds for entries of type SESSION or
     * EXTERNAL_ID. Other types are left unchanged.
     * 
     * @param collection of tokenIds valid for the user, or external IDs
     */
    public void setValidTokenIds( final Collection<? extends String> collection )
    {
        if( getType() == RevocationEntryType.SESSION
                || getType() == RevocationEntryType.EXTERNAL_ID )
        {
            // The set is created lazily, so entries without ids keep m_validTokenIds null until
            // ids are first set.
            if( m_validTokenIds == null )
            {
                m_validTokenIds = new HashSet<>();
            }

            // The comparison must run before the copy, since the copy changes m_validTokenIds.
            // Afterwards the result would always be "same".
            boolean isSame = CollectionUtil.equalsIgnoreOrder(
                    m_validTokenIds,
                    collection );

            CollectionUtil.copy( m_validTokenIds, collection );

            if( !isSame )
            {
                setDirty();
            }
        }
    }

    /**
     * Add the String argument to the list of valid tokenIds if it is not already
     * there, for entries of type SESSION or EXTERNAL_ID.
     * 
     * @param token the tokenId to add
     */
    public void addValidTokenId( final String token )
    {
        // Undefined tokens and entries of type TOKEN are ignored. Adding a duplicate leaves the
        // dirty flag unchanged.
        if( StringUtil.isDefined( token )
                && ( getType() == RevocationEntryType.SESSION
                || getType() == RevocationEntryType.EXTERNAL_ID ) )
        {
            if( m_validTokenIds == null )
            {
                m_validTokenIds = new HashSet<String>();
            }

            if( m_validTokenIds.add( token ) )
            {
                setDirty();
            }
        }
    }

    /**
     * Remove the String argument from the collection of tokenIds, for entries
     * of type SESSION or EXTERNAL_ID.
     * 
     * @param token the tokenId to remove
     * @return true if this collection was modified
     */
    public boolean removeValidTokenId( final String token )
    {
        boolean changed = false;
        // Returns false for TOKEN entries and for entries that have never held ids.
        if( m_validTokenIds != null
                && ( getType() == RevocationEntryType.SESSION
                || getType() == RevocationEntryType.EXTERNAL_ID ) )
        {
            changed = m_validTokenIds.remove( token );
            if( changed )
            {
                setDirty();
            }
        }
        return changed;
    }

    /**
     * Returns true if the String argument matches a valid tokenId in the collection 
     * of tokenIds, for entries of type SESSION or EXTERNAL_ID.
     * 
     * @param token a tokenId to check
     * @return true if this tokenId is in the valid list
     */
    public boolean isValidTokenId( final String token )
    {
        // TOKEN entries never report a valid token id.
        return ( getType() == RevocationEntryType.SESSION
                || getType() == RevocationEntryType.EXTERNAL_ID )
                && m_validTokenIds != null
                && m_validTokenIds.contains( token );
    }

    @Override
    public Element createElement( Document doc )
    {
        Element e = super.createElement( doc );
        // The type is always written, so reloading it never relies on the "Session-" display-name
        // inference.
        XMLUtil.setAttributeNS(
                e,
                Namespace.NULL,
                ATTR_TYPE,
                getType() );
        XMLUtil.setAttributeNS(
                e,
                Namespace.NULL,
                ATTR_REVOCATION_TIME,
                getRevocationTime() );
        XMLUtil.setAttributeNS(
                e,
                Namespace.NULL,
                ATTR_CREATION_TIME,
                getCreationTime() );
        XMLUtil.setAttributeNS(
                e,
                Namespace.NULL,
                ATTR_RETIRE_TIME,
                getRetireTime() );
        XMLUtil.setAttributeNS(
                e,
                Namespace.NULL,
                ATTR_ENCODING,
                getEncoding(),
                ENCODING_TYPE_DEFAULT );
        // Set valid tokenIds
        XMLUtil.setAllNS(
                e,
                Namespace.NULL,
                TAG_ENTRY,
                getValidTokenIds() );
        return e;
    }

    /** 
     * Records values in JSON if supported. Subclasses should override this
     * method to include additional properties of the subclass, and should
     * first invoke the superclass to ensure base class properties are included.
     * 
     * @param handler the JSON handler
     * @throws IOException on error
     */
    @Override
    protected void createJson( JSONHandler handler )
        throws IOException
    {
        // The JSON names reuse the XML attribute names, so "t" holds the type here too.
        super.createJson( handler );
        // Set type
        JSONUtils.value(
                handler,
                ATTR_TYPE,
                getType() );
        // Set times
        JSONUtils.value(
                handler,
                ATTR_CREATION_TIME,
                Long.valueOf( getCreationTime() ) );
        JSONUtils.value(
                handler,
                ATTR_REVOCATION_TIME,
                Long.valueOf( getRevocationTime() ) );
        JSONUtils.value(
                handler,
                ATTR_RETIRE_TIME,
                Long.valueOf( getRetireTime() ) );
        // Set encoding
        JSONUtils.value(
                handler,
                ATTR_ENCODING,
                getEncoding(),
                ENCODING_TYPE_DEFAULT );
        // Set valid tokenIds
        if( !getValidTokenIds().isEmpty() )
        {
            // Record token ids in JSON
            handler.name( JSON_NAME_ENTRIES ).startArray();
            for( String tokenId : getValidTokenIds() )
            {
                handler.stringValue( tokenId );
            }
            handler.endArray();
        }
    }

    /**
     * Returns a hash code for this object, generated from the base class hash
     * and the entry's properties.
     * 
     * @return a hash code for this object
     */
    @Override
    public int hashCode()
    {
        int hash = super.hashCode();
        hash = HashCodeUtil.hash( hash, getType() );
        hash = HashCodeUtil.hash( hash, getCreationTime() );
        hash = HashCodeUtil.hash( hash, getRevocationTime() );
        hash = HashCodeUtil.hash( hash, getRetireTime() );
        hash = HashCodeUtil.hash( hash, getEncoding() );
        // The ids are hashed through getValidTokenIds, as in equals, so the stored ids of a TOKEN
        // entry affect neither hashCode nor equals.
        hash = HashCodeUtil.hash( hash, getValidTokenIds() );
        return hash;
    }

    /**
     * Implement the equals(Object other) method
     * 
     * @param o the object with which to compare this one for equality
     * @return <code>true</code> if the other object is equal to this one
     */
    @Override
    public boolean equals( Object o )
    {
        boolean isEquals = super.equals( o );
        if( isEquals
                && o instanceof UTSOAuthTokenRevocationEntry )
        {
            // The token-id sets are compared without regard to order, because the backing HashSet
            // has no fixed order.
            isEquals = getType() == ( (UTSOAuthTokenRevocationEntry)o ).getType()
                    && getCreationTime() == ( (UTSOAuthTokenRevocationEntry)o ).getCreationTime()
                    && getRevocationTime() == ( (UTSOAuthTokenRevocationEntry)o ).getRevocationTime()
                    && getRetireTime() == ( (UTSOAuthTokenRevocationEntry)o ).getRetireTime()
                    && getEncoding() == ( (UTSOAuthTokenRevocationEntry)o ).getEncoding()
                    && CollectionUtil.equalsIgnoreOrder(
                            getValidTokenIds(),
                            ( (UTSOAuthTokenRevocationEntry)o ).getValidTokenIds() );
        }
        else
        {
            isEquals = false;
        }
        return isEquals;
    }

    /**
     * {@inheritDoc}
     * 
     * <p>
     * Overriding classes should append their data members to the string
     * builder after invoking the superclass' implementation.
     * </p>
     * 
     * @return the specified string builder
     */
    @Override
    public StringBuilder buildString(
            final StringBuilder sb,
            final int level )
    {
        StringBuilder msg = super.buildString(
                sb,
                level );
        StringUtil.toString( msg, "Type", getType(), level + 1 ); //$NON-NLS-1$
        StringUtil.toStringDate( msg, "Creation", getCreationTime(), level + 1 ); //$NON-NLS-1$
        StringUtil.toStringDate( msg, "Revocation", getRevocationTime(), level + 1 ); //$NON-NLS-1$
        // A retire time of 0 is RETIRE_NEVER, so it is shown as "Never" rather than as a date.
        if( getRetireTime() == 0 )
        {
            StringUtil.toString( msg, "Retirement", "Never", level + 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            StringUtil.toStringDate( msg, "Retirement", getRetireTime(), level + 1 );
        }
        StringUtil.toString( msg, "Encoding", getEncoding(), level + 1 ); //$NON-NLS-1$
        StringUtil.toStringLabeled( msg, "Entries", getValidTokenIds(), level + 1 ); //$NON-NLS-1$
        return msg;
    }
}
