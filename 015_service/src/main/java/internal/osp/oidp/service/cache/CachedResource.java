/*
 * Holder for cached resource bytes with their media type, an expiration time and two flags, client
 * no-store and OSP private. The constructor rejects a null value and a null or unsupported media
 * type. It normalizes a missing expiration so that getExpiration and Cache agree on one
 * never-expires form. An empty byte array is shown by buildString as a removal notification
 * instead of a size.
 */
package internal.osp.oidp.service.cache;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StringUtil;

public class CachedResource
  implements HasBuildString
{
  private final byte[] m_value;
  private final MediaType m_mediaType;
  private final long m_expiration;
  private final boolean m_clientNoStore;
  private final boolean m_ospPrivate;
    
  /**
   * Shorthand that leaves ospPrivate false.
   */
  public CachedResource( byte[] value, MediaType mediaType, long expiration, boolean clientNoStore )
  {
    this( value, mediaType, expiration, clientNoStore, false );
  }
  
  public CachedResource( byte[] value,
                         MediaType mediaType,
                         long expiration,
                         boolean clientNoStore,
                         boolean ospPrivate )
  {
    if( value == null )
      throw new IllegalArgumentException( "Resource may not be null" );
    
    if( mediaType == null || mediaType == MediaType.UNSUPPORTED )
      throw new IllegalArgumentException( "Media type may not be null or unsupported" );
    
    // The array is kept as passed, and getValue returns that same array.
    m_value = value;
    m_mediaType = mediaType;
    // Zero or negative means no expiration and is stored as Long.MAX_VALUE, so passing 0 reads
    // back as -1 from getExpiration.
    m_expiration = ( expiration > 0 ) ? expiration : Long.MAX_VALUE;
    m_clientNoStore = clientNoStore;
    m_ospPrivate = ospPrivate;
  }
  
  public byte[] getValue()
  {
    return m_value;
  }
  
  public MediaType getMediaType()
  {
    return m_mediaType;
  }
  
  public long getExpiration()
  {
    // Maps the internal Long.MAX_VALUE back to -1 for callers, while any real time passes through
    // unchanged.
    return ( m_expiration < Long.MAX_VALUE ) ? m_expiration : -1L;
  }
  
  public boolean isClientNoStore()
  {
    return m_clientNoStore;
  }
  
  public boolean isOspPrivate()
  {
    return m_ospPrivate;
  }
  
  @Override
  public StringBuilder buildString( StringBuilder sb, int indent )
  {
    // A zero-length value is reported as a removal notification instead of a size.
    if( getValue().length == 0 )
    {
      StringUtil.message( sb, "Removal notification", indent );
    }
    else
    {
      StringUtil.toStringSize( sb, "Size", getValue().length, indent );
    }
    
    StringUtil.toString( sb, "Media type", getMediaType(), indent );
    StringUtil.toStringLogDate( sb, "Expiration", getExpiration(), indent );
    StringUtil.toString( sb, "Client no store", Boolean.valueOf( isClientNoStore() ), indent );
    StringUtil.toString( sb, "OSP private", Boolean.valueOf( isOspPrivate() ), indent );
    
    return sb;
  }
  
  @Override
  public final String toString()
  {
    // toString always goes through buildString with no indent and cannot be overridden.
    return buildString( new StringBuilder( 256 ), 0 ).toString();
  }
}
