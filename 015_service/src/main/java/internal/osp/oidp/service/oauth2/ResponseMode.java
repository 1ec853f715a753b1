package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * Enumeration which defines the response mode used by the protocol.
 */
public enum ResponseMode
  implements XMLEnum<ResponseMode>
{
  /** Invalid item */
  INVALID( "%#%", (char) 0 ),

  /** Pseudo value used to indicate that the default response type should be used */
  DEFAULT( "#%#", (char) 1 ),

  /** Include query parameters in redirect location */
  QUERY( "query", (char) 2 ),

  /** Use fragment to return parameters in redirect location */
  FRAGMENT( "fragment", (char) 3 ),

  /** Use form post to return parameters in redirect location */
  FORM_POST( "form_post", (char) 4 );

  /**
   * Encoding value associated with the item
   */
  private final String m_value;

  /**
   * Atom value - a character used to indicate the use of a value within a
   * different context
   */
  private final char m_atom;

  /**
   * String representation of the atom value - a convenience used in string
   * concatenation operations
   */
  private final String m_atomString;

  /**
   * Local constructor
   *
   * @param value
   *          String literal associated with the enum value
   * @param atom
   *          Compact encoding for the item
   */
  ResponseMode( String value,
                char atom )
  {
    m_value = value;
    m_atom = atom;
    // Cached so that string concatenation does not allocate on every call.
    m_atomString = new String( new char[] { atom } );
  }

  /**
   * Retrieves the XML string value associated with the enum value
   *
   * @return Literal enum XML string
   */
  public String getValue()
  {
    return m_value;
  }

  @Override
  public boolean isIgnoreCase()
  {
    return false;
  }

  @Override
  public ResponseMode fromXml( String value )
  {
    // Matching is case sensitive because isIgnoreCase returns false.
    return XMLEnumImpl.fromXml( value, this );
  }

  /**
   * Retrieves the XML string value of the item
   *
   * @return Literal enum XML string
   */
  public String toXml()
  {
    return getValue();
  }

  /**
   * Retrieves the compact (single character) encoding value for the item
   *
   * @return Atom character
   */
  public char getAtom()
  {
    return m_atom;
  }

  /**
   * Convenience that retrieves the compact (single character) encoding value
   * for the item as a string.
   *
   * @return Atom string
   */
  public String getAtomString()
  {
    return m_atomString;
  }

  /**
   * Retrieves the enumeration item associated with an Atom string
   *
   * @param atom
   *          Abbreviated string value for the enumeration item.
   *
   * @return This item if the item couldn't be found; the item from the atom
   *         string otherwise
   */
  public ResponseMode fromAtom( char atom )
  {
    for( ResponseMode response : values() )
    {
      // A linear scan is fine for five values; atoms must stay unique or only the first match
      // would be returned.
      if( response.getAtom() == atom )
      {
        return response;
      }
    }

    // An unknown atom returns the receiver, so callers usually call this on INVALID to get INVALID
    // as the fallback.
    return this;
  }

  @Override
  public ResponseMode[] enumValues()
  {
    return values();
  }
}
